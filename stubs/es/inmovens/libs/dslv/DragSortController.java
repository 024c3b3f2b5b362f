/*
 * Stand-in for the drag-sort list library's controller, written for this app. It has only the
 * members the app calls: the constructor, setDragHandleId and setSortEnabled, and it is the
 * list's touch listener.
 */
package es.inmovens.libs.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Runs the drag of a DragSortListView row. A touch that starts on a row's drag handle picks the
 * row up; the row follows the finger, drawn above the others; on release the list is told where
 * it was dropped, which is the row under the finger. Header and footer views are neither dragged
 * nor targets. The row is moved with translations only, so no drawing cache is needed.
 */
public class DragSortController implements View.OnTouchListener {

    private final DragSortListView list;

    private int handleId = View.NO_ID;

    private boolean sortEnabled;

    /**
     * List position of the dragged row, or INVALID_POSITION when nothing is dragged.
     */
    private int dragPosition = DragSortListView.INVALID_POSITION;

    private View dragView;

    /**
     * Distance from the top of the dragged row to the finger.
     */
    private float fingerOffset;

    public DragSortController(DragSortListView list) {
        this.list = list;
    }

    public void setDragHandleId(int id) {
        handleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = findHandleRow(ev);
                if (dragPosition == DragSortListView.INVALID_POSITION) {
                    return false;
                }
                dragView = list.getChildAt(dragPosition - list.getFirstVisiblePosition());
                fingerOffset = ev.getY() - dragView.getTop();
                dragView.setTranslationZ(8 * list.getResources().getDisplayMetrics().density);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragView == null) {
                    return false;
                }
                dragView.setTranslationY(ev.getY() - fingerOffset - dragView.getTop());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView == null) {
                    return false;
                }
                dragView.setTranslationY(0);
                dragView.setTranslationZ(0);
                dragView = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    list.drop(dragPosition, rowAt(ev.getY()));
                }
                return true;
        }
        return dragView != null;
    }

    /**
     * Returns the list position of the row whose drag handle is under the touch, or
     * INVALID_POSITION when sorting is off or the touch is not on a handle.
     */
    int findHandleRow(MotionEvent ev) {
        if (!sortEnabled) {
            return DragSortListView.INVALID_POSITION;
        }
        int position = list.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position < list.getHeaderViewsCount() || position > lastItem()) {
            return DragSortListView.INVALID_POSITION;
        }
        View handle = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(handleId);
        if (handle == null) {
            return DragSortListView.INVALID_POSITION;
        }
        Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, r);
        return r.contains((int) ev.getX(), (int) ev.getY()) ? position : DragSortListView.INVALID_POSITION;
    }

    /**
     * Returns the list position of the item row at height y, going by the rows' laid-out places
     * (the dragged row's translation is left out). Above the first row it is the first item and
     * below the last one the last item.
     */
    private int rowAt(float y) {
        int first = list.getFirstVisiblePosition();
        int position = first + list.getChildCount() - 1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (y < list.getChildAt(i).getBottom()) {
                position = first + i;
                break;
            }
        }
        return Math.max(list.getHeaderViewsCount(), Math.min(position, lastItem()));
    }

    /**
     * List position of the last item row, before the footers.
     */
    private int lastItem() {
        return list.getCount() - list.getFooterViewsCount() - 1;
    }
}
