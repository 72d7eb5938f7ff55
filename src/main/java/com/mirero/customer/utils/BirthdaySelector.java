/*
 * Shows a bottom popup with month, day and year NumberPickers and reports the chosen date to a
 * BirthdaySelectorListener together with a caller-supplied callback string. showBirthdaySelector
 * inflates the layout, sets up the pickers through initDateSelector and wires the Done, Cancel and
 * backdrop taps. The instance is itself the pickers' value-change listener and two-digit
 * formatter. The month, day and year fields mirror the pickers, and onValueChange keeps them valid
 * by limiting the day to the month's length and, in the current year, capping month and day at
 * today. setDefaulValue reads the pickers, so it must run after showBirthdaySelector.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mirero.customer.R;

import java.util.Calendar;

public class BirthdaySelector implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {

    private BirthdaySelectorListener listener = null;
    /**
     * The pickers stay null until initDateSelector runs; onValueChange uses reference equality on
     * them to tell which picker fired.
     */
    NumberPicker monthPicker = null;
    NumberPicker dayPicker = null;
    NumberPicker yearPicker = null;
    /**
     * Selected month (1 to 12), day and year; Done reports these fields rather than reading the
     * pickers.
     */
    private int month;
    private int day;
    private int year;
    /**
     * Opaque value handed back unchanged to the listener on Done.
     */
    private String jsCallBack;
    /**
     * Captured once when the object is created, so the "today" limits use that moment even if the
     * popup stays open past midnight.
     */
    Calendar now = Calendar.getInstance();

    /**
     * Returns this so the caller can chain setDefaulValue.
     */
    public BirthdaySelector showBirthdaySelector(Activity context, BirthdaySelectorListener listener, final String jsCallBack) {

        this.listener = listener;
        this.jsCallBack = jsCallBack;
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.birthday_selector,
                null);
        initDateSelector(dialogView);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Passing true makes the popup focusable, so it takes touches and the back key while
        // shown.
        final PopupWindow popupWindow = new PopupWindow(dialogView, width, height,
                true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.transparency));
        popupWindow.showAtLocation(context.getWindow().getDecorView(),
                Gravity.BOTTOM, 0, 0);

        Button done = dialogView.findViewById(R.id.done_btn);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the fields as they are at the moment of the tap, then closes the popup.
                BirthdaySelector.this.listener.onBirthdayChange(month, day, year, jsCallBack);
                popupWindow.dismiss();
            }
        });
        // Cancel and the backdrop close the popup without calling the listener.
        Button dismiss = dialogView.findViewById(R.id.dismiss_btn);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        RelativeLayout rl = dialogView
                .findViewById(R.id.mark_layout);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch go on to the popup's own views.
                return false;
            }
        });
        return this;
    }

    private void initDateSelector(View dialogView) {

        monthPicker = dialogView.findViewById(R.id.bmonth);
        dayPicker = dialogView.findViewById(R.id.bday);
        yearPicker = dialogView.findViewById(R.id.byear);

        // Blocking descendant focus keeps the pickers' text fields from taking focus and opening
        // the soft keyboard, so values change only by scrolling.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        monthPicker.setOnValueChangedListener(this);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setValue(1);
        month = 1;
        String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        // The displayed-name array must have exactly max minus min plus one entries, 12 here; the
        // month picker therefore needs no formatter.
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.invalidate();

        dayPicker.setFormatter(this);
        dayPicker.setOnValueChangedListener(this);
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        dayPicker.setValue(1);
        day = 1;

        // The year range spans 101 years ending with the current year.
        final Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR); // 获取当前年份
        yearPicker.setFormatter(this);
        yearPicker.setOnValueChangedListener(this);
        yearPicker.setMaxValue(currentYear);
        yearPicker.setMinValue(currentYear - 100);
        // The start value 1980 is not the current year, so the today caps do not apply when the
        // popup opens.
        yearPicker.setValue(1980);
        year = 1980;
    }

    public interface BirthdaySelectorListener {
        void onBirthdayChange(int month, int day, int year, String jsCallBack);
    }

    /**
     * Pads single digits, for example 5 becomes "05"; four-digit years pass through unchanged.
     */
    @Override
    public String format(int value) {
        String tmp = String.valueOf(value);
        if (value < 10) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    /**
     * The month and year branches run the same clamping; setValue calls here are paired with field
     * assignments because the fields, not the pickers, are what Done reports.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        if (monthPicker == numberPicker) {
            month = newVal;
            // For example, switching to month 2 with day 31 in a non-leap year gives days 28, so
            // the day becomes 28.
            int days = getDays(month, year);
            dayPicker.setMaxValue(days);
            if (day > days) {
                dayPicker.setValue(days);
                day = days;
            }

            if (year == now.get(Calendar.YEAR)) {
                // Calendar.MONTH counts from 0, so 1 is added to compare with the picker's 1-based
                // months.
                int newMonth = now.get(Calendar.MONTH) + 1;
                monthPicker.setMaxValue(newMonth);
                if (month > newMonth) {
                    monthPicker.setValue(newMonth);
                    month = newMonth;
                }
                if (month == newMonth) {
                    int newDay = now.get(Calendar.DAY_OF_MONTH);
                    dayPicker.setMaxValue(newDay);
                    if (day > newDay) {
                        dayPicker.setValue(newDay);
                        day = newDay;
                    }
                } else {
                    // A month before today's month gets its full length back, undoing an earlier
                    // cap to today's day.
                    int days2 = getDays(month, year);
                    dayPicker.setMaxValue(days2);
                }

            } else {
                // Any other year allows all twelve months again.
                monthPicker.setMaxValue(12);
            }
        } else if (dayPicker == numberPicker) {
            day = newVal;
        } else {
            year = newVal;
            // Changing the year matters for February, for example day 29 becomes 28 when moving
            // from a leap year to a non-leap year.
            int days = getDays(month, year);
            dayPicker.setMaxValue(days);
            if (day > days) {
                dayPicker.setValue(days);
                day = days;
            }

            if (year == now.get(Calendar.YEAR)) {
                int newMonth = now.get(Calendar.MONTH) + 1;
                monthPicker.setMaxValue(newMonth);
                if (month > newMonth) {
                    monthPicker.setValue(newMonth);
                    month = newMonth;
                }
                if (month == newMonth) {
                    int newDay = now.get(Calendar.DAY_OF_MONTH);
                    dayPicker.setMaxValue(newDay);
                    if (day > newDay) {
                        dayPicker.setValue(newDay);
                        day = newDay;
                    }
                } else {
                    int days2 = getDays(month, year);
                    dayPicker.setMaxValue(days2);
                }
            } else {
                monthPicker.setMaxValue(12);
            }
        }
    }

    /**
     * 获取天数
     */
    private int getDays(int month, int year) {
        // Month is 1-based; every value not matched below, including any outside 1 to 12, gets 31
        // days.
        int days = 31;
        switch (month) {
            case 2:
                days = 28;
                boolean isLeapYear = isLeapYear(year);
                if (isLeapYear) {
                    days = 29;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;
            default:
                break;
        }
        return days;
    }

    /**
     * 是否为闰年
     */
    private boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is, and 1996 is.
        if (year % 100 == 0) {
            if (year % 400 == 0) {
                return true;
            }
        } else {
            if (year % 4 == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each argument is parsed with Integer.parseInt, so a non-numeric string throws
     * NumberFormatException; values outside the pickers' ranges are ignored and the previous value
     * kept.
     */
    public void setDefaulValue(String month, String day, String year) {

        if (month != null && !"".equals(month)) {
            int temp = Integer.parseInt(month);
            if (temp > 0 && temp < 13) {
                monthPicker.setValue(temp);
                this.month = temp;
            }
        }
        if (day != null && !"".equals(day)) {
            // The day is checked against the day picker's current maximum, which still reflects
            // the month and year in place before this call.
            int temp = Integer.parseInt(day);
            if (temp >= dayPicker.getMinValue() && temp <= dayPicker.getMaxValue()) {
                dayPicker.setValue(temp);
                this.day = temp;
            }
        }
        if (year != null && !"".equals(year)) {
            int temp = Integer.parseInt(year);
            if (temp >= yearPicker.getMinValue() && temp <= yearPicker.getMaxValue()) {
                yearPicker.setValue(temp);
                this.year = temp;
            }
            // Fits the day to the given month and year, for example Feb 31 1990 becomes Feb 28.
            int days = getDays(this.month, this.year);
            dayPicker.setMaxValue(days);
            if (this.day > days) {
                dayPicker.setValue(days);
                this.day = days;
            }

            // Applies the same today caps as onValueChange when the given year is the current one.
            if (this.year == now.get(Calendar.YEAR)) {
                int newMonth = now.get(Calendar.MONTH) + 1;
                monthPicker.setMaxValue(newMonth);
                if (this.month > newMonth) {
                    monthPicker.setValue(newMonth);
                    this.month = newMonth;
                }
                if (this.month == newMonth) {
                    int newDay = now.get(Calendar.DAY_OF_MONTH);
                    dayPicker.setMaxValue(newDay);
                    if (this.day > newDay) {
                        dayPicker.setValue(newDay);
                        this.day = newDay;
                    }
                }
            }

        }
    }

}
