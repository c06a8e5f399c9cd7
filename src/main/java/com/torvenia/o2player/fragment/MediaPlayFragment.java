/*
 * Base fragment for media lists that shows a bottom-sheet action menu for one media item and runs
 * the chosen action on the selected playback device. onCreate registers with the event bus and
 * builds a PlaybackController. showMediaMenu reads currentMedia, which is null until something
 * assigns it, to decide which rows to show, and each row's click goes through MenuClickListener,
 * which checks the selected device before acting on the clicked view id. The dialog field is
 * shared by the menu builder, the listener and the close-event handler, and onDestroy hands the
 * fragment to the leak watcher and unregisters it from the bus.
 */
package com.torvenia.o2player.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.FavoriteHelper;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.playlist.PlayListCallback;
import com.torvenia.o2player.widget.DragSortListView;
import com.torvenia.o2player.widget.PlaybackController;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.torvenia.o2player.widget.ServiceIdentity;
import com.torvenia.o2player.widget.ShareHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class MediaPlayFragment extends Fragment implements DragSortListView.DragSortListener, ServiceIdentity {

    /**
     * Item the menu acts on; the favorites row visibility and every click case read it, and the
     * play-this-list case replaces it.
     */
    protected MediaMetadata currentMedia;
    /**
     * For ListViewMediaFragment, its metadata becomes currentMedia when the play-this-list row is
     * used.
     */
    protected MetadataRequest mediaInfo;
    protected Activity activity;
    protected List<MediaMetadata> mediaList;
    protected PlaybackController playHelper;
    /**
     * The one sheet this fragment shows; showMediaMenu builds a new one only when this is null or
     * not showing, so repeated taps never stack sheets.
     */
    private com.rey.material.app.BottomSheetDialog dialog;
    /**
     * The favorites removal in MenuClickListener reads this field, not the position argument of
     * showMediaMenu, so it stays -1 until assigned.
     */
    int position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // greenrobot EventBus throws if the same subscriber registers twice, so the check keeps a
        // repeated onCreate on this instance from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Shared controller bound to this fragment, used by the add and play rows.
        playHelper = new PlaybackController(this);
    }


    /**
     * Does nothing when no sheet was built or it is already closed.
     */
    public void cancelDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public abstract String getMediaId();

    /**
     * Rows are built from dialog_paly. The add, play, play-this-list, share and cancel rows end up
     * hidden, add-to-playlists is shown, and favorites and delete depend on the fragment type,
     * currentMedia and imageuri. Here imageuri is only compared with the history playlist id.
     */
    public void showMediaMenu(Context context, boolean isPlayThisList, final int position, String imageuri) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new com.rey.material.app.BottomSheetDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_paly, null);
            view.findViewById(R.id.divider_3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_4).setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_5).setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_6).setVisibility(View.VISIBLE);
            RelativeLayout mLayoutAdd = (RelativeLayout) view.findViewById(R.id.rl_music_add);
            // Each listener keeps the sheet just created, which is passed on to playWithDialog.
            mLayoutAdd.setOnClickListener(new MenuClickListener(dialog));
            mLayoutAdd.setVisibility(View.GONE);

            RelativeLayout mLayoutPlay = (RelativeLayout) view.findViewById(R.id.rl_music_play);
            mLayoutPlay.setVisibility(View.GONE);
            mLayoutPlay.setOnClickListener(new MenuClickListener(dialog));

            RelativeLayout mLayoutAddToPlayLists = (RelativeLayout) view.findViewById(R.id.rl_add_to_play_lists);
            mLayoutAddToPlayLists.setVisibility(View.VISIBLE);
            mLayoutAddToPlayLists.setOnClickListener(new MenuClickListener(dialog));

            RelativeLayout mLayoutPlayList = (RelativeLayout) view.findViewById(R.id.rl_play_this_list);
            mLayoutPlayList.setVisibility(isPlayThisList ? View.GONE : View.VISIBLE);
            mLayoutPlayList.setOnClickListener(new MenuClickListener(dialog));

            // This later call sets the final state, so the row is hidden for either value of
            // isPlayThisList.
            mLayoutPlayList.setVisibility(View.GONE);

            RelativeLayout mLayoutFavorite = (RelativeLayout) view.findViewById(R.id.rl_add_in_favorites);
            // Favorites is hidden inside the favorites list, with no current media, or for
            // streams; for example an itemType of "STREAM" matches "stream" case-insensitively and
            // hides it.
            if (MediaPlayFragment.this instanceof FavoriteFragment) {
                mLayoutFavorite.setVisibility(View.GONE);
            } else if (currentMedia == null) {
                mLayoutFavorite.setVisibility(View.GONE);
            } else if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
                mLayoutFavorite.setVisibility(View.GONE);
            } else {
                mLayoutFavorite.setVisibility(View.VISIBLE);
            }
            mLayoutFavorite.setOnClickListener(new MenuClickListener(dialog));

            RelativeLayout mLayoutShare = (RelativeLayout) view.findViewById(R.id.rl_share);
            mLayoutShare.setVisibility(View.VISIBLE);
            mLayoutShare.setOnClickListener(new MenuClickListener(dialog));

            mLayoutShare.setVisibility(View.GONE);

            RelativeLayout deleteRl = (RelativeLayout) view.findViewById(R.id.rl_delete);
            deleteRl.setVisibility(View.GONE);
            // The history playlist cannot be edited, so it gets no delete entry
            if ((MediaPlayFragment.this instanceof FavoriteFragment
                    || MediaPlayFragment.this instanceof PlayListMediasFragment) && (imageuri == null || !imageuri.equals("id:playlist:history"))) {
                // For example, a PlayListMediasFragment with a null imageuri shows the delete row,
                // while one with "id:playlist:history" keeps it hidden.
                deleteRl.setVisibility(View.VISIBLE);
                deleteRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the final position argument captured by this anonymous class,
                        // unlike the favorites removal, which reads the field.
                        remove(position);
                    }
                });
            }

            RelativeLayout cancelRl = (RelativeLayout) view.findViewById(R.id.rl_cancel);
            cancelRl.setVisibility(View.GONE);
            cancelRl.setOnClickListener(new MenuClickListener(dialog));
            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT, so the sheet is as tall as its rows.
            dialog.heightParam(-2);
            dialog.inDuration(200);
            dialog.show();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering comes after, so no bus event reaches the destroyed fragment.
        O2PlayerApplication.getInstance().getRefWatcher().watch(this);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Runs on the main thread because it touches the dialog; events with a false flag are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseMessage(Events.BooleanObjectEvent booleanObjectEvent) {
        if (dialog != null && booleanObjectEvent.flag) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shared by every row of one sheet; it branches on the clicked view id, and the close calls
     * use the fragment's dialog field, not the stored one.
     */
    private class MenuClickListener implements View.OnClickListener {
        private Dialog dialog;

        public MenuClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {

            Device device = DeviceManager.getSelectedDevice();
            // Without a selected device a toast is shown and the sheet stays open.
            if (device == null) {
                Toast.makeText(getActivity(), R.string.bad_internet, Toast.LENGTH_SHORT).show();
            } else {
                float version = device.getProtocolVersion();
                // Menu actions need a device protocol version of at least 5.1
                if (5.1f > version) {
                    if (MediaPlayFragment.this.dialog != null && MediaPlayFragment.this.dialog.isShowing()) {
                        MediaPlayFragment.this.dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), R.string.verison_hint, Toast.LENGTH_LONG).show();
                } else {
                    switch (v.getId()) {
                        case R.id.rl_music_add:
                            if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
                                Toast.makeText(getActivity(), R.string.item_type_not_support, Toast.LENGTH_SHORT).show();
                            } else {
                                // Differs from the play row only in the last argument passed to
                                // playWithDialog.
                                playHelper.playWithDialog(currentMedia, activity, dialog, 0);
                                MediaPlayFragment.this.dialog.cancel();
                            }
                            break;
                        case R.id.rl_music_play:
                            playHelper.playWithDialog(currentMedia, activity, dialog, 1);
                            MediaPlayFragment.this.dialog.cancel();
                            break;
                        case R.id.rl_add_to_play_lists:
                            // With no current media the tap does nothing and the sheet stays open.
                            if (currentMedia == null) {
                                break;
                            } else if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
                                Toast.makeText(getActivity(), R.string.item_type_not_support, Toast.LENGTH_SHORT).show();
                            } else {
                                PlaylistDialogs.showAddToPlaylistDialog(getActivity(), currentMedia);
                                MediaPlayFragment.this.dialog.cancel();
                            }
                            break;
                        case R.id.rl_play_this_list:
                            if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
                                Toast.makeText(getActivity(), R.string.item_type_not_support, Toast.LENGTH_SHORT).show();
                            } else {
                                // A new controller, not playHelper, so the listener set below is
                                // tied only to this playback.
                                PlaybackController playbackController = new PlaybackController(MediaPlayFragment.this);
                                if (MediaPlayFragment.this instanceof ListViewMediaFragment) {
                                    // Plays the list described by mediaInfo instead of the single
                                    // item.
                                    currentMedia = mediaInfo.metadata;
                                } else {
                                    // Builds a playlist item whose id comes from getMediaId; this
                                    // overwrites currentMedia, so later menus see this playlist
                                    // item.
                                    currentMedia = new MediaMetadata();
                                    currentMedia.setProvider("o2");
                                    currentMedia.title = "play all songs";
                                    currentMedia.itemType = "playlist";
                                    currentMedia.meidaId = getMediaId();
                                }
                                playbackController.playWithDialog(currentMedia, activity, dialog, 1);
                                playbackController.setListener(new PlaybackController.PlaybackListener() {
                                });
                                MediaPlayFragment.this.dialog.cancel();
                            }
                            break;
                        case R.id.rl_add_in_favorites:
                            if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
                                Toast.makeText(getActivity(), R.string.item_type_not_support, Toast.LENGTH_SHORT).show();
                            } else {
                                // Toggle: an item already favorited outside a playlist fragment is
                                // removed; otherwise it is added. For example, a favorited item in
                                // PlayListMediasFragment takes the add path.
                                if (currentMedia.isFavorited && !((MediaPlayFragment.this instanceof PlayListMediasFragment))) {
                                    FavoriteHelper.removeFromCollection(position, currentMedia, new PlayListCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Toast.makeText(getActivity(), getString(R.string.remove_favorite) + getString(R.string.success), Toast.LENGTH_SHORT).show();
                                            // Posts the changed item so other subscribers can
                                            // update their copies.
                                            EventBus.getDefault().post(new Events.MediaMetadataEvent(currentMedia));
                                        }

                                        @Override
                                        public void onFailure() {
                                            Toast.makeText(getActivity(), getString(R.string.remove_favorite) + getString(R.string.failure), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } else {
                                    // The flag is cleared before FavoriteHelper.addToCollection is
                                    // called.
                                    currentMedia.isFavorited = false;
                                    FavoriteHelper.addToCollection(getActivity(), currentMedia);
                                }
                                // The sheet closes right after the request starts, before any
                                // result callback.
                                MediaPlayFragment.this.dialog.cancel();
                            }
                            break;
                        case R.id.rl_share:
                            ShareHelper.share(getActivity(), currentMedia);
                            MediaPlayFragment.this.dialog.cancel();
                            break;
                        case R.id.rl_cancel:
                            // The cancel row only closes the sheet.
                            MediaPlayFragment.this.dialog.cancel();
                            break;
                    }
                }

            }
        }

    }
}
