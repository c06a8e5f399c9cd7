/*
 * Shows the user's custom playlists on the selected device, with a fixed favorites entry always
 * first, and lets the user pick one as an alarm ringtone. Each onResume shows the loading dialog
 * and fetches the playlists through PlayListDataManager. The callback stores the result in
 * playLists, which PlaylistAdapter reads directly, and then refreshes the list. Tapping a row
 * fetches that playlist's tracks only to check that it is not empty. It then asks for confirmation
 * and gives EditAlarmClockActivity a MediaMetadata built from the playlist itself, not from one of
 * its tracks.
 */
package com.torvenia.o2player.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditAlarmClockActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.List;

public class SelectMyMusicsRingDetailFragment extends Fragment implements
		OnClickListener {

	/**
	 * Activity cached in onCreate, used to inflate views and show toasts, and cast to
	 * EditAlarmClockActivity when a choice is confirmed.
	 */
	private Context context;
	private FragmentRegistry callback;
	private MusicService musicService;

	private ListView listView;
	private PlaylistAdapter adapter;
	/**
	 * Shared by the load callback, the adapter and the click listener, so row positions and list
	 * indexes always match.
	 */
	private List<PlayListBean> playLists;

	private WindowLayoutDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(context, R.layout.fragment_select_ring_detail,
				null);

		listView = (ListView) view.findViewById(R.id.lv_ring_detail);
		view.findViewById(R.id.return_view).setOnClickListener(this);
		// Both right-hand title-bar views are hidden because this screen has no action button.
		view.findViewById(R.id.right_button_view).setVisibility(View.GONE);
		view.findViewById(R.id.right_button).setVisibility(View.GONE);
		((O2FontTextView) view.findViewById(R.id.title_text)).setText(R.string.selectRing);

		adapter = new PlaylistAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the favorites entry once a load has finished, because handleList
				// inserts it at the front.
				loadPlaylistTracks(playLists.get(position));
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The host activity must implement FragmentRegistry, or this cast throws.
		callback = (FragmentRegistry) context;
		loadingDialog = new WindowLayoutDialog(context, false);
		// Starts empty, so the adapter shows no rows until the first load finishes.
		playLists = new ArrayList<PlayListBean>();
	}

	@Override
	public void onStart() {
		if (callback != null) {
			callback.setCurrentFragment(this);
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so coming back to this screen fetches the playlists again.
		loadPlaylists();
	}


	private void loadPlaylists() {
	       // Closed again in handleList on success or in handleResult otherwise.
	       loadingDialog.show();
	        PlayListDataManager.loadDiyPlayLists(new SimpleCallback() {

	            @Override
	            public void handleInput(Object input) {
					// Unchecked cast: the loader is expected to deliver a List<PlayListBean> to
					// handleInput.
					List<PlayListBean> list = (List<PlayListBean>) input;
					handleList(list);
	            }
	            
	            public void handleList(List<PlayListBean> list)
				{
					// A null result keeps the current playLists, and the favorites entry is still
					// prepended to it.
					if (list != null) {
						playLists = list;
					}
					// "My favorite" entry always shown first
					PlayListBean myFavorite = new PlayListBean();
					// The title comes from a string resource, and the id is a fixed value rather
					// than one from the loader.
					myFavorite.setTitle(SelectMyMusicsRingDetailFragment.this.getString(R.string.my_favorite));
				
					myFavorite.setId("ref:collection:2");
					// Inserted at index 0 of whichever list is now held, after the loader's list
					// has replaced the field.
					playLists.add(0, myFavorite);
					adapter.notifyDataSetChanged();
					// Guarded so that no dismiss is attempted when the dialog is already gone.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
	            
	            @Override
				public void handleResult(Object result) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
	            }

	        }, DeviceManager.getSelectedDevice());
	}

	private void loadPlaylistTracks(final PlayListBean playList)
	{
        loadingDialog.show();
        // The 20 tracks requested are only counted, never shown. This is just a check that the
        // playlist has content.
        PlayListDataManager.loadPlayListsByKey(DeviceManager.getSelectedDevice(), playList.getId(), 20, new SimpleCallback() {

            @Override
            public void handleInput(Object input) {
                handleTracks((List<MediaMetadata>) input);
            }
            
            public void handleTracks(List<MediaMetadata> input) {
            	loadingDialog.dismiss();
            	// A non-empty result confirms the playlist, not a track. For example, picking the
            	// favorites row offers its fixed id with the my_favorite title.
            	if(input != null && input.size() > 0)
				confirmRingtone(toMetadata(playList));
            	else Toast.makeText(context, R.string.list_empty, Toast.LENGTH_SHORT).show();
            }

            @Override
			public void handleResult(Object result) {
            	loadingDialog.dismiss();
            	Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
            }

        });
    }
	
	private void confirmRingtone(final MediaMetadata metadata)
	{
		SpannableStringBuilder style=new SpannableStringBuilder(); 
		style.append(getString(R.string.confirm_make) + ":");
		style.append(metadata.getTitle());
		// The span covers exactly the title. With the prefix "Set:" (4 chars) and the title
		// "Rock", the blue range is 4 to 8.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), (getString(R.string.confirm_make) + ":").length(), 
				(getString(R.string.confirm_make) + ":").length() + metadata.getTitle().length(), 0); 
		style.append(getString(R.string.as_alarmRing_music));
		new ThemedAlertDialog(context)
        .setTitle(getString(R.string.hint))
        .setMessage(style)
        .setPositiveButton(getString(R.string.confirm),
        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	 ((EditAlarmClockActivity)context).finishWithResult(metadata);
                        	 onDestroy();
                        }
        }).setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * Copies only the title and id from the playlist, and always sets the item type to "track".
	 */
	private MediaMetadata toMetadata(final PlayListBean mediaItem) {
        MediaMetadata metadata = new MediaMetadata();
        metadata.title = mediaItem.getTitle();
        metadata.setMeidaId(mediaItem.getId());
        // Needs musicService, which is set only in setArguments, so setArguments must run before any item is picked.
        metadata.setProvider(musicService.getProvider());
        metadata.setItemType("track");
        return metadata;
    }
	
	@Override
	public void setArguments(Bundle bundle) {
		Assertions.assertNotNull(bundle);
		super.setArguments(bundle);
		// The Bundle must hold a serializable MusicService under the key "Service"; both the
		// bundle and the service are asserted non-null.
		musicService = (MusicService) bundle
				.getSerializable("Service");
		Assertions.assertNotNull(musicService);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_view:
			goBack();
			break;

		default:
			break;
		}
	}

	public void goBack() {
		// Pops synchronously, so this fragment leaves the back stack before the method returns.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	class PlaylistAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getPlayList(position);
		}

		@Override
		public int getCount() {
			// The null check keeps the list empty rather than failing if playLists is ever null.
			return playLists == null ? 0 : playLists.size();
		}

		public PlayListBean getPlayList(int position) {
			return playLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, matching the index into playLists.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given, and inflates a new one only otherwise.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.media_item_other, null);
			}
			NetworkImageView mediaImage = (NetworkImageView) convertView
					.findViewById(R.id.media_thumb);
			mediaImage.setImageUrl(getPlayList(position).getAlbumArtURI(),
					ImageLoaderManager.getInstance().getImageLoader());
			// The placeholder drawable for rows whose album art is not loaded.
			mediaImage.setDefaultImageResId(R.drawable.default_music);
			((O2FontTextView) convertView.findViewById(R.id.media_title))
					.setText(getPlayList(position).getTitle());
			// Playlists carry no artist, so that line of the shared row layout is hidden.
			convertView.findViewById(R.id.media_artist).setVisibility(
					View.GONE);
			return convertView;
		}

	}

}
