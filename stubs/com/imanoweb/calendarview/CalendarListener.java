/*
 * Stand-in for com.imanoweb.calendarview.CalendarListener (CustomCalendarView library).
 */
package com.imanoweb.calendarview;

import java.util.Date;

public interface CalendarListener {

    void onDateSelected(Date date);

    void onMonthChanged(Date time);
}
