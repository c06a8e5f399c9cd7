package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu view. It holds a menu frame behind a content
 * frame: while the menu shows, the content frame is shifted right so that only its behind-offset
 * edge stays visible; while the content shows, the menu frame is hidden. A horizontal drag (when
 * sliding is enabled and the touch mode allows it) or a tap on the visible content edge switches
 * between the two.
 */
public class SlidingMenu extends FrameLayout {

    /** Touch mode: drags are taken from the left margin only. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Touch mode: drags are taken anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Touch mode: the content does not react to drags. */
    public static final int TOUCHMODE_NONE = 2;

    /** Called when the menu has been fully opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Called when the menu has been fully closed. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private boolean menuShowing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private float downX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        applyState();
    }

    /** Puts the given view in the menu frame, replacing what was there. */
    public void setMenu(View menu) {
        menuFrame.removeAllViews();
        menuFrame.addView(menu);
    }

    /** Puts the given view in the content frame, replacing what was there. */
    public void setContent(View content) {
        contentFrame.removeAllViews();
        contentFrame.addView(content);
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    public void toggle() {
        setMenuShowing(!menuShowing);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private void setMenuShowing(boolean showing) {
        boolean changed = menuShowing != showing;
        menuShowing = showing;
        // The state is applied at once, with no slide, unlike the library, which animates the
        // slide; so the opened or closed listener runs before this call returns.
        applyState();
        if (changed) {
            if (showing && openedListener != null) {
                openedListener.onOpened();
            } else if (!showing && closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    /** Hides or shows the menu frame and shifts the content frame to match the current state. */
    private void applyState() {
        menuFrame.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        int shift = menuShowing ? Math.max(getWidth() - behindOffset, 0) : 0;
        contentFrame.setTranslationX(shift);
        // The menu leaves the behind offset free on its right, where the content edge stays.
        menuFrame.setPadding(0, 0, behindOffset, 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The content shift depends on the width, which is known only once laid out.
        float shift = menuShowing ? Math.max(getWidth() - behindOffset, 0) : 0;
        if (contentFrame.getTranslationX() != shift) {
            contentFrame.setTranslationX(shift);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow is drawn along the left edge of the shifted content.
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int edge = (int) contentFrame.getTranslationX();
            shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slidingEnabled && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return super.onTouchEvent(ev);
        }
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (dragging) {
                // Only the direction of the whole drag decides the state when the finger lifts;
                // the content does not follow the finger while dragging, as it does in the
                // library.
                setMenuShowing(ev.getX() > downX);
            } else if (menuShowing) {
                showContent();
            }
            dragging = false;
        }
        return true;
    }

    /** Follows a gesture; returns true once it should be taken from the children. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // A touch on the visible content edge while the menu shows closes the menu.
                return menuShowing && downX >= contentFrame.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                float dx = ev.getX() - downX;
                if ((!menuShowing && dx > slop && touchAllowed()) || (menuShowing && dx < -slop)) {
                    dragging = true;
                }
                return dragging;
            default:
                return dragging;
        }
    }

    /** Whether a drag starting at the last down position may open the menu. */
    private boolean touchAllowed() {
        if (touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        if (touchModeAbove == TOUCHMODE_MARGIN) {
            return downX <= 48 * getResources().getDisplayMetrics().density;
        }
        return true;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** Sets how much of the content stays visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = (int) getResources().getDimension(resId);
        applyState();
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = (int) getResources().getDimension(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * Sets how much the menu fades while sliding. This stand-in does not animate the slide, so the
     * menu is always drawn fully opaque; the value is only checked.
     */
    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }
}
