/*
 * Shows the selected device's track title, artist, service icon, play button and progress bar as a
 * panel, and turns taps into opening the full panel, opening the play queue, or a play or pause
 * request. The view observes the selected Device and redraws when it reports "media", "progress"
 * or "status". A local SelectDevice broadcast switches which device is watched. bindActivity must
 * run first. Attach and detach register and unregister the receiver and observer, and a one-second
 * Handler tick advances the bar while playing. During a play or pause request a spinner replaces
 * the button until the worker's callback answers.
 */
package com.torvenia.o2player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.activity.PlayQueueActivity;
import com.torvenia.o2player.base.BaseSlidingActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.DeviceIconHelper;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.Device.PlayerStatus;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPanelView extends RelativeLayout implements OnClickListener, Observer {

    private BaseSlidingActivity activity;
    private RelativeLayout controlPanel;
    private ImageView albumImage;
    private O2FontTextView titleText;
    private O2FontTextView artistText;
    private HdImageButton playButton;
    private ImageView playQueueButton;

    /**
     * The device being observed, changed only through setObservingDevice and read by the click,
     * touch, progress and update paths; it is null before binding, after detach, or when nothing
     * is selected.
     */
    private Device device;
    private View loadingView;
    private final int mode = 1;
    private ProgressBar progressBar;
    private BroadcastReceiver localReceiver;
    private String logTag = "MusicPannel";

    public MusicPanelView(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void onClick(View v) {
        // isControllable is true only for a non-null device with no media or an empty service
        // id. In every other case, including a null device, the click ends here with a toast.
        if (!isControllable(device)) {
            if (device == null) {
                ToastUtils.show(R.string.disconnect_note);
            } else {
                DeviceIconHelper.showPlayModeToast(device);
            }
            return;
        }
        // Reaching here means isControllable passed, so device is non-null in the cases below.
        switch (v.getId()) {
            case R.id.ll_music_pannel:
                MusicPanelActivity.launch(activity);
                break;
            case R.id.iv_show_play_queue:
                openPlayQueue(activity);
                break;
            case R.id.btn_play:
                O2ChannelWorker worker = device.getWorker();
                // The button's own status, not the device's, picks the action, so a click while a
                // request is pending sees Transitioning and only keeps the spinner up.
                PlayerStatus status = playButton.getStatus();
                if (status == PlayerStatus.Stop || status == PlayerStatus.Pause) {
                    startPlayback(worker, status);
                } else if (status == PlayerStatus.Playing) {
                    pausePlayback(worker, status);
                } else if (status == PlayerStatus.Transitioning) {
                    playButton.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(VISIBLE);
                }
                break;
        }
    }

    /**
     * A null device is not controllable (false). Only missing media or an empty current service id,
     * that is no other source playing on the device, makes this true.
     */
    private boolean isControllable(Device device) {
        boolean controllable = false;
        if ((device != null)) {
            if ((device.getMedia() == null)) {
                controllable = true;
            } else if (TextUtils.isEmpty(device.getMedia().getCurrentServiceID())) {
                controllable = true;
            }
        }
        return controllable;
    }

    /**
     * Inflates music_pannel into this layout and sends clicks from the panel, queue icon and play
     * button to onClick; the play button starts invisible until setStatus shows it.
     */
    private void initViews(Context context) {
        View itemLayout = View.inflate(context, R.layout.music_pannel, this);
        controlPanel = (RelativeLayout) itemLayout.findViewById(R.id.ll_music_pannel);
        controlPanel.setOnClickListener(this);
        playQueueButton = (ImageView) itemLayout.findViewById(R.id.iv_show_play_queue);
        playQueueButton.setOnClickListener(this);

        // findViewById on this works because inflate attached the layout to this view.
        albumImage = (ImageView) findViewById(R.id.imgview_music);
        albumImage.setImageResource(R.drawable.radio_default);
        titleText = (O2FontTextView) findViewById(R.id.txtview_music);
        artistText = (O2FontTextView) findViewById(R.id.txtview_album);
        playButton = (HdImageButton) findViewById(R.id.btn_play);
        loadingView = findViewById(R.id.pb);

        progressBar = (ProgressBar) findViewById(R.id.horizontal_pb);
        playButton.setIsExtroImage(false);
        playButton.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(this);

        // Disable the sliding menu while the panel is being touched
        itemLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isControllable(device)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            activity.getSlidingMenu().setSlidingEnabled(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            activity.getSlidingMenu().setSlidingEnabled(true);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so normal touch handling carries on
                // after the sliding menu is toggled.
                return false;
            }
        });
    }

    /**
     * Clears the text and the bar and shows the default artwork; the play button and any running
     * progress tick are left as they are.
     */
    public void resetViews() {
        albumImage.setImageResource(R.drawable.music_panel_default);
        titleText.setText(null);
        artistText.setText(null);
        progressBar.setProgress(0);
    }

    /**
     * Swaps the button for the spinner at once. A reply with code 0 sets Pause; any other code, or
     * an exception, shows a failure toast and restores the status seen at click time. For example,
     * Playing is clicked, a reply with code 3 arrives, and the button goes back to Playing. In
     * every callback path the button reappears.
     */
    private void pausePlayback(O2ChannelWorker worker, final PlayerStatus status) {
        this.playButton.setStatus(PlayerStatus.Transitioning);
        playButton.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(VISIBLE);

        worker.pause(new ResultCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                int code = response.getInt("code");
                if (code == 0) {
                    playButton.setStatus(PlayerStatus.Pause);
                } else {
                    Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                    playButton.setStatus(status);
                }
                playButton.setVisibility(VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onException(Exception e) {
                Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                playButton.setStatus(status);
                playButton.setVisibility(VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Plays through the worker only when the device has media with at least one of id, title or
     * artist; the callbacks follow the same restore rules as pausePlayback.
     */
    private void startPlayback(O2ChannelWorker worker, final PlayerStatus status) {
        playButton.setStatus(PlayerStatus.Transitioning);
        playButton.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(VISIBLE);

        MediaMetadata curMedia = device.getMedia();
        if (curMedia != null && (curMedia.meidaId != null || curMedia.title != null || curMedia.artist != null)) {
            worker.play(new ResultCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    int code = response.getInt("code");
                    if (code == 0) {
                        playButton.setStatus(PlayerStatus.Playing);
                    } else {
                        Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                        playButton.setStatus(status);
                    }
                    playButton.setVisibility(VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onException(Exception e) {
                    Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                    playButton.setStatus(status);
                    playButton.setVisibility(VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // Nothing here restores the button, so it stays Transitioning with the spinner showing
            // until a later setStatus call redraws it; the intent goes through the application
            // context's sendBroadcast, not LocalBroadcastManager.
            Intent intent = new Intent("play_default_radio");
            O2PlayerApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Must run before clicks or touches: activity is used without a null check. The receiver
     * registered here, and the device observed, stay while the view is attached to a window.
     */
    public void bindActivity(BaseSlidingActivity activity) {
        this.activity = activity;
        this.setupLocalBroasCastReceiver(activity);
        this.setObservingDevice(DeviceManager.getSelectedDevice());
        this.refresh(device);
    }

    /**
     * Reads the selected device itself, so any Context will do; the queue opens only when
     * checkFirmwareUpgrade with 5.1f returns true, and a null device does nothing.
     */
    public static void openPlayQueue(Context context) {
        Device device = DeviceManager.getSelectedDevice();
        if (device != null && device.checkFirmwareUpgrade(context, 5.1f)) {
            PlayQueueActivity.launch(context);
        }
    }

    /**
     * Redraws the text, button and icon, then restarts the progress tick from the device. A null
     * device shows the no-music title and a Pause status, and stops the tick.
     */
    public void refresh(Device device) {
        this.updateContent(device);
        this.setProgress(device);
    }

    private void updateContent(Device device) {
        this.setName(device);
        this.setStatus(device);
        // The callback passes the loaded bitmap on to SimpleCallback's own handleInput.
        DeviceIconHelper.loadServiceIcon(device, albumImage, new SimpleCallback() {

            @Override
            public void handleInput(Object object) {
                handleBitmap((Bitmap) object);
            }

            public void handleBitmap(Bitmap bitmap) {
                super.handleInput(bitmap);
                Bitmap.createScaledBitmap(bitmap, 150, 10, false);
            }

        });
    }

    /**
     * Transitioning hides the button with GONE and shows the spinner; any other status does the
     * reverse. With no device, only the button status changes and visibility stays as it was.
     */
    private void setStatus(Device device) {
        if (device != null) {
            playButton.setStatus(device.getStatus());
            boolean isPlayBtnBeVisible = !PlayerStatus.Transitioning.equals(
                    device.getStatus());
            playButton.setVisibility(isPlayBtnBeVisible ? View.VISIBLE : View.GONE);
            loadingView.setVisibility(isPlayBtnBeVisible ? View.GONE : View.VISIBLE);
        } else {
            playButton.setStatus(PlayerStatus.Pause);
        }
    }

    /**
     * A missing title falls back to no_music_playing and a missing artist to unknown; with no
     * device or media the artist line keeps whatever text it had before.
     */
    private void setName(Device device) {
        if (device == null || device.getMedia() == null) {
            titleText.setText(R.string.no_music_playing);
        } else {
            String title = device.getMedia().title == null ? O2PlayerApplication.getInstance().getString(R.string.no_music_playing) : device.getMedia().title;
            titleText.setText(title);
            String artist = device.getMedia().artist == null ? O2PlayerApplication.getInstance().getString(R.string.unknown) : device.getMedia().artist;
            artistText.setText(artist);
        }
    }

    /**
     * Any pending tick is removed first, so at most one tick chain runs. For example, duration
     * 240, progress 30 and Playing give max 240 and the bar at 30, and one second later the tick
     * moves it to 31. A duration of 0 or less zeroes the bar with no tick, and a null device or
     * media leaves the bar untouched.
     */
    private void setProgress(Device device) {
        // This value must match the literal 1 used in progressHandler and pause(), or removal
        // would miss the ticks.
        int PROGRESS_MESSAGE = 1;
        if (this.progressHandler.hasMessages(PROGRESS_MESSAGE)) {
            this.progressHandler.removeMessages(PROGRESS_MESSAGE);
        }
        if (device == null)
            return;
        MediaMetadata media = device.getMedia();
        if (media == null)
            return;
        if (media.duration <= 0) {
            progressBar.setProgress(0);
        } else {
            progressBar.setMax((int) device.getMedia().duration);
            progressBar.setProgress(device.getProgress());
            if ((PlayerStatus.Playing).equals(device.getStatus()))
                this.progressHandler.sendEmptyMessageDelayed(PROGRESS_MESSAGE, 1000);
        }
    }

    // Advances the progress bar by one every second while playing
    private Handler progressHandler = new Handler() {
        // Each tick adds one to the bar, writes it back with setProgressSilently and schedules the
        // next. The chain ends only when removeMessages(1) runs in setProgress or pause, and
        // ProgressBar clamps the shown value at its max.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressBar.setProgress(progressBar.getProgress() + 1);
                if (device != null) {
                    device.setProgressSilently(progressBar.getProgress());
                }
                progressHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }

        ;
    };

    @Override
    public void update(Observable observable, final Object data) {
        // A non-Device observable would throw ClassCastException here.
        final Device device = (Device) observable;
        if (data instanceof String) {
            final String key = (String) data;
            TaskHelper.execute(new TaskHelper.EmptyTask() {

                @Override
                public void onError(Exception e) {
                    if (key.equals("media")) {
                        Logger.verbose(logTag, "update media");

                        Logger.debug(logTag, "playcontrol:update media");
                        refresh(MusicPanelView.this.device);
                        Device current = MusicPanelView.this.device;
                        Logger.debug(logTag,
                                "NOTIFY on update: " + (current == null ? null : current.getDeviceId()));
                    } else if (key.equals("progress")) {
                        Logger.verbose(logTag, "update progress of MP");
                        setProgress(MusicPanelView.this.device);
                    } else if (key.equals("status")) {
                        Logger.verbose(logTag, "update status of MP");
                        updateContent(MusicPanelView.this.device);
                    } else if (key.equals("volume")) {
                        // do nothing

                    }
                }
            });
        } else if (data instanceof JSONObject) {
            JSONObject msgObject = (JSONObject) data;

            try {
                // A JSONObject without an int status_code throws JSONException, which is only
                // printed.
                int status_code = msgObject.getInt("status_code");
                // A status_code of 401 forces the notifying device to Pause and redraws the
                // button, then shows account_timeout through TaskHelper.
                if (status_code == 401) {
                    device.setStatus(PlayerStatus.Pause);
                    setStatus(device);
                    TaskHelper.execute(new TaskHelper.EmptyTask() {

                        @Override
                        public void onError(Exception e) {
                            ToastUtils.show(O2PlayerApplication.getInstance()
                                    .getString(R.string.account_timeout));
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Moves this observer from the old device to the new one, so at most one device notifies this
     * view, and null just detaches. Passing the same device again removes and re-adds the
     * observer, and it is synchronized on this view.
     */
    private synchronized void setObservingDevice(Device newDevice) {
        if ((device == null) && (newDevice == null)) {
            return;
        }
        if ((device != null) && (newDevice != null)) {
            Assertions.assertNotNull(device);
            Assertions.assertNotNull(newDevice);
            device.deleteObserver(this);
            device = newDevice;
            device.addObserver(this);
        } else if (device == null) {
            device = newDevice;
            device.addObserver(this);
        } else {
            Assertions.assertNull(newDevice);
            device.deleteObserver(this);
            device = newDevice;
        }
    }

    /**
     * Unregisters any receiver made earlier before creating a new one, so repeated binds leave one
     * registration.
     */
    private void setupLocalBroasCastReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        // A "com.torvenia.o2player.SelectDevice" broadcast switches the watched device to the current
        // selection and redraws the panel.
        intentFilter.addAction("com.torvenia.o2player.SelectDevice");
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        }
        localReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                setObservingDevice(DeviceManager.getSelectedDevice());
                refresh(device);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, intentFilter);

    }

    /**
     * localReceiver is null only before the first bind or after a detach, and a non-null activity
     * means bindActivity already ran, so this re-registers only on a re-attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (activity != null && localReceiver == null) {
            setupLocalBroasCastReceiver(activity);
            setObservingDevice(DeviceManager.getSelectedDevice());
            refresh(device);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering and dropping the observer here keeps a detached view from receiving
        // broadcasts or device updates.
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);
            localReceiver = null;
        }
        setObservingDevice(null);
    }

    /**
     * Watches the currently selected device again and redraws the panel from it.
     */
    public void resume() {
        setObservingDevice(DeviceManager.getSelectedDevice());
        refresh(device);
    }

    /**
     * Stops the one-second progress tick while the panel is not in use.
     */
    public void pause() {
        progressHandler.removeMessages(1);
    }

    /**
     * Unlike setStatus, which uses GONE, these toggles use INVISIBLE, so the button keeps its
     * layout space.
     */
    public void showLoading() {
        playButton.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        playButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }
}
