/*
 * Stand-in for com.imanoweb.calendarview.DayView (CustomCalendarView library): the cell of one day, a
 * TextView showing the day of the month.
 */
package com.imanoweb.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayView extends TextView {

    private Date mDate;

    public DayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows date (midnight of the day), greyed out when it lies outside the month shown, then lets
     * the decorators style it.
     */
    public void bind(Date date, boolean inMonth, List<DayDecorator> decorators) {
        mDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        setTextColor(inMonth ? Color.BLACK : Color.GRAY);
        setBackgroundColor(Color.TRANSPARENT);
        if (decorators != null) {
            for (DayDecorator decorator : decorators) {
                decorator.decorate(this);
            }
        }
    }

    public Date getDate() {
        return mDate;
    }
}
