/*
 * Shows a bottom popup with month, day and year wheels and reports the chosen values to a listener
 * when the confirm button is tapped. showDatePopupWindow must run first: it stores the bounds and
 * callback string, seeds a Calendar from the server date, shows the popup, then wires the wheels.
 * That Calendar is shared state: month and year changes write into it, so the day wheel's range
 * always follows the real length of the selected month. currentMonth, currentDay and currentYear
 * mirror the wheels and are what confirm sends out.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirero.customer.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DatePicker {

    private DatePickerListener listener;
    private Context context;
    private PopupWindow popupWindow;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker yearPicker;
    private Calendar calendar;
    private ImageView confirmBtn;
    private ImageView cancelBtn;
    private int currentMonth;
    private int currentDay;
    private int currentYear;
    private Date maxDate;
    private Date minDate;
    /**
     * True only when both a max and a min date were passed; a single bound is ignored.
     */
    private boolean isLimit;
    /**
     * Passed through unchanged to onDateChange on confirm.
     */
    private String jsCallBack;
    private NumberPicker.Formatter numberPickerFormat = new NumberPicker.Formatter() {//令Number总是显示成我们想要的格式，例如 1显示成01
        @Override
        public String format(int value) {
            String tmpStr = String.valueOf(value);
            if (value < 10) {
                tmpStr = "0" + tmpStr;
            }
            return tmpStr;
        }
    };
    private NumberPicker.OnValueChangeListener numberPickerOnValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Skips redundant work when the wheel lands back on the same value.
            if (oldVal == newVal) {
                return;
            }
            // A month change rebuilds the day range. A year change also rebuilds it, because
            // February's length depends on the year. A day change only records the value.
            if (picker == monthPicker) {
                setMonthPickerValue(newVal);
            } else if (picker == dayPicker) {
                setDayPickerValue(newVal);
            } else if (picker == yearPicker) {
                setYearPicker(newVal);
            }
        }
    };
    private View.OnClickListener onConfirmBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Month and day are zero-padded and the year is not, e.g. month 3, day 5 gives
                // "03" and "05".
                listener.onDateChange(dateFormat(currentMonth), dateFormat(currentDay), Integer.toString(currentYear), jsCallBack);
            }
            // Dismissed whether or not a listener is set.
            popupWindow.dismiss();
        }
    };
    private View.OnClickListener onCancelBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
        }
    };

    /**
     * Order matters: context is set before the color helpers read its resources, and init fills
     * the calendar and bounds that the wheel setup reads.
     */
    public void showDatePopupWindow(Activity activity, String title, Date max, Date min, String callBack) {
        context = activity;
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // Inflated without a parent, so its size comes from the popup's layout params.
        View contentView = mInflater.inflate(R.layout.date_picker, null);
        init(max, min, callBack);
        initPopUpWindow(activity, contentView);
        initGeneralDatePicker(contentView, title);

    }

    public void setDatePickerListener(DatePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the popup shown first, since it drives the wheels. Date months are 0-based and years
     * count from 1900, hence +1 and +1900. The year call rebuilds the month's day range and keeps
     * the day just set, clamped to that range.
     */
    public void setCurrentDate(Date date) {
        setMonthPickerValue(date.getMonth() + 1);
        setDayPickerValue(date.getDate());
        setYearPicker(date.getYear() + 1900);
    }

    private void init(Date max, Date min, String callBack) {
        if (max != null && min != null) {
            isLimit = true;
        } else {
            isLimit = false;
        }
        maxDate = max;
        minDate = min;
        jsCallBack = callBack;
        Date date = DateUtil.getServerDate();
        calendar = Calendar.getInstance();
        calendar.clear();
        // Seeded from the server date. Its year centres the year wheel and drives the month-length
        // lookup until the year wheel moves.
        calendar.setTime(date);

    }

    /**
     * Full-width, content-height popup, focusable so it takes input, anchored to the bottom of the
     * activity's decor view.
     */
    private void initPopUpWindow(Activity mActivity, View contentView) {
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(0);
        popupWindow.update();
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.date_picker_bg));
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Returning false leaves every touch to the popup's own handling, including dismissal on
        // outside touches.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    private void initGeneralDatePicker(View contentView, String title) {
        TextView titleObj = contentView.findViewById(R.id.date_title);
        titleObj.setText(title);

        monthPicker = contentView.findViewById(R.id.month_picker);
        // Stops the wheel's inner text field from taking focus, so values change by scrolling
        // rather than typing.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(monthPicker);
        setNumberPickerTextColor(monthPicker);
        dayPicker = contentView.findViewById(R.id.day_picker);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(dayPicker);
        setNumberPickerTextColor(dayPicker);
        yearPicker = contentView.findViewById(R.id.year_picker);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(yearPicker);
        setNumberPickerTextColor(yearPicker);
        confirmBtn = contentView.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(onConfirmBtnClickListener);
        cancelBtn = contentView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(onCancelBtnClickListener);
        // Month is set up before year, so the first day-range lookup uses the year taken from the
        // server date.
        initMonthPickerValue();
        initYearPickerValue();
    }

    private void initMonthPickerValue() {
        int maxMonth;
        int minMonth;
        // Only the month field of each bound is used here. For example, a min in March and a max
        // in June give a wheel of 3..6.
        if (isLimit) {
            maxMonth = maxDate.getMonth() + 1;
            minMonth = minDate.getMonth() + 1;
        } else {
            maxMonth = 12;
            minMonth = 1;
        }

        monthPicker.setMaxValue(maxMonth);
        monthPicker.setMinValue(minMonth);

        String[] monthArray = new String[12];
        monthArray[0] = "JAN";
        monthArray[1] = "FEB";
        monthArray[2] = "MAR";
        monthArray[3] = "APR";
        monthArray[4] = "MAY";
        monthArray[5] = "JUN";
        monthArray[6] = "JUL";
        monthArray[7] = "AUG";
        monthArray[8] = "SEP";
        monthArray[9] = "OCT";
        monthArray[10] = "NOV";
        monthArray[11] = "DEC";

        // The displayed names are a slice of the twelve: for 3..6, i runs 2..5 and yields MAR,
        // APR, MAY and JUN, one name per wheel value.
        String[] displayMonthArray = new String[maxMonth - minMonth + 1];
        int j = 0;
        for (int i = minMonth - 1; i < maxMonth; i++) {
            displayMonthArray[j] = monthArray[i];
            j++;
        }

        monthPicker.setDisplayedValues(displayMonthArray);
        monthPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        // The wheel opens on the last allowed month, which is 12 when there are no bounds.
        setMonthPickerValue(maxMonth);
        currentMonth = maxMonth;
    }

    private void initYearPickerValue() {
        // The year wheel spans 21 years, ten either side of the server year, and bounds never
        // narrow it.
        int tmpYear = calendar.get(Calendar.YEAR);
        yearPicker.setFormatter(numberPickerFormat);
        yearPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        yearPicker.setMaxValue(tmpYear + 10);
        yearPicker.setMinValue(tmpYear - 10);
        yearPicker.setValue(tmpYear);
        currentYear = tmpYear;
    }

    /**
     * Rebuilds the day wheel for the new month and moves the selected day to that month's last
     * allowed day.
     */
    private void setMonthPickerValue(int month) {
        monthPicker.setValue(month);
        currentMonth = month;
        calendar.set(Calendar.DAY_OF_MONTH, 1);//先设为1号，避免切换月份时日期溢出到下个月
        calendar.set(Calendar.MONTH, month - 1);//set要设置为month-1，例如2014 1 表示2014-02
        // getActualMaximum uses the calendar's current year, so February gives 28 or 29.
        int tmpMaxValue = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int tmpMinValue = 1;
        if (isLimit) {
            int maxDataMonth = maxDate.getMonth() + 1;
            int maxDateData = maxDate.getDate();
            int minDataMonth = minDate.getMonth() + 1;
            int minDateData = minDate.getDate();
            // When both bounds share a month, the day range is exactly the min day to the max day,
            // e.g. 5..20. Otherwise the max month is capped at the max day, the min month starts
            // at the min day, and months in between keep 1 to the month's length.
            if (maxDataMonth == minDataMonth) {
                tmpMaxValue = maxDateData;
                tmpMinValue = minDateData;
            } else {
                if (month == maxDataMonth) {
                    tmpMaxValue = maxDateData;
                } else if (month == minDataMonth) {
                    tmpMinValue = minDateData;
                }
            }
        }
        // The day jumps to the range's top, e.g. switching to April selects 30.
        setDayPickerValue(tmpMaxValue, tmpMinValue, tmpMaxValue);
    }

    private void setDayPickerValue(int day) {
        dayPicker.setValue(day);
        currentDay = day;
    }

    /**
     * Reattaches the formatter and listener on every rebuild. The currentDay parameter shadows the
     * field of the same name.
     */
    private void setDayPickerValue(int maxValue, int minValue, int currentDay) {
        dayPicker.setMaxValue(maxValue);
        dayPicker.setMinValue(minValue);
        dayPicker.setFormatter(numberPickerFormat);
        dayPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        setDayPickerValue(currentDay);
        this.currentDay = currentDay;
    }

    private void setYearPicker(int year) {
        yearPicker.setValue(year);
        currentYear = year;
        // The month length can change with the year (February), so the day range is rebuilt
        // and the chosen day kept within it.
        calendar.set(Calendar.YEAR, year);
        // The day is saved because setMonthPickerValue resets it to the month's last day. It is
        // then restored, clamped. For example, day 29 in February, with the year moved to a
        // non-leap year, becomes min(29, 28) = 28.
        int day = currentDay;
        setMonthPickerValue(currentMonth);
        setDayPickerValue(Math.min(day, dayPicker.getMaxValue()));
    }

    private String getCurrenDate() {
        return dateFormat(currentMonth) + "/" + dateFormat(currentDay) + "/" + currentYear;
    }

    /**
     * Pads single digits with a leading zero, e.g. 7 becomes "07"; values of 10 or more are
     * unchanged.
     */
    private String dateFormat(int number) {
        String tmpStr = String.valueOf(number);
        if (number < 10) {
            tmpStr = "0" + tmpStr;
        }

        return tmpStr;
    }

    /**
     * 设置NumberPicker中的分割线颜色
     */
    private void setNumberPickerDividerColor(NumberPicker mNumberPicker) {
        // Looks up NumberPicker's private divider field by name through reflection. If no field
        // has that name, the loop ends without a change, and access errors are only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(mNumberPicker, new ColorDrawable(context.getResources().getColor(R.color.theme_color)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 设置字体颜色
     */
    private void setNumberPickerTextColor(NumberPicker mNumberPicker) {
        // Recolors both the Paint that draws the wheel's numbers, a private field reached by
        // reflection, and the inner EditText. If that field is missing, the error is printed and
        // the colors stay as they were.
        int count = mNumberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mNumberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = mNumberPicker
                            .getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(mNumberPicker)).setColor(context.getResources().getColor(R.color.theme_color));
                    ((EditText) child).setTextColor(context.getResources().getColor(R.color.theme_color));
                    mNumberPicker.invalidate();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives zero-padded month and day strings, the four-digit year and the callback string
     * given to showDatePopupWindow.
     */
    public interface DatePickerListener {
        public void onDateChange(String month, String day, String year, String jsCallBack);
    }

}
