/*
 * Shows the play queue as rows of title, artist and album art. The row whose position equals the
 * index held by LastUpdateManager gets an animated marker. The caller installs the list with
 * setPlayQueue and then calls notifyDataSetChanged, which flips a flag on the first entry before
 * the usual refresh. Row views are cached in the shared ViewHolder model, stored as the view tag.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.ViewHolder;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlayQueueAdapter extends BaseAdapter {
    private final static String TAG = PlayQueueAdapter.class.getSimpleName();
    private Context context;
    /**
     * Starts empty. setPlayQueue stores the caller's list itself and getPlayQueue returns that
     * same reference; getCount, getItem and getView each check for null.
     */
    private List<MediaMetadata> playQueue = new ArrayList<>();

    public PlayQueueAdapter(Context context) {
        // A null context is only logged: it is still stored, and getView inflates with it.
        if (context == null) {
            Logger.error(TAG, "Failed to create PlayQueueAdapter,context can not be null.");
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return playQueue != null ? playQueue.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With no list, the boxed position is returned instead of an item.
        return playQueue != null ? playQueue.get(position) : position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_play_queue, null, false);
        }
        final ViewHolder viewHolder = getViewHolder(convertView);
        // This adapter never shows the remove badge or the drag handle, so both are hidden on
        // every bind.
        viewHolder.badge.setVisibility(View.GONE);
        viewHolder.arrow.setVisibility(View.GONE);

        // The current index is read from LastUpdateManager on each bind, so the marker moves only
        // when rows are rebound. The matching row swaps in the play_queue_anim drawable and starts
        // it; every other row hides the marker and its container.
        if (position == LastUpdateManager.getInstance().getIndex()) {
            viewHolder.check.setVisibility(View.VISIBLE);
            viewHolder.container.setVisibility(View.VISIBLE);
            viewHolder.check.setImageResource(R.drawable.play_queue_anim);
            AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.check.getDrawable();
            animationDrawable.start();
        } else {
            viewHolder.check.setVisibility(View.INVISIBLE);
            viewHolder.container.setVisibility(View.INVISIBLE);
        }

        if (playQueue != null) {

            MediaMetadata itemData = playQueue.get(position);

            viewHolder.title.setText(itemData.getTitle());
            viewHolder.subtitle.setText(itemData.getArtist());
            viewHolder.networkImage.setImageUrl(itemData.getAlbumArtURI(), ImageLoaderManager.getInstance().getImageLoader());
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // On every refresh this toggles changeFlag on the first queue entry when that entry exists
        // and is non-null; an empty or null queue skips it and only notifies.
        if (null != playQueue && playQueue.size() > 0) {
            MediaMetadata current = playQueue.get(0);
            if (current != null) {
                current.changeFlag = !current.changeFlag ? true : false;
            }
        }
        super.notifyDataSetChanged();
    }

    private ViewHolder getViewHolder(View convertView) {
        ViewHolder holder;

        if (convertView.getTag() == null) {
            holder = new ViewHolder();
            holder.badge = (ImageView) convertView.findViewById(R.id.iv_click_remove_playlist);
            holder.container = convertView.findViewById(R.id.seek_playlist);
            holder.networkImage = (NetworkImageView) convertView.findViewById(R.id.media_thumb_playlist);
            // The placeholder image is set once, when the holder is created, not on each bind.
            holder.networkImage.setDefaultImageResId(R.drawable.default_music);
            holder.title = (TextView) convertView.findViewById(R.id.media_title_playlist);
            holder.subtitle = (TextView) convertView.findViewById(R.id.media_artist_playlist);
            holder.arrow = (ImageView) convertView.findViewById(R.id.iv_drag_handle);
            holder.check = (ImageView) convertView.findViewById(R.id.iv_flag_current_play);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return holder;
    }

    public List<MediaMetadata> getPlayQueue() {
        return playQueue;
    }

    public void setPlayQueue(List<MediaMetadata> playQueue) {
        this.playQueue = playQueue;
    }

}
