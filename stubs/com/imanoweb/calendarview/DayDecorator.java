/*
 * Stand-in for com.imanoweb.calendarview.DayDecorator (CustomCalendarView library): styles one day cell
 * each time the month is drawn.
 */
package com.imanoweb.calendarview;

public interface DayDecorator {

    void decorate(DayView dayView);
}
