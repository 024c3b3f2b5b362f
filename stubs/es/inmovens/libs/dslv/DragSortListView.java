/*
 * Stand-in for the drag-sort list library, written for this app. It has only the members the
 * app calls: the XML constructor, setFloatViewManager, setDropListener and setScrollEnabled.
 */
package es.inmovens.libs.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging their handle. The DragSortController set with
 * setFloatViewManager (and as the touch listener) runs the drag; on release the drop listener is
 * told the row's old and new adapter positions and reorders the adapter. Without a controller
 * it is a plain ListView.
 */
public class DragSortListView extends ListView {

    /**
     * Told when a dragged row is released, with adapter positions.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DragSortController controller;

    private DropListener dropListener;

    private boolean scrollEnabled = true;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(DragSortController controller) {
        this.controller = controller;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /**
     * When false the list does not scroll, so a drag inside a row keeps its events.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * Takes a touch that starts on a drag handle away from the row's own views, so the
     * controller (the list's touch listener) gets the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (controller != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && controller.findHandleRow(ev) != INVALID_POSITION) {
            return true;
        }
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Called by the controller when a row is released: from and to are list positions, and are
     * passed on as adapter positions.
     */
    void drop(int from, int to) {
        if (dropListener != null) {
            dropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
        }
    }
}
