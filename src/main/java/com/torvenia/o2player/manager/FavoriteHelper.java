/*
 * Favorite and collection actions for a media item, each reporting through toasts and callbacks.
 * setFavorite asks the selected device's worker to mark or unmark the item and updates the local
 * flag only when the device answers code 0. removeFromCollection and addToCollection instead go
 * through PlayListApi against one fixed collection target and flip the metadata's isFavorited
 * field on success, with addToCollection also posting a MediaMetadataEvent. Results arrive
 * asynchronously, and the metadata object passed in is changed in place.
 */
package com.torvenia.o2player.manager;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListCallback;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteHelper {
    public interface FavoriteCallback {
        void onSuccess();
        void onFailure();
    }
    public static void setFavorite(final Context context, final MediaMetadata metadata,
                                   final boolean favorite, final FavoriteCallback callback) {
        // Streamed items from the qingting provider or service are refused before any request,
        // with a toast and onFailure; metadata != null is tested first so this check cannot throw,
        // and a null metadata falls to the next branch.
        if(metadata != null && ( "qingting".equalsIgnoreCase(metadata.getProvider()) || "qingting".equalsIgnoreCase(metadata.serviceID))
                && "stream".equalsIgnoreCase(metadata.itemType)){
            Toast.makeText(context, R.string.item_not_support, Toast.LENGTH_SHORT).show();
            callback.onFailure();
        }
        else if (metadata == null) {
            callback.onFailure();
        } else {
            // This path requires a selected device: getWorker is called with no null check.
            Device device = DeviceManager.getSelectedDevice();
            Assertions.assertNotNull(device);
            device.getWorker().setMediaMetadata(new ResultCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    // Code 0 means success; the local flag is set to the requested value only
                    // then, so a failure leaves the item's state as it was.
                    if (response.has("code") && response.getInt("code") == 0) {
                        metadata.setIsFavorited(favorite);
                        callback.onSuccess();
                    } else {
                        // -100 gets its own unsupported message whichever direction was asked; any
                        // other non-zero code, or a missing code, gets the favorite or unfavorite
                        // failure message.
                        if (response.has("code") && response.getInt("code") == -100) {
                            Toast.makeText(context, R.string.unsupport_favorite,
                                    Toast.LENGTH_SHORT).show();
                        } else if (favorite) {
                            Toast.makeText(context, R.string.favorite_fail,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.unfavorite_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Exception exception) {
                    // Transport errors show the direction-specific failure toast and call
                    // onFailure; the exception message is only logged at debug level.
                    Logger.debug("FavoriteWorker", exception.getMessage());
                    if (favorite) {
                        Toast.makeText(context, R.string.favorite_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.unfavorite_fail, Toast.LENGTH_SHORT).show();
                    }
                    callback.onFailure();
                }
            }, metadata, favorite);
        }
    }

    /**
     * num and the media ID form the single removal entity; metadata must be non-null since its ID
     * is read before the request, while callback may be null and is then skipped.
     */
    public static void removeFromCollection(int num, final MediaMetadata metadata,
                                            final PlayListCallback callback) {
        List<RemoveMediaBean.Entity> entities = new ArrayList<>();
        entities.add(new RemoveMediaBean.Entity(num, metadata.meidaId));
        String targetId = "ref:collection:2";
        PlayListApi.removeMedia(targetId, entities, new ResultCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // On success onSuccess receives null as its result, and isFavorited is cleared
                // directly rather than through setIsFavorited.
                if ((response.has("code") && response.get("code").equals(0))) {
                    metadata.isFavorited = false;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onException(Exception exception) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public static void addToCollection(final FragmentActivity context,
                                       final MediaMetadata metadata) {
        ArrayList<MediaMetadata> list = new ArrayList<>();
        list.add(metadata);
        // Items already flagged as favorited are ignored without any request or toast.
        if (!metadata.isFavorited) {
            String targetId = "ref:collection:2";
            PlayListApi.addMedia(targetId, list, new ResultCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    if (response.has("code") && response.getInt("code") == 0) {
                        metadata.isFavorited = true;
                        // Subscribers receive the same metadata object, already marked as
                        // favorited, before the success toast shows.
                        EventBus.getDefault().post(new Events.MediaMetadataEvent(metadata));
                        Toast.makeText(context, R.string.add_music_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.add_music_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onException(Exception exception) {
                    Toast.makeText(context, R.string.add_music_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
