/*
 * Draws the month as TextView cells that showMonth rebuilds on every selection, fling and
 * setSchemeDate. A fling switches the month at once, where the library pages its month views in a
 * ViewPager. There is no setRange or other date limit, so nothing here ever calls
 * onCalendarOutOfRange, which the library calls when a day outside the set range is chosen.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the calendar library's month view (com.haibin.calendarview.CalendarView): a month
 * grid built in code (a row of weekday names, then 6 rows of 7 day cells, Sunday first). Tapping a
 * day selects it and calls onCalendarSelect(day, true); a horizontal fling shows the previous or
 * next month and selects its first day (today in the current month) with isClick false, as does
 * scrollToCurrent for today. Days found in the setSchemeDate map get a tinted cell with their
 * scheme text under the number; the selected day is blue.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    /**
     * The week always starts on Sunday here, while the library can also start it on Monday or
     * Saturday (setWeekStarWithMon, setWeekStarWithSat).
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private TextView[] cells = new TextView[42];
    private int showYear;
    private int showMonth;
    private Calendar selected;
    private Map<String, Calendar> schemes = new HashMap<>();
    private OnCalendarSelectListener onCalendarSelectListener;
    private GestureDetector gestureDetector;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout weekRow = new LinearLayout(getContext());
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(WEEK[i]);
            name.setTextColor(Color.parseColor("#999999"));
            weekRow.addView(name, new LayoutParams(0, (int) (30 * density), 1));
        }
        addView(weekRow);
        for (int row = 0; row < 6; row++) {
            LinearLayout line = new LinearLayout(getContext());
            for (int col = 0; col < 7; col++) {
                final TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select((Calendar) v.getTag(), true);
                    }
                });
                cells[row * 7 + col] = cell;
                line.addView(cell, new LayoutParams(0, (int) (44 * density), 1));
            }
            addView(line);
        }
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // Swipe left: next month; swipe right: previous month.
                int month = showMonth + (e2.getX() < e1.getX() ? 1 : -1);
                int year = showYear;
                if (month > 12) {
                    month = 1;
                    year++;
                } else if (month < 1) {
                    month = 12;
                    year--;
                }
                if (year == getCurYear() && month == getCurMonth()) {
                    select(newCalendar(year, month, getCurDay()), false);
                } else {
                    select(newCalendar(year, month, 1), false);
                }
                return true;
            }
        });
        selected = newCalendar(getCurYear(), getCurMonth(), getCurDay());
        showMonth(selected.getYear(), selected.getMonth());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.onCalendarSelectListener = listener;
    }

    /** Shows the current month and selects today. */
    public void scrollToCurrent() {
        select(newCalendar(getCurYear(), getCurMonth(), getCurDay()), false);
    }

    /** Replaces all marks; the keys are the days' toString ("yyyyMMdd"). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes = new HashMap<>(schemeDates);
        showMonth(showYear, showMonth);
    }

    private void select(Calendar calendar, boolean isClick) {
        selected = calendar;
        showMonth(calendar.getYear(), calendar.getMonth());
        if (onCalendarSelectListener != null) {
            onCalendarSelectListener.onCalendarSelect(calendar, isClick);
        }
    }

    private Calendar newCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    private void showMonth(int year, int month) {
        showYear = year;
        showMonth = month;
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        String today = newCalendar(getCurYear(), getCurMonth(), getCurDay()).toString();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                cell.setBackground(null);
                continue;
            }
            Calendar calendar = newCalendar(year, month, day);
            String key = calendar.toString();
            Calendar scheme = schemes.get(key);
            boolean isSelected = selected != null && key.equals(selected.toString());
            String number = String.valueOf(day);
            SpannableString text;
            if (scheme != null && scheme.getScheme() != null && scheme.getScheme().length() > 0) {
                calendar.setScheme(scheme.getScheme());
                text = new SpannableString(number + "\n" + scheme.getScheme());
                text.setSpan(new RelativeSizeSpan(0.7f), number.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!isSelected) {
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8C00")), number.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                text = new SpannableString(number);
            }
            cell.setText(text);
            cell.setTag(calendar);
            cell.setClickable(true);
            cell.setTypeface(null, key.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(6 * density);
            if (isSelected) {
                background.setColor(Color.parseColor("#409EFF"));
                cell.setTextColor(Color.WHITE);
            } else if (scheme != null) {
                background.setColor(Color.parseColor("#FFF1DC"));
                cell.setTextColor(Color.parseColor("#202020"));
            } else {
                background.setColor(Color.TRANSPARENT);
                cell.setTextColor(Color.parseColor("#202020"));
            }
            cell.setBackground(background);
        }
    }
}
