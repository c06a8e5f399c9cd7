/*
 * Binds a list of MediaMetadata items into rows of the media_item_other layout, reusing recycled
 * rows through a ViewHolder kept in each view's tag. getView sets the title, picks and shows or
 * hides the trailing icon from the item's container status, provider and type, loads the thumbnail
 * and shows the artist with a download marker. When an ItemActionListener is set, each bound row
 * gets click, long-click and icon-click handlers that report the row's position. The item list is
 * held by reference and read again on every getCount and getView call.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;

import java.util.List;

public class MediaListAdapter extends BaseAdapter {

	public static interface ItemActionListener {
		public void onDownloadClick(View view, int position);

		public void onItemClick(View view, int position);

		public void onItemLongClick(View view, int position);

	}

	/**
	 * Loaded on first use in bindDownloadState and then shared by every downloaded row; its bounds
	 * are set again on each bind.
	 */
	Drawable downIcon;
	private Context context;
	private List<MediaMetadata> items;
	/**
	 * Starts true, so no network thumbnail is requested until setDefaultImagesOnly(false) is
	 * called.
	 */
	private boolean defaultImagesOnly = true;
	private ItemActionListener listener;
	private int mode;

	/**
	 * Holds the four child views found once per inflated row, so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	public class ViewHolder {
		public O2FontTextView title;
		public NetworkImageView thumb;
		public O2FontTextView artist;
		public ImageView downloadIcon;
	}

	public MediaListAdapter(Context context, List<MediaMetadata> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row id is the position itself, so an id names a slot in the list, not a particular
		// item.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.media_item_other, null, false);
			holder = new ViewHolder();
			holder.title = (O2FontTextView) view.findViewById(R.id.media_title);
			holder.thumb = (NetworkImageView) view.findViewById(R.id.media_thumb);
			holder.downloadIcon = (ImageView) view.findViewById(R.id.iv_down_music);
			holder.artist = (O2FontTextView) view.findViewById(R.id.media_artist);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final MediaMetadata metadata = items.get(position);
		Assertions.assertNotNull(metadata);
		if (metadata != null) {
			holder.title.setText(metadata.title);
			boolean isContainerType = MusicModelUtils.isContainerType(metadata);
			// 下载状态


		   holder.downloadIcon.setImageResource(isContainerType ? R.drawable.arrow_right : R.drawable.icon_listmedias_menu_selector);
			// Container rows show the arrow. Other rows hide the icon with INVISIBLE, which keeps
			// its space, when the provider is douban, spotify_sdk or soundcloud_sdk, or the item
			// type is stream, in any letter case; every other row shows the menu icon. For
			// example, provider "Douban" hides it.
			if(isContainerType) {
				holder.downloadIcon.setVisibility(View.VISIBLE);
			} else if ("douban".equalsIgnoreCase(metadata.getProvider())) {
				holder.downloadIcon.setVisibility(View.INVISIBLE);
			} else   if ("spotify_sdk".equalsIgnoreCase(metadata.getProvider())) {
				holder.downloadIcon.setVisibility(View.INVISIBLE);
			}else if ("soundcloud_sdk".equalsIgnoreCase(metadata.getProvider())) {
				holder.downloadIcon.setVisibility(View.INVISIBLE);
			} else if ("stream".equalsIgnoreCase(metadata.itemType)) {
				holder.downloadIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.downloadIcon.setVisibility(View.VISIBLE);
			}
			// For non-container rows the menu label copies the icon's visibility; for container
			// rows it is removed entirely. It reads the visibility before the mode 1 override
			// below.
			view.findViewById(R.id.tv_menu_word).setVisibility(isContainerType ? View.GONE : holder.downloadIcon.getVisibility());
			
			// Mode 1 swaps in the edit icon and forces it visible, overriding every branch above,
			// including the container arrow.
			if (mode == 1) {
				holder.downloadIcon.setImageResource(R.drawable.edit_selector);
				holder.downloadIcon.setVisibility(View.VISIBLE);
			}
			// The placeholder is set on every bind so a recycled row does not show the previous
			// item's image while a new URL loads.
			holder.thumb.setDefaultImageResId(R.drawable.default_music);
			try {
				// The URL is loaded only when defaultImagesOnly is false; when it is true the
				// default image is set.
				if (!defaultImagesOnly) {
					holder.thumb.setImageUrl(metadata.albumArtURI, ImageLoaderManager.getInstance().getImageLoader());
				} else {
					holder.thumb.setImageResource(R.drawable.default_music);
				}
			} catch (RuntimeException rte) {
				// Only a RuntimeException whose message contains "Bad URL" is absorbed, leaving
				// the placeholder in place; any other is rethrown wrapped, with the same message.
				if (rte.getMessage().contains("Bad URL")) {
					holder.thumb.setDefaultImageResId(R.drawable.default_music);
				} else {
					throw new RuntimeException(rte.getMessage(), rte);
				}
			}
			// A null or empty artist hides the artist line. The download marker is bound only when
			// the artist is shown, because it is drawn beside that text; an isDownloaded value of
			// 2 counts as downloaded.
			if (TextUtils.isEmpty(metadata.artist)) {
				holder.artist.setVisibility(View.GONE);
			} else {
				holder.artist.setVisibility(View.VISIBLE);
				holder.artist.setText(metadata.artist);
				bindDownloadState(holder,metadata.isDownloaded == 2);
			}

			if (listener != null) {
				setItemListeners(isContainerType, view, position);
			}
		}
		return view;
	}

	/**
	 * Puts a 12dp-square success icon left of the artist text with 10dp padding, or clears all
	 * four compound drawables; setBounds is needed because setCompoundDrawables uses the
	 * drawable's own bounds.
	 */
	private void bindDownloadState(ViewHolder holder, boolean isDownloaded) {
		if(isDownloaded) {
			if(downIcon == null) {
				downIcon = context.getResources().getDrawable(R.drawable.music_down_success);
			}
			downIcon.setBounds(0,0, ToastUtils.dipToPx(context,12.0f),ToastUtils.dipToPx(context,12.0f));
			holder.artist.setCompoundDrawablePadding(ToastUtils.dipToPx(context,10.0f));
			holder.artist.setCompoundDrawables(downIcon, null, null,null);
		} else {
			holder.artist.setCompoundDrawables(null,null,null,null);
		}
	}

	/**
	 * Each handler captures the bound position and checks the listener field again when it fires,
	 * so clearing the listener later turns clicks into no-ops.
	 */
	private void setItemListeners(boolean isContainerType, final View view, final int position) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns true only when the listener ran, which consumes the long press so no
				// click follows it.
				boolean isconsumed = false;
				if (listener != null) {
					listener.onItemLongClick(view, position);
					isconsumed = true;
				}
				return isconsumed;
			}
		});
		// Container rows skip this, so the icon's listener is cleared first and a recycled icon
		// keeps no click listener from a non-container item it showed before.
		view.findViewById(R.id.iv_down_music).setOnClickListener(null);
		view.findViewById(R.id.iv_down_music).setClickable(false);
		// Only non-container rows forward icon taps as onDownloadClick; setting a click listener
		// also makes the icon clickable again.
		if(!isContainerType) view.findViewById(R.id.iv_down_music).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if (listener != null) {
				 listener.onDownloadClick(view, position);
				 }
			}
		});
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(view, position);
				}
			}
		});
	}

	/**
	 * Replaces the list reference only; the displayed rows are not refreshed here.
	 */
	public void setItems(List<MediaMetadata> items) {
		this.items = items;
	}

	public List<MediaMetadata> getItems() {
		return items;
	}

	public void setItemActionListener(ItemActionListener listener) {
		this.listener = listener;
	}

	public void setDefaultImagesOnly(boolean defaultOnly) {
		this.defaultImagesOnly = defaultOnly;
	}

}
