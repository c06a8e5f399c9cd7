/*
 * Supplies square thumbnail-and-title cells for a grid of media items from a list the caller
 * passes in. The constructor sizes every thumbnail once from the display width. getView inflates
 * or recycles a cell and caches its two views in a holder stored as the view tag. It then binds
 * the title and the album art, which loads through the shared Volley image loader.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.List;

public class MediaGridAdapter extends BaseAdapter {

	/**
	 * Held by reference and replaced by setMediaList; getCount treats null as an empty grid.
	 */
	private List<MediaMetadata> mediaList;
	private int imageSize;
	private Context context;

	public MediaGridAdapter(Context context, List<MediaMetadata> mediaList) {
		this.mediaList = mediaList;
		this.context = context;
		WindowManager manager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Half the display width in pixels, used as both width and height so that two cells fit
        // across: a display 1080 px wide gives 540 by 540 thumbnails.
        imageSize = display.getWidth()/2;
        
	}

	public void setMediaList(List<MediaMetadata> mediaList) {
		this.mediaList.clear();
		this.mediaList = mediaList;
	}
	
	@Override
	public int getCount() {
		return mediaList == null ? 0 : mediaList.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaGridViewHolder holder;
		// A recycled cell already carries its holder as its tag, so the lookups by id run only
		// once per inflated view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.media_item_in_grid, null, false);
			holder = new MediaGridViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.media_title);
			holder.thumbView = (NetworkImageView) convertView
					.findViewById(R.id.media_thumb);
			convertView.setTag(holder);
		} else {
			holder = (MediaGridViewHolder) convertView.getTag();
		}
		 
		MediaMetadata metadata =  mediaList.get(position); 
		// A null entry is not bound; it is logged with the list size and reported through
		// Assertions with its position.
		if(metadata ==null){
			Logger.error("O2RadioMediasAdapter", "MediasCount:"+mediaList.size());
		    Assertions.fail("positioin: " + position);
		}else{
			Assertions.assertNotNull(metadata);
			Assertions.assertNotNull(holder);
			
			LayoutParams param = holder.thumbView.getLayoutParams();
			param.width= imageSize;
			param.height = imageSize;
			holder.thumbView.setLayoutParams(param);
			holder.thumbView.setDefaultImageResId(R.drawable.radio_default);
			// Album art is requested only when the item has a URI; the radio_default resource set
			// just above is the placeholder.
			if(metadata.albumArtURI!=null)
			holder.thumbView.setImageUrl(metadata.albumArtURI,
					ImageLoaderManager.getInstance().getImageLoader());
			holder.titleView.setText(metadata.title);
		}
		
		return convertView;
	}

	static class MediaGridViewHolder {
		TextView titleView;
		NetworkImageView thumbView;
	}
}
