package com.cyvetix.callbacks;

/**
 * Tells an open chat that the other user has blocked this one (push status 19), so it can close.
 * One listener at a time: setting a new one replaces the previous one, and null removes it. The
 * listener is called on the thread that fires, so listeners that touch views move to the UI thread
 * themselves.
 */
public class BlockActionCallback {

    private static final BlockActionCallback sInstance = new BlockActionCallback();

    private BlockAction mListener;

    public static BlockActionCallback getInstance() {
        return sInstance;
    }

    public void setListener(BlockAction listener) {
        mListener = listener;
    }

    /**
     * Passes the event on to the listener, if one is set.
     */
    public void setBlockAction(String userID, String chatID) {
        if (mListener != null) {
            mListener.onAction(userID, chatID);
        }
    }

    public interface BlockAction {
        void onAction(String userID, String chatID);
    }
}
