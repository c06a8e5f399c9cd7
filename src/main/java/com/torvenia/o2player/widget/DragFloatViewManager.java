package com.torvenia.o2player.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Float view maker that is also the touch listener of a {@link DragSortListView}: a touch on a
 * row's drag handle starts dragging that row, a tap on its remove view removes it. Sorting and
 * removing each work only while enabled here and while the list has dragging enabled.
 */
public class DragFloatViewManager extends DragFloatViewCreator implements View.OnTouchListener {
    /** Drag init mode: the drag starts as soon as the handle is touched. */
    public static final int ON_DOWN = 0;
    /** Remove mode: a tap on the row's remove view removes the row. */
    public static final int CLICK_REMOVE = 0;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private int clickRemoveId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;

    /**
     * State of the last down gesture. downPos is an adapter position without headers, or -1 when
     * the down hit no row; a header row gives a negative value.
     */
    private int downPos = -1;
    private int downX, downY;
    private boolean onHandle, onRemove;

    public DragFloatViewManager(DragSortListView listView) {
        super(listView);
        this.listView = listView;
        // Scaled to the screen density. In modes other than ON_DOWN, moving past it on either axis
        // starts the drag.
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /**
     * {@link #ON_DOWN} starts the drag on touch; any other mode waits until the finger moves.
     */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    /**
     * Only {@link #CLICK_REMOVE} removes rows; other modes leave removing off.
     */
    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Nothing starts while dragging is off or a drag is already running.
        if (!listView.isDragEnabled() || listView.isDragging()) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                int pos = listView.pointToPosition(x, y);
                // pointToPosition counts header rows. They are taken off so downPos is the
                // position that startDrag and removeItem expect.
                downPos = pos == DragSortListView.INVALID_POSITION ? -1 : pos - listView.getHeaderViewsCount();
                onHandle = sortEnabled && isOver(pos, dragHandleId, x, y);
                onRemove = removeEnabled && removeMode == CLICK_REMOVE && isOver(pos, clickRemoveId, x, y);
                if (onHandle && dragInitMode == ON_DOWN) {
                    return listView.startDrag(downPos, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis counts. With a slop of 8 px, a move of 9 px sideways alone starts
                // the drag.
                if (onHandle && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    // Cleared first so later moves in the same gesture do not try to start the
                    // drag again.
                    onHandle = false;
                    return listView.startDrag(downPos, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The row is removed only if the finger lifts on the remove view of the same row
                // it went down on. Sliding off it drops the removal.
                boolean remove = onRemove && isOver(downPos + listView.getHeaderViewsCount(), clickRemoveId, x, y);
                onHandle = false;
                onRemove = false;
                if (remove) {
                    // The up is kept from the list so that the tap does not also click the row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                    listView.removeItem(downPos);
                    return true;
                }
                break;
            default:
                // A cancel or any other action ends the gesture without starting anything.
                onHandle = false;
                onRemove = false;
                break;
        }
        return false;
    }

    /**
     * Whether the point lies on the visible view with the given id inside the row at the given
     * list position (headers counted).
     */
    private boolean isOver(int listPosition, int id, int x, int y) {
        // An id of 0 means no view was set for that role.
        if (listPosition == DragSortListView.INVALID_POSITION || id == 0) {
            return false;
        }
        // getChildAt takes an index among the visible children. A row scrolled out of view gives
        // null, so the touch does not count.
        View row = listView.getChildAt(listPosition - listView.getFirstVisiblePosition());
        View target = row == null ? null : row.findViewById(id);
        if (target == null || target.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        target.getHitRect(rect);
        // The hit rect is in the parent's coordinates; it is moved up to the list's.
        for (View p = (View) target.getParent(); p != null && p != listView; p = (View) p.getParent()) {
            rect.offset(p.getLeft(), p.getTop());
        }
        return rect.contains(x, y);
    }
}
