package com.cyvetix.callbacks;

/**
 * Carries date events from pushes (refresh the menus, cancel, reschedule, date requests) to
 * MainActivity.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class CancelDateCallBack {

    private static final CancelDateCallBack sInstance = new CancelDateCallBack();

    private volatile PerformCancelDateAction mListener;

    public static CancelDateCallBack getInstance() {
        return sInstance;
    }

    public void setActionListener(PerformCancelDateAction listener) {
        mListener = listener;
    }

    /**
     * Removes the listener only while it is still the one set, so a newer screen keeps its own.
     */
    public void removeActionListener(PerformCancelDateAction listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void setAction(String action, String value) {
        PerformCancelDateAction listener = mListener;
        if (listener != null) {
            listener.onAction(action, value);
        }
    }

    public interface PerformCancelDateAction {
        void onAction(String action, String value);
    }
}
