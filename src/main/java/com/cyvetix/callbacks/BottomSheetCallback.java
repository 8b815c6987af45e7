package com.cyvetix.callbacks;

/**
 * Carries the option picked in a chat's bottom sheet (reschedule, extend, block, cancel, ...) to
 * the chat screen.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class BottomSheetCallback {

    private static final BottomSheetCallback sInstance = new BottomSheetCallback();

    private MyCallBack mListener;

    public static BottomSheetCallback getInstance() {
        return sInstance;
    }

    public void setListener(MyCallBack listener) {
        mListener = listener;
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void setAction(int data) {
        if (mListener != null) {
            mListener.setAction(data);
        }
    }

    public interface MyCallBack {
        void setAction(int data);
    }
}
