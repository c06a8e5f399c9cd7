/*
 * Shared base for playlist adapters: keeps the context, the playlist list and an inflater made
 * from the context. setPlayLists swaps in a new list and tells attached views to redraw.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torvenia.o2player.model.gson.PlayListBean;

import java.util.List;

public abstract class PlayListBaseAdapter extends BaseAdapter {

    protected Context context;
    protected List<PlayListBean> playLists;
    protected LayoutInflater inflater;

    public PlayListBaseAdapter(List<PlayListBean> playLists, Context context) {
        this.playLists = playLists;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setPlayLists(List<PlayListBean> playLists){
        this.playLists = playLists;
        notifyDataSetChanged();
    }
}
