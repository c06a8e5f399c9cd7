/*
 * Fills a grid where cell 0 is always an "add playlist" tile and cell i shows playlist i-1.
 * Editable mode shows the delete icon and word and lets the title take focus and clicks. Clicks,
 * long clicks, delete taps and title taps go to the PlayListActionListener. setPlayListsSilently
 * swaps the list without a redraw, so the caller has to notify afterwards.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.widget.O2FontTextView;

import java.util.List;

public class PlayListGridAdapter extends PlayListBaseAdapter {
    private boolean editable = false;

    private PlayListActionListener actionListener;

    public PlayListGridAdapter(List<PlayListBean> playLists, Context context) {
        super(playLists, context);
    }


    @Override
    public void setPlayLists(List<PlayListBean> playLists) {
        this.playLists = playLists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra cell is added for the add tile: three playlists give four cells, and a null
        // list gives just the add tile.
        return playLists == null ? 1 : playLists.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return playLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public synchronized View  getView(final int i, View view, ViewGroup viewGroup) {
        final View itemView = inflater.inflate(R.layout.item_grid_play_list, null);
        final O2FontTextView media_title = (O2FontTextView) itemView.findViewById(R.id.media_title);
        NetworkImageView media_thumb = (NetworkImageView) itemView.findViewById(R.id.media_thumb);
        O2FontTextView media_number = (O2FontTextView) itemView.findViewById(R.id.media_number);
        ImageView iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);

        media_thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gets the grid position, not the list index: 0 is the add tile and 1 is the first
                // playlist.
                if (actionListener != null)
                    actionListener.onItemClick(itemView, i);
            }
        });

        // The add tile returns early, so it has no title, delete control or long-click listener.
        if (i == 0) {
            media_thumb.setBackgroundResource(R.drawable.grid_add_playlist);
            return itemView;
        }
        int j = i - 1;
        // Guards against a list shorter than the count the grid last saw, for example after
        // setPlayListsSilently, by returning an empty cell.
        if (j >= playLists.size())
            return itemView;
        // The other listeners get this list index, so for cell 3 they receive 2.
        final int index = j;
        final PlayListBean playListBean = playLists.get(j);
        if (playListBean != null) {
            media_title.setText(playListBean.getTitle());
            media_thumb.setImageUrl(playListBean.getAlbumArtURI(), ImageLoaderManager.getInstance().getImageLoader());
        }
        iv_delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        // The delete word always has the same visibility as the delete icon.
        itemView.findViewById(R.id.tv_delete_word).setVisibility(iv_delete.getVisibility());
        media_title.setFocusable(editable);
        media_title.setEnabled(editable);
        media_title.setClickable(editable);

        media_thumb.setBackgroundResource(R.drawable.play_list_default);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null)
                    actionListener.onItemLongClick(itemView, index);
                // Returning false leaves the long press unconsumed, so other handlers on the view
                // may still run.
                return false;
            }
        });

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onItemDeleteClick(itemView, index);
            }
        });
        media_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onItemTitleClick(media_title,index);
            }
        });
        return itemView;

    }

    public void setActionListener(PlayListActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPlayListsSilently(List<PlayListBean> playLists) {
        this.playLists = playLists;
    }

    /**
     * Redraws every cell so the delete controls and title state follow the new mode.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public interface PlayListActionListener {
        void onItemLongClick(View view, int position);

        void onItemTitleClick(O2FontTextView view, int position);

        void onItemClick(View view, int position);

        void onItemDeleteClick(View view, int position);
    }
}
