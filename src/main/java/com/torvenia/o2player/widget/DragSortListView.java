package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place and removed. A {@link FloatViewManager}
 * (normally {@link DragFloatViewManager}, also set as the touch listener) starts a drag with
 * {@link #startDrag} or a removal with {@link #removeItem}; this view moves the float view with
 * the finger, hides the dragged row, scrolls near the edges and reports the result to the
 * listeners. Positions given to the listeners are adapter positions without header rows.
 */
public class DragSortListView extends ListView {

    /**
     * Makes, moves and releases the view that follows the finger during a drag.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    /** Told each time the dragged row passes over a new position. */
    public interface DragListener {
        void drag(int from, int to);
    }

    /** Told where the dragged row was dropped. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Told which row the user removed. */
    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragSortListener extends DropListener, DragListener, RemoveListener {
    }

    private FloatViewManager floatViewManager;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;

    /**
     * Drag state. It holds only while dragging is true. srcPos and curPos are adapter positions
     * without headers.
     */
    private View floatView;
    private boolean dragging;
    private int srcPos;
    private int curPos;
    /** Distance from the top of the dragged row to the finger when the drag began. */
    private int grabOffsetY;
    /**
     * Top of the float view in this view's coordinates. It is kept between 0 and the view height
     * minus the float height.
     */
    private int floatTop;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    /**
     * Sets the drop, drag and remove listeners at once.
     */
    public void setDragSortListener(DragSortListener l) {
        setDropListener(l);
        setDragListener(l);
        setRemoveListener(l);
    }

    /**
     * While disabled no drag or removal starts; a drag already running is cancelled.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled && dragging) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Starts dragging the row at the given adapter position (headers not counted), grabbed at the
     * given point in this view's coordinates.
     *
     * @return false when dragging is disabled, a drag runs already or no float view can be made.
     */
    public boolean startDrag(int position, int x, int y) {
        if (!dragEnabled || dragging || floatViewManager == null) {
            return false;
        }
        // Adds the headers back and takes off the first visible position to get the child index. A
        // row that is off screen gives null, and no drag starts.
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        View v = floatViewManager.onCreateFloatView(position);
        if (row == null || v == null) {
            return false;
        }
        // Only a width or height above 0 counts as a fixed size. MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) take the row's size.
        int w = v.getLayoutParams() != null && v.getLayoutParams().width > 0 ? v.getLayoutParams().width : row.getWidth();
        int h = v.getLayoutParams() != null && v.getLayoutParams().height > 0 ? v.getLayoutParams().height : row.getHeight();
        // Measured and laid out here because the float view is never added as a child.
        // dispatchDraw draws it directly.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        floatView = v;
        srcPos = position;
        curPos = position;
        // Keeps the finger at the same spot on the float view. A row with its top at 200, grabbed
        // at y 230, gives an offset of 30.
        grabOffsetY = y - row.getTop();
        dragging = true;
        // The list may already track this gesture (press state, scrolling); it is cancelled so
        // that only the drag reacts to the finger from now on.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        moveFloat(x, y);
        return true;
    }

    /**
     * Removes the row at the given adapter position by telling the remove listener.
     */
    public void removeItem(int position) {
        if (dragging) {
            stopDrag(false);
        }
        // Positions outside the items, such as the negative values from header rows or -1 from a
        // miss, are ignored.
        if (removeListener != null && position >= 0 && position < itemCount()) {
            removeListener.remove(position);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During a drag the children and the list's own scrolling get no events. The drag takes
        // the whole gesture.
        if (!dragging) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloat((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The lift point is applied before the drop so the listener gets the position
                // where the finger left.
                moveFloat((int) ev.getX(), (int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    private int itemCount() {
        // getCount includes header and footer rows.
        return getAdapter() == null ? 0 : getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void moveFloat(int x, int y) {
        int h = floatView.getHeight();
        // Worked example: view height 800, float height 100, y minus the offset 750. This gives a
        // top of 700, so the float stays fully inside the view.
        floatTop = Math.max(0, Math.min(y - grabOffsetY, getHeight() - h));
        floatViewManager.onDragFloatView(floatView, new Point(0, floatTop), new Point(x, y));

        // The middle of the float view decides the target position.
        int target = targetPosition(floatTop + h / 2);
        if (target != curPos) {
            curPos = target;
            if (dragListener != null) {
                dragListener.drag(srcPos, curPos);
            }
        }
        // Near the top or bottom edge the list scrolls so that far rows can be reached.
        int edge = h / 2 + 1;
        if (y < edge) {
            smoothScrollBy(-h / 2, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(h / 2, 50);
        }
        // Redraws so dispatchDraw paints the float view at its new top.
        invalidate();
    }

    /**
     * The adapter position under the given y; above the first or below the last row gives the
     * nearest end.
     */
    private int targetPosition(int y) {
        int last = itemCount() - 1;
        if (last < 0) {
            // With no items, the target stays the source position.
            return srcPos;
        }
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos == INVALID_POSITION) {
            View first = getChildAt(0);
            // Used when y falls on no row, as on a divider or past the ends. Above the first child
            // it takes the first visible position, otherwise the last visible one.
            pos = first != null && y < first.getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        pos -= getHeaderViewsCount();
        return Math.max(0, Math.min(pos, last));
    }

    private void stopDrag(boolean drop) {
        // Cleared first so drawChild shows the row again. The drop is reported only after the
        // float view is released.
        dragging = false;
        View v = floatView;
        floatView = null;
        if (v != null && floatViewManager != null) {
            floatViewManager.onDestroyFloatView(v);
        }
        invalidate();
        if (drop && dropListener != null) {
            dropListener.drop(srcPos, curPos);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row is left out; the float view stands for it.
        if (dragging && getFirstVisiblePosition() + indexOfChild(child) == srcPos + getHeaderViewsCount()) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && floatView != null) {
            canvas.save();
            canvas.translate(0, floatTop);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
