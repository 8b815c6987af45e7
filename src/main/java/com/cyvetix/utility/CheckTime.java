/*
 * Builds a list of back-to-back 30-minute ranges starting at midnight of the given day, one range
 * per entry in the time_slots string array, then answers whether a given time still falls on or
 * before the end of a chosen range.
 */
package com.cyvetix.utility;

import android.content.Context;

import com.cyvetix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CheckTime {

    private Context mContext;

    private ArrayList<TimeRange> timeInMillis = new ArrayList<>();

    public CheckTime(Context c, int date, int month, int year) {
        mContext = c;
        timeInMillis.clear();
        prepareTimeList(date, month, year);
    }

    private void prepareTimeList(int date, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so the month argument must be 0 for January; the time
        // fields are then zeroed to midnight.
        calendar.set(year, month, date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Each pass takes the current calendar time as start and adds 30 minutes for end, so slot
        // 0 spans 00:00 to 00:30 and slot 1 spans 00:30 to 01:00.
        for(int i = 0; i < Arrays.asList(mContext.getResources().getStringArray(R.array.time_slots)).size(); i++) {
            TimeRange range = new TimeRange();
            range.start = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, 30);
            range.end = calendar.getTimeInMillis();
            timeInMillis.add(range);
        }
    }

    public boolean checkCurrentTimeRange(long currentTime, int pos) {
        // Only the end is checked, so any earlier time passes; a pos outside the list throws
        // IndexOutOfBoundsException.
        return currentTime <= timeInMillis.get(pos).end;
    }

}
