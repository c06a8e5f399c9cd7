/*
 * Fades a title bar's background and text in as a sibling NestedScrollView scrolls down, acting as
 * a CoordinatorLayout behavior. layoutDependsOn links the bar to any NestedScrollView, and
 * onStartNestedScroll accepts only vertical scrolls. onNestedScroll maps the target's current
 * scrollY to an alpha from 0 to 255 over a distance equal to the bar's own height. It applies that
 * alpha to the background color and, through tintTextViews, to the bar's direct TextView children.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TitleBarScrollBehavior extends CoordinatorLayout.Behavior<View> {
    public TitleBarScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Any NestedScrollView sibling counts as a dependency; other views fall back to the base
        // behavior's answer.
        return dependency instanceof NestedScrollView || super.layoutDependsOn(parent, child, dependency);
    }


    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Alpha follows the target's absolute scroll offset, not dyConsumed, so a given position
        // and bar height give the same alpha whatever the scroll speed or direction.
        int mtabHeight = child.getHeight();
        int mDistanceY = target.getScrollY();
        Log.d("TitleBarBehavior", "scrollY=" + mDistanceY);

        boolean isColorDrawableBackground = false;
        Drawable background = child.getBackground();
        if (background instanceof ColorDrawable) {
            isColorDrawableBackground = true;
        }
        Log.d("TitleBarBehavior", "child.getBackground():" + isColorDrawableBackground);
        // The cast needs the bar's background to be a ColorDrawable; its RGB is kept and only the
        // alpha is replaced below.
        int initColor = ((ColorDrawable) child.getBackground()).getColor();

        if (mDistanceY < 0) {
            child.setBackgroundColor(ColorUtils.setAlphaComponent(initColor, 0));
            tintTextViews(child,0);
        }else if (mDistanceY >= 0&&mDistanceY <= mtabHeight) {
            //目前滑动距离与最大距离的百分比 百分比乘255即为透明度
            int alph = (int) (mDistanceY * 1f / mtabHeight * 255);
            // Example: a bar 200 px high scrolled to 100 gets 100 / 200 * 255 = 127.5, truncated
            // to 127.
            child.setBackgroundColor(ColorUtils.setAlphaComponent(initColor, alph));
            tintTextViews(child,alph);
        } else {
            // Once the scroll passes the bar's height, the bar stays fully opaque.
            child.setBackgroundColor(ColorUtils.setAlphaComponent(initColor, 255));
            tintTextViews(child,255);
        }


    }

    /**
     * Only direct TextView children are tinted, and nested groups are not searched. Each keeps its
     * current RGB and gets the given alpha, so repeated calls replace the alpha rather than
     * compounding it.
     */
    private void tintTextViews(View v, int alpha) {
        if (v instanceof ViewGroup) {
            int childCount = ((ViewGroup)v).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = ((ViewGroup)v).getChildAt(i);
                if (childView instanceof TextView) {
                    ((TextView) childView).setTextColor(ColorUtils.setAlphaComponent(((TextView) childView).getCurrentTextColor(),alpha));
                }
            }
        }
    }

    /**
     * 这个函数的功能是判断是否要接受某个方向的滑动（只接受垂直方向）
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        //垂直方向为2
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }


}
