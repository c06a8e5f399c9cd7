/*
 * Holds music search results grouped by MusicService and shows them in a list where each service's
 * MusicService object sits in front of its media as a header row. In paged mode, the default, the
 * list is the mixed list built from every added service, with each block cut short by pageData.
 * Otherwise it is one service's full list, chosen by switchListViewContent from the header's
 * subtitle tag. addMedias appends a service and resetMedias replaces all data with one service;
 * both insert the header into the caller's list and keep that list in mMapMedias under the service
 * name. Header rows use view type 1 and media rows type 0.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements Serializable{
    private static final long serialVersionUID = 481L;
    private static final String TAG = "SearchResultAdapter";
    private Context mContext;
    private List mSingleServiceMedias;
    private List mMixedServiceMedias;
    private OnItemActionListener itemClickListener;
    /**
     * Maps a service name to its full list, with the header at index 0; the unpaged mode reads
     * from here.
     */
    private HashMap<String, List> mMapMedias;

    private boolean mIsPaged = true;

    public SearchResultAdapter(Context context) {
        mContext = context;
        this.mSingleServiceMedias = new ArrayList();
        this.mMixedServiceMedias = new ArrayList();
        this.mMapMedias = new HashMap<>();
    }

    /**
     * After switchListViewContent, mSingleServiceMedias is the same list object as a map entry, so
     * clearing it also empties that entry's list.
     */
    public void clearData(){
        this.mSingleServiceMedias.clear();
        this.mMixedServiceMedias.clear();
        this.mMapMedias.clear();
    }

    @Override
    public int getCount() {
        return mIsPaged ? mMixedServiceMedias.size() : mSingleServiceMedias.size();
    }

    @Override
    public Object getItem(int position) {
        if (mSingleServiceMedias == null && mMixedServiceMedias == null){
            return null;
        }
        return mIsPaged ? mMixedServiceMedias.get(position) :mSingleServiceMedias.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the ListView hand back only a recycled view of the same layout, which the
        // convertView reuse below depends on.
        return 2;
    }

    public synchronized void addMedias(MusicService musicService, List medias){
        // Changes the caller's list. A second service with the same name replaces the map entry,
        // while the mixed list keeps both blocks.
        medias.add(0, musicService);
        pageData(musicService, medias);
        mMapMedias.put(musicService.getName(), medias);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = mIsPaged ? mMixedServiceMedias.get(position) :mSingleServiceMedias.get(position);
        if (object instanceof MusicService)
            return 1;
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if (type == 0){
            ViewHolder holder = null;
            if(view == null){
                view = View.inflate(mContext, R.layout.media_item_other, null);
                holder = new ViewHolder();
                holder.media_title = (O2FontTextView) view.findViewById(R.id.media_title);
                holder.imgView = (NetworkImageView)view.findViewById(R.id.media_thumb);
                holder.iv_right = (ImageView) view.findViewById(R.id.iv_down_music);
                holder.media_artist = (O2FontTextView) view.findViewById(R.id.media_artist);
				view.setTag(holder);
            }else{
				holder = (ViewHolder) view.getTag();
			}

			holder.iv_right.setImageResource(R.drawable.icon_listmedias_menu_selector);
			final MediaMetadata data;
            MusicService musicService;
            if(mIsPaged){
                data = (MediaMetadata) mMixedServiceMedias.get(position);
                // Position 0 is always a header in paged mode, since every block starts with one.
                // A media row with no provider takes the header's provider, or the previous media
                // row's provider if it has one, so a provider set higher up carries down.
                if(position>0 && data.getProvider() == null){
                    Object pre = mMixedServiceMedias.get(position-1);
                    if(pre instanceof MusicService){
                        data.setProvider(((MusicService) pre).getProvider());
                    }else {
                        Assertions.assertTrue(pre instanceof MediaMetadata);
                        MediaMetadata itemPre = (MediaMetadata) mMixedServiceMedias.get(position-1);
                        if(itemPre.getProvider() != null){
                            data.setProvider(itemPre.getProvider());
                        }
                    }
                }
            }else{
                data = (MediaMetadata) mSingleServiceMedias.get(position);
                // In unpaged mode element 0 is the header, so every row's provider is overwritten
                // with that service's provider.
                musicService = (MusicService) mSingleServiceMedias.get(0);
                data.setProvider(musicService.getProvider());
            }

            holder.media_title.setTextColor(Color.WHITE);
            holder.media_title.setText(data.title);
            holder.media_artist.setText(data.artist);
            // Items whose type is program, in any letter case, hide the menu icon and its word.
            holder.iv_right.setVisibility("program".equalsIgnoreCase(data.itemType)?View.INVISIBLE:View.VISIBLE);
            view.findViewById(R.id.tv_menu_word).setVisibility(holder.iv_right.getVisibility());
            final View thisView = view;
            // A RuntimeException whose message contains Bad URL falls back to the default music
            // image; any other is rethrown wrapped.
            try{
                holder.imgView.setImageUrl(data.albumArtURI, ImageLoaderManager.getInstance().getImageLoader());
            }catch (RuntimeException e){
                if(e.getMessage().contains("Bad URL")){
                    holder.imgView.setDefaultImageResId(R.drawable.default_music);
                }else{
                    throw new RuntimeException(e.getMessage(),e);
                }
            }

            holder.imgView.setDefaultImageResId(R.drawable.default_music_white);
            holder.data = data;
            Logger.debug(TAG, "URi:"+data.albumArtURI+"     Provider"+ data.getProvider());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions count header rows too: in paged mode, with a first block of a
                    // header plus two items, those items report positions 1 and 2.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick2(thisView, position);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemLongClick(thisView, position);
                    return false;
                }
            });

            // The menu icon reports through onItemDeleteClick.
            holder.iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemDeleteClick(thisView, position);
                }
            });


        }else{
            // Only a recycled header view is reused here, because getItemViewType keeps the two
            // layouts apart.
            if(view == null){
                view = View.inflate(mContext, R.layout.music_item_provider, null);
            }
            O2FontTextView title = (O2FontTextView) view.findViewById(R.id.tv_item_provider_Name);
            O2FontTextView subTile = (O2FontTextView) view.findViewById(R.id.tv_more_music_item);
            setDrawable(subTile);
            ImageView icon = (ImageView) view.findViewById(R.id.iv_icon_provider);
            MusicService service = (MusicService) (mIsPaged ? mMixedServiceMedias.get(position) :mSingleServiceMedias.get(position));
            Assertions.assertNotNull(service);
            // switchListViewContent reads this tag back to find the service's list in mMapMedias.
            subTile.setTag(service.name);
            title.setText(service.name);
            int id  = MusicService.getLogoId(service);
            icon.setImageResource(id);
        }
        return view;
    }
	/**
	 * Caches a media row's child views in the row's tag so recycled rows skip the lookups; data is
	 * the media last bound to the row.
	 */
	public class ViewHolder implements Serializable{
		private static final long serialVersionUID = 704481L;
		NetworkImageView imgView;
		O2FontTextView media_title;
		O2FontTextView media_artist;
		ImageView iv_right;
		public MediaMetadata data;
		public String provider;
	}

    public void switchListViewContent(View view){
        // Flips the mode before setDrawable runs, so the label and arrow show the new mode. When
        // switching to unpaged, the view's tag must name a service in mMapMedias, and the view
        // must be a TextView.
        this.mIsPaged = !mIsPaged;
        String name  = (String) view.getTag();
        mSingleServiceMedias = mMapMedias.get(name);
        notifyDataSetChanged();
        setDrawable((TextView) view);
    }

    private void setDrawable(TextView subTile){
        if(mIsPaged){
            subTile.setText(R.string.more);
            Drawable right = mContext.getResources().getDrawable(
                    R.drawable.arrow_right);
            // Shrinks the arrow by 1.2 and truncates: a 48-pixel drawable becomes 40 pixels.
            double width = right.getIntrinsicWidth()/1.2;
            double height = right.getIntrinsicHeight()/1.2;
            right.setBounds(0, 0, (int)width, (int)height);
            right.setBounds(0, 0,  (int)width,  (int)height);
            subTile.setCompoundDrawables(null, null, right, null);
        }else{
            subTile.setText(R.string.search_more_music);
            Drawable left = mContext.getResources().getDrawable(
                    R.drawable.arrow_left);
            // Shrinks the back arrow by 1.7: a 34-pixel drawable becomes 20 pixels.
            double width = left.getIntrinsicWidth()/1.7;
            double height = left.getIntrinsicHeight()/1.7;
            left.setBounds(0, 0,(int)width, (int)height);
            subTile.setCompoundDrawables(left, null, null, null);
        }
    }

    private void pageData(MusicService service, List medias){
        // More than four elements keep only the first three, the header plus two items; four or
        // fewer are kept whole. A header with five items makes a list of six, so three go into the
        // mixed list.
        if(medias.size()>4){
            List list = medias.subList(0, 3);
            this.mMixedServiceMedias.addAll(list);
        }else{
            this.mMixedServiceMedias.addAll(medias);
        }
    }

    public synchronized void resetMedias(MusicService musicService, List medias){
        // Resetting returns to paged mode, so the list shows the new service's short block.
        this.mIsPaged = true;
        clearData();
        medias.add(0, musicService);
        pageData(musicService, medias);
        mMapMedias.put(musicService.getName(), medias);
    }

    public HashMap<String, List> getmMapMedias() {
        return mMapMedias;
    }

    public void setOnItemClickListener(OnItemActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

     //listener
    public interface OnItemActionListener {
        void onItemLongClick(View view, int position);
        void onItemClick2(View view, int position);
        void onItemDeleteClick(View view, int position);
    }
}
