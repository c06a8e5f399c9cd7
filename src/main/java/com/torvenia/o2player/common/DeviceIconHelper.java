package com.torvenia.o2player.common;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;

/**
 * Shows what a device is playing from: the art of its current media and a toast naming the
 * music service it plays.
 */
public class DeviceIconHelper {

    /**
     * Tells the user which music service the device is playing from (its name when the device
     * lists the service, else the service id).
     */
    public static void showPlayModeToast(Device device) {
        // device must not be null here, unlike in loadServiceIcon.
        MediaMetadata media = device.getMedia();
        String serviceId = media == null ? null : media.getCurrentServiceID();
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }
        // Services are looked up by the lower-case id, so the id "ABC" finds the service under
        // "abc".
        MusicService service = device.getService(serviceId.toLowerCase());
        String name = service == null ? serviceId : service.getName();
        ToastUtils.show(O2PlayerApplication.getInstance().getString(R.string.device_play_mode, name));
    }

    /**
     * Loads the album art of the device's current media into the view and hands the bitmap to
     * callback.handleInput; without art, or when loading fails, the view shows the default cover
     * and callback.handleResult gets the error (null when there is no art).
     */
    public static void loadServiceIcon(Device device, final ImageView imageView,
                                       final Callback<Bitmap, Exception> callback) {
        MediaMetadata media = device == null ? null : device.getMedia();
        if (media == null || TextUtils.isEmpty(media.albumArtURI)) {
            imageView.setImageResource(R.drawable.music_panel_default);
            // handleResult(null) means the media has no art, not that loading failed.
            callback.handleResult(null);
            return;
        }
        ImageLoaderManager.getInstance().getImageLoader().get(media.albumArtURI, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley first calls back with isImmediate true and a null bitmap when the image
                // is not cached, then again with the bitmap. Only a non-null bitmap is shown, so
                // the view keeps its old image until the real one arrives.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    callback.handleInput(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                imageView.setImageResource(R.drawable.music_panel_default);
                callback.handleResult(error);
            }
        });
    }
}
