/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridView (DynamicGrid library, not served): a GridView,
 * usable from XML, whose items are reordered by dragging. startEditMode(position) picks up the item
 * at position (as after a long press); while the finger moves over other cells the adapter's reorder
 * moves it there, and lifting the finger drops it. stopEditMode ends editing.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    private boolean mEditMode;
    private int mDragPosition = AdapterView.INVALID_POSITION;
    private OnDragListener mOnDragListener;
    private OnDropListener mOnDropListener;
    private OnEditModeChangeListener mOnEditModeChangeListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        mOnDropListener = listener;
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener listener) {
        mOnEditModeChangeListener = listener;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void startEditMode(int position) {
        if (!mEditMode && mOnEditModeChangeListener != null) {
            mOnEditModeChangeListener.onEditModeChanged(true);
        }
        mEditMode = true;
        mDragPosition = position;
        if (position != INVALID_POSITION && mOnDragListener != null) {
            mOnDragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        mDragPosition = INVALID_POSITION;
        if (mEditMode && mOnEditModeChangeListener != null) {
            mOnEditModeChangeListener.onEditModeChanged(false);
        }
        mEditMode = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditMode || mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (position != INVALID_POSITION && position != mDragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorder(mDragPosition, position);
                    if (mOnDragListener != null) {
                        mOnDragListener.onDragPositionsChanged(mDragPosition, position);
                    }
                    mDragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                if (mOnDropListener != null) {
                    mOnDropListener.onActionDrop();
                }
                break;
        }
        return true;
    }
}
