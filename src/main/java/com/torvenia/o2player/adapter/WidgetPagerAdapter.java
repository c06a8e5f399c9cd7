/*
 * Lets a ViewPager scroll without end over three MusicPanelView instances bound to the same
 * activity. It reports Integer.MAX_VALUE pages and maps each page to a panel by its position
 * modulo three. The same three views are moved between page slots. The helper methods pass resume,
 * pause and loading calls on to every panel.
 */
package com.torvenia.o2player.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.torvenia.o2player.base.BaseSlidingActivity;
import com.torvenia.o2player.widget.MusicPanelView;

import java.util.ArrayList;
import java.util.List;

public class WidgetPagerAdapter extends PagerAdapter {
    private List<MusicPanelView> widgets = new ArrayList<>();

    public WidgetPagerAdapter(BaseSlidingActivity activity) {
        super();

        MusicPanelView panelView = new MusicPanelView(activity);
        panelView.bindActivity(activity);
        getWidgets().add(panelView);

        panelView = new MusicPanelView(activity);
        panelView.bindActivity(activity);
        getWidgets().add(panelView);

        panelView = new MusicPanelView(activity);
        panelView.bindActivity(activity);
        getWidgets().add(panelView);
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        // Far more pages than a user will reach; only the position modulo the panel count matters.
        return Integer.MAX_VALUE;
    }

    /**
     * Nothing is removed here; the panel stays in the container until instantiateItem moves it for
     * another position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Page 7 maps to panel 1 (7 % 3); the loop lifts a negative remainder such as -1 to 2.
        int realPosition = (position % getWidgets().size());

        while (realPosition < 0) {
            realPosition += getWidgets().size();
        }
        MusicPanelView panels = getWidgets().get(realPosition);
        ViewParent vp = panels.getParent();
        // A view can have only one parent, so a panel still attached for another position is
        // detached before it is added here.
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(panels);
        }
        container.addView(panels);
        return panels;
    }

    public void resumeAll() {
        for (int i = 0; i < getWidgets().size(); i++) {
            getWidgets().get(i).resume();
        }
    }

    public void pauseAll() {
        for (int i = 0; i < getWidgets().size(); i++) {
            getWidgets().get(i).pause();
        }
    }

    public void showLoading() {
        for (int i = 0; i < getWidgets().size(); i++) {
            getWidgets().get(i).showLoading();
        }
    }

    public void hideLoading() {
        for (int i = 0; i < getWidgets().size(); i++) {
            getWidgets().get(i).hideLoading();
        }
    }

    public List<MusicPanelView> getWidgets() {
        return widgets;
    }
}
