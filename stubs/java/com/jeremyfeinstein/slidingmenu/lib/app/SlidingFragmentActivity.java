package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity whose window
 * holds a {@link SlidingMenu}. setContentView fills the menu's content frame and
 * setBehindContentView fills its menu frame.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, slidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        slidingMenu.setContent(view);
    }

    /**
     * Unlike the SlidingMenu library, whose activity throws IllegalStateException after onCreate
     * when no behind view was set, this stub never requires a call to this method.
     */
    public void setBehindContentView(int layoutResID) {
        setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, slidingMenu, false));
    }

    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void showContent() {
        slidingMenu.showContent();
    }
}
