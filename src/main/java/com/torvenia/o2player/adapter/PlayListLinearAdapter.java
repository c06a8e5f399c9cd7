/*
 * Shows one row per playlist with its title, a count line and a thumbnail loaded through the
 * shared Volley ImageLoader; a null list gives no rows. getItem returns null and every item ID is
 * 0, so callers must read the playlist from the list by position.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.widget.O2FontTextView;

import java.util.List;

public class PlayListLinearAdapter extends PlayListBaseAdapter {
    public PlayListLinearAdapter(List<PlayListBean> playLists, Context context) {
        super(playLists, context);
    }

    @Override
    public int getCount() {
        return playLists == null ? 0 : playLists.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row view is inflated for every call; convertView is ignored.
        View itemView = inflater.inflate(R.layout.linear_playlist_item, null);
        O2FontTextView media_title = (O2FontTextView) itemView.findViewById(R.id.media_title);
        NetworkImageView media_thumb = (NetworkImageView) itemView.findViewById(R.id.media_thumb);
        O2FontTextView media_artist = (O2FontTextView) itemView.findViewById(R.id.media_artist);
        PlayListBean playListBean = playLists.get(i);
        if (playListBean != null) {
            media_title.setText(playListBean.getTitle());
            // The media count is joined to the label string, so a count of 12 shows as 12 followed
            // by the label.
            media_artist.setText(String.valueOf(playListBean.getMedia_count() + context.getString(R.string.playlist_count_name)));
            String thumb = playListBean.getAlbumArtURI();
            // The placeholder background is cleared only when there is an image URL, so rows
            // without art keep it.
            if (!TextUtils.isEmpty(thumb)) {
                media_thumb.setBackground(null);
            }
            media_thumb.setImageUrl(thumb, ImageLoaderManager.getInstance().getImageLoader());
        }

        return itemView;
    }
}
