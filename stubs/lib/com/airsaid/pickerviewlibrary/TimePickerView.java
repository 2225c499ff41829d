package com.airsaid.pickerviewlibrary;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the picker library's date picker (com.airsaid.pickerviewlibrary.TimePickerView):
 * wheels for year, month and (for YEAR_MONTH_DAY) day; 确定 reports that day at 00:00 (the first of
 * the month for YEAR_MONTH). Opens on today within 1900-2100 unless setRange / setTime say
 * otherwise.
 */
public class TimePickerView extends BasePickerView {

    public enum Type {
        YEAR_MONTH_DAY, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;
    private int startYear = 1900;
    private int endYear = 2100;
    private OnTimeSelectListener onTimeSelectListener;

    public TimePickerView(Context context, Type type) {
        super(context);
        yearWheel = addWheel();
        monthWheel = addWheel();
        if (type == Type.YEAR_MONTH_DAY) {
            dayWheel = addWheel();
        }
        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                showDate(startYear + yearWheel.getValue(), monthWheel.getValue() + 1,
                        dayWheel == null ? 1 : dayWheel.getValue() + 1);
            }
        };
        yearWheel.setOnValueChangedListener(onChange);
        monthWheel.setOnValueChangedListener(onChange);
        setTime(new Date());
    }

    public void setRange(int startYear, int endYear) {
        int year = this.startYear + yearWheel.getValue();
        this.startYear = startYear;
        this.endYear = endYear;
        showDate(Math.max(startYear, Math.min(endYear, year)), monthWheel.getValue() + 1,
                dayWheel == null ? 1 : dayWheel.getValue() + 1);
    }

    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        showDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.onTimeSelectListener = listener;
    }

    @Override
    void onSubmit() {
        if (onTimeSelectListener != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(startYear + yearWheel.getValue(), monthWheel.getValue(),
                    dayWheel == null ? 1 : dayWheel.getValue() + 1);
            onTimeSelectListener.onTimeSelect(calendar.getTime());
        }
    }

    /** Fills the wheels for that year, month (1-12) and day; the day is kept within the month. */
    private void showDate(int year, int month, int day) {
        String[] years = new String[endYear - startYear + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (startYear + i) + "年";
        }
        fill(yearWheel, years, year - startYear);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = (i + 1) + "月";
        }
        fill(monthWheel, months, month - 1);
        if (dayWheel != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(startYear + yearWheel.getValue(), monthWheel.getValue(), 1);
            String[] days = new String[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
            for (int i = 0; i < days.length; i++) {
                days[i] = (i + 1) + "日";
            }
            fill(dayWheel, days, Math.min(day, days.length) - 1);
        }
    }
}
