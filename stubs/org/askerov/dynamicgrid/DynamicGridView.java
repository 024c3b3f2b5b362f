/*
 * Stand-in for the DynamicGrid library's grid, written for this app. It has only the members the
 * app calls: the XML constructor, setOnDropListener, startEditMode and stopEditMode.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView whose items can be reordered by dragging. startEditMode, called from a long click,
 * picks up the pressed item; while the finger moves, each item it crosses swaps places with it
 * through the adapter's reorderItems; lifting the finger calls the drop listener. The adapter
 * must be a BaseDynamicGridAdapter.
 */
public class DynamicGridView extends GridView {

    /**
     * Told when the user lifts the finger after a drag.
     */
    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDropListener onDropListener;

    /**
     * Current position of the dragged item, or INVALID_POSITION when nothing is dragged.
     */
    private int dragPosition = INVALID_POSITION;

    private float lastX;

    private float lastY;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener listener) {
        onDropListener = listener;
    }

    /**
     * Starts dragging the item under the finger.
     */
    public void startEditMode() {
        dragPosition = pointToPosition((int) lastX, (int) lastY);
        if (dragPosition != INVALID_POSITION) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Ends the drag; the item stays where it was dropped.
     */
    public void stopEditMode() {
        dragPosition = INVALID_POSITION;
    }

    /**
     * While an item is dragged the grid takes the events itself instead of scrolling or clicking.
     * The end of the gesture also goes to GridView so it clears its press and long-press state.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        if (dragPosition == INVALID_POSITION) {
            return super.dispatchTouchEvent(ev);
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) lastX, (int) lastY);
                if (target != INVALID_POSITION && target != dragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, target);
                    dragPosition = target;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also ends the drag, so the app leaves its edit state.
                dragPosition = INVALID_POSITION;
                super.dispatchTouchEvent(ev);
                if (onDropListener != null) {
                    onDropListener.onActionDrop();
                }
                break;
        }
        return true;
    }
}
