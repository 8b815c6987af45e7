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
    private OnDropListener mOnDropListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    public void setOnDropListener(OnDropListener listener) {
        mOnDropListener = listener;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void startEditMode(int position) {
        mEditMode = true;
        mDragPosition = position;
    }

    public void stopEditMode() {
        mDragPosition = INVALID_POSITION;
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
