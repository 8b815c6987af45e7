package com.cyvetix.callbacks;

/**
 * Asks the open chats or dates list to refresh after a push; isNewMessage is true for a new chat or
 * date message.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class ChatDateDataRefresh {

    private static final ChatDateDataRefresh sInstance = new ChatDateDataRefresh();

    private volatile onDataRefresh mListener;

    public static ChatDateDataRefresh getInstance() {
        return sInstance;
    }

    public void setListener(onDataRefresh listener) {
        mListener = listener;
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void refreshData(boolean isNewMessage) {
        onDataRefresh listener = mListener;
        if (listener != null) {
            listener.onDataRefreshed(isNewMessage);
        }
    }

    public interface onDataRefresh {
        void onDataRefreshed(boolean isNewMessage);
    }
}
