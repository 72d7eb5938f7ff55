/*
 * showCardDateSelector stores the activity, listener and callback token, then posts showPopup,
 * which inflates the layout, sets up the pickers and shows a bottom popup. The month and year
 * fields follow the pickers through onValueChange. clampMonth keeps the month picker's minimum and
 * the month field in step with the chosen year. setDefaultValue posts its update after the
 * popup's, so the pickers exist when it runs. Done passes the two fields and the token to the
 * listener, while the dismiss button and the mark area only close the popup.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mirero.customer.R;

import java.util.Calendar;

/**
 * Bottom popup with month and year pickers for a card's expiry date, which can't lie in the past:
 * the years run from the current one 20 years ahead, and in the current year the months start at
 * the current month. Done reports the month and the 4-digit year. The page calls it from the
 * WebView bridge thread, so all view work is posted to the UI thread, in call order.
 */
public class CardDateSelector implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {

    /**
     * The year picker covers the current year and 20 more, 21 values in all.
     */
    private static final int YEARS_AHEAD = 20;

    private CardDateSelectorListener listener = null;
    private Activity activity;
    NumberPicker monthPicker = null;
    NumberPicker yearPicker = null;
    private int month;
    private int year;
    /**
     * An opaque token handed back to the listener unchanged on Done.
     */
    private String jsCallBack;
    /**
     * Read once when the selector is created, so the current year and month stay fixed for the
     * life of this instance.
     */
    Calendar now = Calendar.getInstance();

    public CardDateSelector showCardDateSelector(final Activity context, CardDateSelectorListener listener, final String jsCallBack) {
        this.activity = context;
        this.listener = listener;
        this.jsCallBack = jsCallBack;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPopup(context);
            }
        });
        return this;
    }

    private void showPopup(Activity context) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.card_date_selector, null);
        initDateSelector(dialogView);

        final PopupWindow popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency));
        // Anchored at the bottom of the decor view, with the full width set above.
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        Button done = dialogView.findViewById(R.id.done_btn);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields mirror the pickers, as NumberPicker.setValue does not fire
                // onValueChange.
                listener.onCardDateChange(month, year, jsCallBack);
                popupWindow.dismiss();
            }
        });
        Button dismiss = dialogView.findViewById(R.id.dismiss_btn);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        RelativeLayout mark = dialogView.findViewById(R.id.mark_layout);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    private void initDateSelector(View dialogView) {
        monthPicker = dialogView.findViewById(R.id.card_month);
        yearPicker = dialogView.findViewById(R.id.card_year);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values change only by scrolling.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        int currentYear = now.get(Calendar.YEAR);
        yearPicker.setOnValueChangedListener(this);
        // The range is set before the value, so the current year lies inside it.
        yearPicker.setMinValue(currentYear);
        yearPicker.setMaxValue(currentYear + YEARS_AHEAD);
        yearPicker.setValue(currentYear);
        year = currentYear;

        // Months show as on a card: 01 to 12.
        monthPicker.setFormatter(this);
        monthPicker.setOnValueChangedListener(this);
        // Only the upper bound is set here. The lower bound comes from clampMonth, since it
        // depends on the selected year.
        monthPicker.setMaxValue(12);
        // Calendar months run from 0 to 11, hence the +1.
        month = now.get(Calendar.MONTH) + 1;
        clampMonth();
    }

    // In the current year no month before the current one; in later years all twelve.
    private void clampMonth() {
        // For example, if the current month is 5, the current year gives a minimum of 5 and a
        // stored month of 3 is raised to 5. Any later year gives a minimum of 1 and keeps 3.
        int minMonth = year == now.get(Calendar.YEAR) ? now.get(Calendar.MONTH) + 1 : 1;
        monthPicker.setMinValue(minMonth);
        if (month < minMonth) {
            month = minMonth;
        }
        monthPicker.setValue(month);
    }

    /**
     * Call after showCardDateSelector. The year may have 2 or 4 digits ("27" or "2027"). Null or
     * empty strings and values outside the pickers' ranges are ignored; non-numeric text throws
     * NumberFormatException.
     */
    public void setDefaultValue(String month, String year) {
        // Null or empty input becomes 0, which the range checks below reject.
        final int newMonth = month != null && !"".equals(month) ? Integer.parseInt(month) : 0;
        int temp = year != null && !"".equals(year) ? Integer.parseInt(year) : 0;
        if (temp > 0 && temp < 100) {
            // Adds the current century, that is the current year divided by 100 and multiplied by
            // 100, so 27 becomes that century plus 27.
            temp += now.get(Calendar.YEAR) / 100 * 100;
        }
        final int newYear = temp;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An out-of-range year, including 0 from empty input, leaves both the picker and
                // the field unchanged.
                if (newYear >= yearPicker.getMinValue() && newYear <= yearPicker.getMaxValue()) {
                    yearPicker.setValue(newYear);
                    CardDateSelector.this.year = newYear;
                }
                // Months outside 1 to 12 are ignored, which keeps the stored month.
                if (newMonth > 0 && newMonth < 13) {
                    CardDateSelector.this.month = newMonth;
                }
                // A month already past in the current year moves up to the current month.
                clampMonth();
            }
        });
    }

    public interface CardDateSelectorListener {
        void onCardDateChange(int month, int year, String jsCallBack);
    }

    @Override
    public String format(int value) {
        // Pads single digits, so 3 shows as 03 and 12 stays 12.
        String tmp = String.valueOf(value);
        if (value < 10) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Both pickers share this listener, so the source picker decides which field to update.
        if (monthPicker == numberPicker) {
            month = newVal;
        } else {
            year = newVal;
            // The month minimum is recomputed for the new year, so moving to a later year frees
            // the earlier months again.
            clampMonth();
        }
    }
}
