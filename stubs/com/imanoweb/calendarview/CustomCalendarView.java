/*
 * Stand-in for com.imanoweb.calendarview.CustomCalendarView (CustomCalendarView library, not served): a
 * month grid built in code, usable from XML. A header with the month name between previous and next
 * buttons, a row of weekday names from the first day of the week, and six weeks of DayViews. A tap
 * on a day of the shown month reports onDateSelected unless isCalendarDisabled is set; the buttons
 * move a month and report onMonthChanged with its first day.
 */
package com.imanoweb.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the shown month in mCurrentCalendar, a clone of what the caller passes, and redraws the
 * same 42 DayViews on every refreshCalendar. The setters only store values, so a new first day of
 * week, overflow setting or decorator list shows after the next refreshCalendar or month change.
 */
public class CustomCalendarView extends LinearLayout {

    /**
     * When true, taps on days report nothing.
     */
    public boolean isCalendarDisabled;

    private CalendarListener mCalendarListener;
    private List<DayDecorator> mDecorators;
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private boolean mShowOverflowDate = true;
    private Calendar mCurrentCalendar = Calendar.getInstance(Locale.getDefault());
    private final TextView mTitleTV;
    private final TextView[] mWeekdayTVs = new TextView[7];
    private final List<DayView> mDayViews = new ArrayList<>();

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = addRow();
        Button previous = new Button(context);
        previous.setText("<");
        mTitleTV = new TextView(context);
        mTitleTV.setGravity(Gravity.CENTER);
        mTitleTV.setTextColor(Color.BLACK);
        Button next = new Button(context);
        next.setText(">");
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(mTitleTV, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        LinearLayout weekdays = addRow();
        for (int i = 0; i < 7; i++) {
            mWeekdayTVs[i] = new TextView(context);
            mWeekdayTVs[i].setGravity(Gravity.CENTER);
            mWeekdayTVs[i].setTextColor(Color.DKGRAY);
            weekdays.addView(mWeekdayTVs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCalendarDisabled && v.isEnabled() && mCalendarListener != null) {
                    mCalendarListener.onDateSelected(((DayView) v).getDate());
                }
            }
        };
        for (int week = 0; week < 6; week++) {
            LinearLayout row = addRow();
            for (int day = 0; day < 7; day++) {
                DayView dayView = new DayView(context);
                dayView.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
                dayView.setOnClickListener(dayClick);
                row.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                mDayViews.add(dayView);
            }
        }
        refreshCalendar(mCurrentCalendar);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void changeMonth(int months) {
        Calendar calendar = (Calendar) mCurrentCalendar.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        refreshCalendar(calendar);
        if (mCalendarListener != null) {
            mCalendarListener.onMonthChanged(calendar.getTime());
        }
    }

    /**
     * Draws the month of currentCalendar, applying the decorators to every day shown.
     */
    public void refreshCalendar(Calendar currentCalendar) {
        mCurrentCalendar = (Calendar) currentCalendar.clone();
        mTitleTV.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mCurrentCalendar.getTime()));
        String[] weekdayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            mWeekdayTVs[i].setText(weekdayNames[(mFirstDayOfWeek - 1 + i) % 7 + 1]);
        }

        Calendar day = (Calendar) mCurrentCalendar.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
        for (DayView dayView : mDayViews) {
            boolean inMonth = day.get(Calendar.MONTH) == month;
            dayView.bind(day.getTime(), inMonth, mDecorators);
            dayView.setVisibility(inMonth || mShowOverflowDate ? VISIBLE : INVISIBLE);
            dayView.setEnabled(inMonth);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        mCalendarListener = calendarListener;
    }

    public void setDecorators(List<DayDecorator> decorators) {
        mDecorators = decorators;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
    }

    public void setShowOverflowDate(boolean showOverflowDate) {
        mShowOverflowDate = showOverflowDate;
    }
}
