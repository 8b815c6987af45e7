package com.cyvetix.callbacks;

/**
 * Tells MainActivity that a chat or date request was accepted (push status 1 or 7), so it can show
 * the news.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class DateAcceptNotificationCallback {

    private static final DateAcceptNotificationCallback sInstance = new DateAcceptNotificationCallback();

    private volatile OnDateAccept mListener;

    public static DateAcceptNotificationCallback getInstance() {
        return sInstance;
    }

    public void setListener(OnDateAccept listener) {
        mListener = listener;
    }

    /**
     * Removes the listener only while it is still the one set, so a newer screen keeps its own.
     */
    public void removeListener(OnDateAccept listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void refreshData(int usertype, String cyvetixName, int status) {
        OnDateAccept listener = mListener;
        if (listener != null) {
            listener.onDateAccepted(usertype, cyvetixName, status);
        }
    }

    public interface OnDateAccept {
        void onDateAccepted(int usertype, String cyvetixName, int status);
    }
}
