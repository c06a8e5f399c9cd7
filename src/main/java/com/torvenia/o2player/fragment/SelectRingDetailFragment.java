/*
 * Lets the user browse a music service's content and choose one item as an alarm ringtone.
 * onCreate chooses the loader from the MusicService given through setArguments. For the "baidu"
 * provider it fetches online scenes; for any other provider it uses a MetadataRequest from
 * MetadataFactory, where "deezer_sdk" loads radio and "moco" adds one fixed entry. mediaList is
 * shared by the loaders, the adapter and click handling. Tapping a container pushes the current
 * list onto listStack and browses into it. Once a level holds tracks, the tapped container itself
 * is offered for confirmation and the previous list comes back. goBack pops listStack, or returns
 * to the settings fragment when the stack is empty.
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
import com.baidu.music.model.DefaultSceneList;
import com.baidu.music.model.SceneInfo;
import com.baidu.music.onlinedata.SceneManager;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditAlarmClockActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataFactory;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.cloud.sonos.SonosBrowser;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectRingDetailFragment extends Fragment implements
		OnClickListener, OnItemClickListener {

	private Context context;
	private FragmentRegistry callback;
	private MusicService musicService;

	/**
	 * Either replaced by a load result or appended to in place; the adapter reads whatever it
	 * holds at bind time.
	 */
	private List<MediaMetadata> mediaList;
	// previously shown lists, restored when going back
	private List<List<MediaMetadata>> listStack;
	private ListView listView;
	private MediaListAdapter adapter;

	/**
	 * The template request for non-"baidu" providers, so it stays null on the scene path.
	 * setCurrentMedia derives each browse request from copy() of it.
	 */
	private MetadataRequest sourceFactory;
	private boolean firstLoad = true;

	private WindowLayoutDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(context, R.layout.fragment_select_ring_detail,
				null);

		listView = (ListView) view.findViewById(R.id.lv_ring_detail);
		view.findViewById(R.id.return_view).setOnClickListener(this);
		view.findViewById(R.id.right_button_view).setVisibility(View.GONE);
		adapter = new MediaListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		view.findViewById(R.id.right_button).setVisibility(View.GONE);
		((O2FontTextView) view.findViewById(R.id.title_text)).setText(R.string.selectRing);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement FragmentRegistry, or this cast throws.
		callback = (FragmentRegistry) getActivity();
		context = getActivity();
		loadingDialog = new WindowLayoutDialog(context, false);
		// Starts empty so that the scene and "moco" paths can append to it.
		mediaList = new ArrayList<MediaMetadata>();

        // musicService is read here, so setArguments must have supplied it before onCreate runs, or nothing is
        // loaded.
        if (musicService != null && "baidu".equalsIgnoreCase(musicService.provider)) {
        	// 加载百度线上场景
        	loadBaiduScenes();
        } else if(musicService != null){
    		// Kept in the field because every later browse in setCurrentMedia starts from this
    		// request.
    		sourceFactory = MetadataFactory.create(musicService);
            loadSourceTracks(sourceFactory);
        }
	}

	@Override
	public void onStart() {
		if (callback != null) {
			callback.setCurrentFragment(this);
		}
		super.onStart();
	}

	/**
	 * 加载百度场景
	 */
	private void loadBaiduScenes() {
		// Dismissed at the end of the callback whatever the scene list holds.
		loadingDialog.show();
		com.baidu.music.onlinedata.OnlineDataManager.getInstance(getActivity().getApplicationContext()).getSceneManager(getActivity())
				.fetchSceneListAsync(new SceneManager.SceneListCallback() {
					@Override
					public void onSceneList(DefaultSceneList sceneList) {
						// 显示场景
						if (sceneList != null) {
							List<SceneInfo> sceneInfo = sceneList.mSceneInfo;
							if (sceneInfo != null) {
								// 将场景信息传入，显示场景列表
								MediaMetadata metadata;
								for (SceneInfo info : sceneInfo) {
									// Appends each scene, so rows add to what mediaList already
									// holds instead of replacing it.
									metadata = sceneToMetadata(info);
									mediaList.add(metadata);
								}
							} else {
								Logger.debug("SelectRingDetail", "onGetDefaultSceneList null");
							}

							// The view is refreshed only when a scene list came back. The null
							// cases are only logged.
							adapter.notifyDataSetChanged();
						} else {
							Logger.debug("SelectRingDetail", "sceneList is null");
						}
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				}, SceneManager.DeviceType.box);
	}

	/**
	 * Builds a "baidu" entry of type "program" from the scene's name and id. onItemClick confirms
	 * such entries directly and never browses into them.
	 */
	private MediaMetadata sceneToMetadata(final SceneInfo sceneInfo) {
		MediaMetadata metadata = new MediaMetadata();
		metadata.setProvider("baidu");
		metadata.setTitle(sceneInfo.getmName());
		metadata.setItemType("program");
		metadata.setMeidaId(sceneInfo.getmId());
		return metadata;
	}
	
    private void loadSourceTracks(final MetadataRequest mediaSource) {
       loadingDialog.show();
	   // "deezer_sdk" loads radio through a callback: handleInput carries the list, and
	   // handleResult is treated as failure.
	   if(mediaSource.provider.equals("deezer_sdk")) {
		   SonosBrowser.loadRadio(new SimpleCallback() {
			
			@Override
			public void handleResult(Object result) {
				super.handleResult(result);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void handleInput(Object input) {
				super.handleInput(input);
				// Replaces mediaList with the delivered list. refreshList then shows a toast for a
				// null or empty result instead of refreshing the rows.
				mediaList = (List<MediaMetadata>) input;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				refreshList();
			}
		   });
	   } else {
        // run2 does the loading; onError closes the dialog and calls refreshList.
        TaskHelper.execute(new TaskHelper.Task() {

            @Override
            public void run2() {
            	// "moco" skips browsing and adds one fixed track entry, titled from a string
            	// resource.
            	if(mediaSource.provider.equals("moco")){
            		MediaMetadata metadata = new MediaMetadata();
        			metadata.setProvider("moco");
        			metadata.setMeidaId("ref:collection:3");
        			metadata.title = SelectRingDetailFragment.this.getString(R.string.moco);
        			metadata.setItemType("track");
        			mediaList.add(metadata);
            	} else {
                mediaList = SonosBrowser.browse(mediaSource, 0, 50);
            	}
            }

            @Override
            public void onError(Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
                refreshList();
            }
        });
	   }
    }

   /**
    * Browses into the chosen container, replacing mediaList, and passes the tapped item on to
    * handleTrackLoad from onError.
    */
   private void loadTracksOrFail(final MetadataRequest selectedSource, final MediaMetadata metadata) {
       loadingDialog.show();
        // load tracks, but ensure valid response first
        TaskHelper.execute(new TaskHelper.Task() {

            @Override
            public void run2() {
                mediaList = SonosBrowser.browse(selectedSource, 0, 50);
            }

            @Override
            public void onError(Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
                handleTrackLoad(metadata);
            }
        });
    }
    
    /**
     * The three outcomes: null gives an invalid-music toast, empty gives a list-empty toast, and
     * anything else refreshes the rows.
     */
    private void refreshList() {
        if (mediaList == null) {
            Toast.makeText(getActivity(), R.string.invlide_music, Toast.LENGTH_SHORT).show();
        } else if (mediaList.size() <= 0) {
            Toast.makeText(context, R.string.list_empty, Toast.LENGTH_SHORT).show();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the list that onItemClick pushed onto listStack. For a null or empty result, or for a
     * track level after confirming the tapped container, it pops that list back into mediaList.
     * Only a level of sub-containers stays shown, with the pushed list kept for goBack.
     */
    private void handleTrackLoad(final MediaMetadata metadata) {
        if (mediaList == null) {
            Toast.makeText(getActivity(), R.string.invlide_music, Toast.LENGTH_SHORT).show();
            mediaList = listStack.get(listStack.size() - 1);
            listStack.remove(listStack.size() - 1);
        } else if (mediaList.size() <= 0) {
            Toast.makeText(context, R.string.list_empty, Toast.LENGTH_SHORT).show();
            mediaList = listStack.get(listStack.size() - 1);
            listStack.remove(listStack.size() - 1);
        } else if (mediaList.get(0).getItemType().equals("track")) {
        	confirmRingtone(metadata);
        	mediaList = listStack.get(listStack.size() - 1);
        	listStack.remove(listStack.size() - 1);
        }else {
            refreshList();
        }
    }

	protected void setCurrentMedia(final MediaMetadata media) {
		Assertions.assertNotNull(media);
		
		// The template is copied, so each browse changes only its own request.
		MetadataRequest selectedSource = sourceFactory.copy();
		// For "third_party" auth the item's browse URL is also carried in extraInfo.
		if("third_party".equals(selectedSource.authType)){
			selectedSource.extraInfo = media.browsUrl;
		}
        selectedSource.name = media.title;
        selectedSource.id = media.meidaId;
        selectedSource.metadata = media;
        loadTracksOrFail(selectedSource, media);
    }
	
	private void confirmRingtone(final MediaMetadata metadata)
	{
		SpannableStringBuilder style=new SpannableStringBuilder(); 
		style.append(getString(R.string.confirm_make) + ":");
		style.append(metadata.title);
		// The span covers the title alone. With the prefix "Set:" (4 chars) and the title "Rock",
		// it runs from 4 to 8.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), (getString(R.string.confirm_make) + ":").length(), 
				(getString(R.string.confirm_make) + ":").length() + metadata.title.length(), 0); 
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
	
	@Override
	public void setArguments(Bundle bundle) {
		Assertions.assertNotNull(bundle);
		super.setArguments(bundle);
		// The Bundle must hold a serializable MusicService under the key "Service". onCreate reads
		// it, so this must run before onCreate.
		musicService = (MusicService) bundle
				.getSerializable("Service");
		Assertions.assertNotNull(musicService);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Scene entries are confirmed as they are, without browsing.
		if(musicService != null && "baidu".equalsIgnoreCase(musicService.getProvider())){
			confirmRingtone(mediaList.get(position));
		}else if( musicService != null &&
				mediaList.get(position).getProvider().equals("moco")
				|| musicService.getProvider().equals("deezer_sdk")) {
			confirmRingtone(mediaList.get(position));
		} else {
			// The stack is created on the first browse.
			if(listStack == null) listStack = new ArrayList<List<MediaMetadata>>();
			// The current level is pushed before browsing, so that handleTrackLoad and goBack can
			// restore it.
			listStack.add(mediaList);
			setCurrentMedia(mediaList.get(position));
		}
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
		// At the top level, going back hands control to the host's settings fragment with 0 and
		// null.
		if (listStack == null || listStack.size() == 0) {
			((EditAlarmClockActivity) (EditAlarmClockActivity) getActivity())
					.loadSettingFragment(0, null);
			onDestroy();
		} else {
			// Restores the most recently pushed level and drops it from the stack.
			mediaList = listStack.get(listStack.size() - 1);
			listStack.remove(listStack.size() - 1);
			adapter.notifyDataSetChanged();
		}
	}

	class MediaListAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getMediaItem(position);
		}

		@Override
		public int getCount() {
			// The null check shows no rows while mediaList is null after a failed load.
			return mediaList == null ? 0 : mediaList.size();
		}

		public MediaMetadata getMediaItem(int position) {
			return mediaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions into mediaList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.media_item_other, null);
			}
			NetworkImageView mediaImage = (NetworkImageView) convertView
					.findViewById(R.id.media_thumb);
			// Binds art and title from the current mediaList, so a replaced list shows up after
			// notifyDataSetChanged.
			mediaImage.setImageUrl(getMediaItem(position).albumArtURI,
					ImageLoaderManager.getInstance().getImageLoader());
			mediaImage.setDefaultImageResId(R.drawable.default_music);
			((O2FontTextView) convertView.findViewById(R.id.media_title))
					.setText(getMediaItem(position).title);
			// Artist text is not shown for these entries, so that line is hidden.
			convertView.findViewById(R.id.media_artist).setVisibility(
					View.GONE);
			return convertView;
		}

	}

}
