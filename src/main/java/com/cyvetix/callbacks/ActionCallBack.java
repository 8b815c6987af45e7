package com.cyvetix.callbacks;

/**
 * Carries actions from pushes (MyListenerService) to the open profile screen, such as
 * "refresh_profile".
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class ActionCallBack {

    private static final ActionCallBack sInstance = new ActionCallBack();

    private volatile ActionCall mListener;

    public static ActionCallBack getInstance() {
        return sInstance;
    }

    public void setActionListener(ActionCall listener) {
        mListener = listener;
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void setAction(String action, String value) {
        ActionCall listener = mListener;
        if (listener != null) {
            listener.setAction(action, value);
        }
    }

    public interface ActionCall {
        void setAction(String action, String value);
    }
}
