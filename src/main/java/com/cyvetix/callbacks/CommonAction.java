package com.cyvetix.callbacks;

/**
 * Tells the CyveTix profile screen that the notification question is settled, so it can go on to
 * its next prompt.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class CommonAction {

    private static final CommonAction sInstance = new CommonAction();

    private PerformCommonAction mListener;

    public static CommonAction getInstance() {
        return sInstance;
    }

    public void setActionListener(PerformCommonAction listener) {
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

    public interface PerformCommonAction {
        void onAction(String action, String value);
    }
}
