package com.cyvetix.utility;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.R;

import org.lucasr.twowayview.TwoWayView;

import java.util.Calendar;
import java.util.Date;

/**
 * Horizontal date strip (agenda calendar) over the TwoWayView with id kbCalendarTWV in the screen
 * it is given. Position 0 is the first day (today unless another start day is given), position n
 * the n-th day after it, for DAYS days; each cell shows the weekday and the day of the month, and
 * the selected one is highlighted. A tap selects a day when isItemClickable is true, and every
 * selection is reported through IKBAgendaEvent.onDateSelect with the day at midnight; scrolling
 * reports a new first visible day through onListScroll, for the month and year heading.
 */
public class KBCalendar {

    /**
     * Number of days the strip offers.
     */
    private static final int DAYS = 60;

    /**
     * Returned by setDateListPosition for a day outside the strip.
     */
    private static final int NOT_IN_LIST = 9999;

    /**
     * False while a selection elsewhere (the chosen time slots) pins the day, so taps on the strip
     * are ignored.
     */
    public boolean isItemClickable = true;

    private final Context mContext;
    private final IKBAgendaEvent mListener;
    private final TwoWayView mListView;
    private final Calendar mFirstDay = Calendar.getInstance();
    private final DayAdapter mAdapter = new DayAdapter();
    private int mSelectedPosition = -1;
    /**
     * The first visible day last reported through onListScroll.
     */
    private int mFirstVisiblePosition = 0;

    /**
     * @param startDate the first day of the strip, or null for today
     */
    public KBCalendar(Context context, IKBAgendaEvent listener, View rootView, Date startDate) {
        mContext = context;
        mListener = listener;
        if (startDate != null) {
            mFirstDay.setTime(startDate);
        }
        mFirstDay.set(Calendar.HOUR_OF_DAY, 0);
        mFirstDay.set(Calendar.MINUTE, 0);
        mFirstDay.set(Calendar.SECOND, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);

        mListView = (TwoWayView) rootView.findViewById(R.id.kbCalendarTWV);
        mListView.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isItemClickable) {
                    select(position, true);
                }
            }
        });
        mListView.setOnScrollListener(new TwoWayView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwoWayView view, int scrollState) {
            }

            @Override
            public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list reports on every layout; only a new first day is passed on, or the
                // heading's text change would ask for another layout, again and again.
                if (firstVisibleItem != mFirstVisiblePosition) {
                    mFirstVisiblePosition = firstVisibleItem;
                    mListener.onListScroll(getDate(firstVisibleItem));
                }
            }
        });
        mListener.onListScroll(getDate(0));
    }

    public TwoWayView getListView() {
        return mListView;
    }

    /**
     * Selects the day at position, scrolls to it and reports it as not picked by hand.
     */
    public void setSelection(int position) {
        select(position, false);
        mListView.setSelection(position);
    }

    /**
     * Selects and shows the given day, reported as not picked by hand.
     *
     * @return its position, or NOT_IN_LIST when the day is null or outside the strip
     */
    public int setDateListPosition(Date date) {
        if (date == null) {
            return NOT_IN_LIST;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Calendar cursor = (Calendar) mFirstDay.clone();
        for (int position = 0; position < DAYS; position++) {
            if (cursor.getTimeInMillis() == day.getTimeInMillis()) {
                setSelection(position);
                return position;
            }
            cursor.add(Calendar.DATE, 1);
        }
        return NOT_IN_LIST;
    }

    private void select(int position, boolean isManual) {
        if (position < 0 || position >= DAYS) {
            return;
        }
        mSelectedPosition = position;
        mAdapter.notifyDataSetChanged();
        mListener.onDateSelect(getDate(position), position, isManual);
    }

    /**
     * The day at position, at midnight.
     */
    private Date getDate(int position) {
        Calendar day = (Calendar) mFirstDay.clone();
        day.add(Calendar.DATE, position);
        return day.getTime();
    }

    /**
     * One cell per day: weekday above the day of the month.
     */
    private class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return DAYS;
        }

        @Override
        public Object getItem(int position) {
            return getDate(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                cell = new LinearLayout(mContext);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                int padding = Utils.getInstance().dpToPx(mContext, 12);
                cell.setPadding(padding, 0, padding, 0);
                cell.addView(new TextView(mContext));
                cell.addView(new TextView(mContext));
            }
            Date date = getDate(position);
            TextView weekDayTV = (TextView) cell.getChildAt(0);
            TextView dayTV = (TextView) cell.getChildAt(1);
            weekDayTV.setText(DateFormat.format("EEE", date));
            dayTV.setText(DateFormat.format("d", date));
            dayTV.setTextSize(18);
            boolean selected = position == mSelectedPosition;
            cell.setBackgroundColor(selected ? ContextCompat.getColor(mContext, R.color.button_color_yellow) : Color.TRANSPARENT);
            weekDayTV.setTextColor(selected ? Color.BLACK : Color.DKGRAY);
            dayTV.setTextColor(selected ? Color.BLACK : Color.DKGRAY);
            return cell;
        }
    }

    /**
     * What the screens holding a strip are told.
     */
    public interface IKBAgendaEvent {

        /**
         * @param isManual true when the user tapped the day, false when code selected it
         */
        void onDateSelect(Date date, int position, boolean isManual);

        /**
         * @param date the first day in view
         */
        void onListScroll(Date date);
    }
}
