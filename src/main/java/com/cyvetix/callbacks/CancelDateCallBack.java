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

    private PerformCancelDateAction mListener;

    public static CancelDateCallBack getInstance() {
        return sInstance;
    }

    public void setActionListener(PerformCancelDateAction listener) {
        mListener = listener;
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void setAction(String action, String value) {
        if (mListener != null) {
            mListener.onAction(action, value);
        }
    }

    public interface PerformCancelDateAction {
        void onAction(String action, String value);
    }
}
