/*
 * Starts playback on the device chosen in DeviceManager. It classifies each MediaMetadata by
 * PlayType and runs the worker calls inside a TaskHelper named task. Queueable types, meaning
 * everything except RADIO and STREAM, are played directly unless LastUpdateManager reports queue
 * play, and playOnDevice then also enqueues them with playMediaRange. PlayQueueCallback reports
 * the queue result and hides the loading indicator on failure. addAndPlay chains addToPlayQueue
 * and seekAndPlayQueue, passing either a response or an exception to the caller's callback. The
 * static replaceQueue flag is shared by every instance and is written by playWithDialog.
 */
package com.torvenia.o2player.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.model.PlayType;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>音乐播放的控制器。管理音乐的播放的逻辑操作。通过这个控制器可以进行音乐播放的开始，音乐播放队列的建立等。</p>
 *
 */
public class PlaybackController {
    private PlaybackListener listener;
    /**
     * Supplies the provider id for metadata that arrives without one in playWithDialog.
     */
    private ServiceIdentity providerSource;

    public PlaybackController(final ServiceIdentity providerSource) {
        this.providerSource = providerSource;
    }


    /**
     * Builds "o2" playlist metadata whose id is media. index becomes the start code sent with the
     * queue request.
     */
    public void playMedia(final Activity activity, final String media, final int index) {
        MediaMetadata metadata = new MediaMetadata();
        metadata.setProvider("o2");
        metadata.itemType = "playlist";
        metadata.meidaId = media;
        playOnDevice(metadata, activity, index);
    }

    /**
     * Same as playMedia, with the fixed collection reference as the playlist id.
     */
    public void playCollection(final Activity activity, final int index){

        MediaMetadata metadata = new MediaMetadata();
        metadata.setProvider("o2");
        metadata.itemType = "playlist";
        metadata.meidaId = "ref:collection:2";
        playOnDevice(metadata, activity, index);
    }

    public void playMetadata(MediaMetadata metadata, Activity activity, int index) {
        playOnDevice(metadata, activity, index);
    }

    /**
     * The activity must be a FragmentChangeActivity, because it is cast to reach pagerAdapter; any
     * other Activity throws ClassCastException. When metadata or activity is null, nothing is
     * sent.
     */
    private void playOnDevice(final MediaMetadata metadata, final Activity activity,
                              final int startCode) {
        Assertions.assertNotNull(metadata);
        Assertions.assertNotNull(activity);
        if (metadata == null || activity == null) {
            return;
        }

        final Device device = DeviceManager.getSelectedDevice();
        // With no selected device, a toast is shown and the method returns before the loading
        // indicator appears.
        if (device == null) {
            Toast.makeText(O2PlayerApplication.getInstance(), com.torvenia.o2player.R.string.no_device_exits, Toast.LENGTH_SHORT).show();
            return;
        }
        ((FragmentChangeActivity) activity).pagerAdapter.showLoading();
        TaskHelper.submitTask(new TaskHelper.NamedTask("PLAY_MEDIA") {
            @Override
            public void execute() {
                PlayType playType = MusicModelUtils.playTypeOf(metadata);
                if (isQueueableType(playType)) {//是否能进入playQueue
                    // When queue play is not in use, the item is played directly first. It is then
                    // still enqueued on the next line, so both requests go out.
                    if(!LastUpdateManager.getInstance().isUsingQueuePlay()){//如果不是playQueue播放，先直接播放
                        device.getWorker().playVoice(activity, metadata, playType, null);
                    }
                    // Every queueable item reaches playMediaRange. The caller's startCode is
                    // passed through, and 1 is used both for the callback's start code and for the
                    // argument before it.
                    device.getWorker().playMediaRange(metadata, playType, new PlayQueueCallback(activity, 1), 1,startCode);
                } else {
                    // RADIO and STREAM items skip the queue and are only played directly, with no
                    // callback.
                    device.getWorker().playVoice(activity, metadata, playType, null);
                }

            }
        });
    }

    public void setListener(final PlaybackListener listener) {
        this.listener = listener;
    }


    /**
     * replace == 1 sets replaceQueue to true and shows the loading indicator. Any other value, for
     * example 0, sets replaceQueue to false and shows nothing.
     */
    public void playWithDialog(final MediaMetadata metadata, final Activity activity,
                               final Dialog dialog, final int replace) {
        Assertions.assertNotNull(metadata);
        Assertions.assertNotNull(activity);
        if (metadata == null || activity == null) {
            return;
        }
        // replaceQueue is written before the device check, so it changes even when no device is
        // selected and nothing is played.
        replaceQueue = (replace == 1);
        final Device device = DeviceManager.getSelectedDevice();
        if (device == null) {
            Toast.makeText(O2PlayerApplication.getInstance(), com.torvenia.o2player.R.string.no_device_exits, Toast.LENGTH_SHORT).show();
            return;
        }
        if (replace == 1)
            ((FragmentChangeActivity) activity).pagerAdapter.showLoading();//开始进行加载首页的菊花
        // Provider and itemType are filled or checked only when the provider is missing. Metadata
        // that already has a provider is used as is.
        if (metadata.getProvider() == null) {
            final String provider = providerSource.getServiceId();
            Assertions.assertNotBlank(provider);
            metadata.setProvider(provider);
            Assertions.assertNotBlank(metadata.itemType);
        }
        TaskHelper.submitTask(new TaskHelper.NamedTask("PLAY_MEDIA") {
            @Override
            public void execute() {
                PlayType playType = MusicModelUtils.playTypeOf(metadata);
                // Unlike playOnDevice, no queue request is sent here. A queueable item is played
                // only when queue play is off, and the dialog is passed only for RADIO and STREAM.
                if (isQueueableType(playType)) {//是否用playQueue进行播放
                    if(!LastUpdateManager.getInstance().isUsingQueuePlay()){//并不是通过playQueue进行list添加，先直接播放
                        device.getWorker().playVoice(activity, metadata, playType, null);
                    }
                } else {
                    device.getWorker().playVoice(activity, metadata, playType, dialog);
                }

            }
        });
    }


    /**
     * Static, so the value written by one controller's playWithDialog is seen by every instance.
     * It starts out true.
     */
    public static boolean replaceQueue = true;


    public interface PlaybackListener {

    }

    /**
     * Reads the inherited code field after super.onResponse(response) has handled the reply.
     */
    protected class PlayQueueCallback extends O2BaseCallBack {
        private Activity activity;
        private int startCode = -9;

        public PlayQueueCallback(final Activity activity, int startCode) {
            this.activity = activity;
            this.startCode = startCode;
        }

        @Override
        public void onResponse(final JSONObject response) throws JSONException {
            super.onResponse(response);
            // A code of 0 means success and the loading indicator stays up. Any failure
            // hides it, and -405 shows the account-timeout message.
            if (code == 0) {
                Logger.debug("PlayMusicWorker$PostQueueMusic", "PlayMusicInListCallBack  ok");
                //播放队列成功
                final JSONObject data = response.getJSONObject("data");
                Assertions.assertNotNull(data);
                final String firstTrackNumberEnqueued = data
                        .getString("firstTrackNumberEnqueued");//playQueue队列第一首歌的下标
                Assertions.assertNotBlank(firstTrackNumberEnqueued);
            } else {
                if (code == -405) {
                    Toast.makeText(activity, R.string.account_timeout, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity,R.string.request_failed, Toast.LENGTH_SHORT).show();
                }

                ((FragmentChangeActivity) activity).pagerAdapter.hideLoading();
            }
        }

        @Override
        public void onException(final Exception e) {
            Logger.debug("PlayMusicWorker$PostQueueMusic", "PlayMusicInListCallBack fail");
            Logger.error("PlayVoiceCallBake", "播放失败：" + e.toString());
            Toast.makeText(activity,R.string.request_failed, Toast.LENGTH_SHORT).show();
            ((FragmentChangeActivity) activity).pagerAdapter.hideLoading();
            super.onException(e);
        }
    }


    /**
     * Two-step play: the track is enqueued, then playback seeks to the first enqueued track
     * number. callback.handleInput is reached only from a successful seek. Either step's error
     * reaches callback.handleResult. If the enqueue reply lacks data or firstTrackNumberEnqueued,
     * the JSONException is printed and the caller's callback is not called at all.
     */
    public void addAndPlay(final Device device, final MediaMetadata track, final SimpleCallback<JSONObject,Exception> callback){
        addToPlayQueue(device, track, new SimpleCallback<JSONObject,Exception>() {
            @Override
            public void handleResult(final Exception result) {
                super.handleResult(result);
                callback.handleResult(result);
            }

            @Override
            public void handleInput(final JSONObject object) {
                super.handleInput(object);
                try {
                    final JSONObject data = object.getJSONObject("data");
                    Assertions.assertNotNull(data);
                    String firstTrackNumberEnqueued = data
                            .getString("firstTrackNumberEnqueued");
                    seekAndPlayQueue(device, firstTrackNumberEnqueued, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends firstNumber through setRenderValue. Code 0 passes the response to handleInput, and any
     * other code becomes an exception passed to handleResult.
     */
    public void seekAndPlayQueue(final Device device,final String firstNumber, final SimpleCallback<JSONObject,Exception> callback){
        device.getWorker().setRenderValue(new O2BaseCallBack(){
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                super.onResponse(response);
                if (0==code) {
                    callback.handleInput(response);
                } else {
                    callback.handleResult(new Exception("playQueueSeekAndPlay: return code must be 0"));
                }
            }

            @Override
            public void onException(final Exception e) {
                super.onException(e);
                callback.handleResult(e);
            }
        },firstNumber);
    }

    /**
     * Enqueues the track with playMediaAt, using the PlayType derived from the metadata and a
     * fixed 0 as the last argument. A non-zero reply code is turned into an exception for
     * handleResult.
     */
    public void addToPlayQueue(final Device device, final MediaMetadata track, final Callback<JSONObject,Exception> callback){
        PlayType playType = MusicModelUtils.playTypeOf(track);
        device.getWorker().playMediaAt(track, new O2BaseCallBack() {
            @Override
            public void onResponse(final JSONObject response) throws JSONException {
                super.onResponse(response);
                if (0 == code) {//0:suc
                    callback.handleInput(response);
                } else {
                    callback.handleResult(new Exception("addMusicToPlayQueue:return code must be 0"));
                }
            }

            @Override
            public void onException(final Exception e) {
                super.onException(e);
                callback.handleResult(e);
            }
        }, playType,0);

    }


    public static boolean isQueueable(MediaMetadata metadata) {
        return isQueueableType(MusicModelUtils.playTypeOf(metadata));
    }

    /**
     * Everything except RADIO and STREAM counts as queueable, a null PlayType included: null
     * returns true.
     */
    public static boolean isQueueableType(PlayType playType) {
        return !(playType == PlayType.RADIO || playType == PlayType.STREAM);
    }


}
