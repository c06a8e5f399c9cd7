/*
 * Shows a now-playing panel for the device DeviceManager reports as selected, and sends that
 * device playback, seek, volume, favorite and play-mode commands. onResume registers a local
 * SelectDevice receiver, binds the selected Device with this activity as its Observer, and draws
 * its media through showDevice. Later changes arrive in update() as a string key or a JSON status
 * object, and a selection broadcast rebinds through the receiver. A daemon Timer posts a tick to
 * progressHandler every second, which redraws the seek bar and elapsed time unless the waiting
 * flag holds it back. finish() and onDestroy() stop that timer.
 */
package com.torvenia.o2player.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.DeviceIconHelper;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.FavoriteHelper;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.Device.PlayerStatus;
import com.torvenia.o2player.model.LabeledCount;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.widget.HdImageButton;
import com.torvenia.o2player.widget.MusicPanelView;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlayModeController;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.torvenia.o2player.widget.ShareHelper;
import com.torvenia.o2player.woker.channel.CommandCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;
import com.valdanor.common.file.StringUtil;
import com.valdanor.common.file.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the bound Device. The device field is only changed through bindDevice, so the
 * observer registration always follows it.
 */
public class MusicPanelActivity extends DeviceAwareActivity implements Observer {

    private final String tag = MusicPanelActivity.class.getSimpleName();

    private SeekBar timeSeekBar, voiceSeekBar;
    private ImageView voiceIcon, albumArtView, favoriteIcon, addToListIcon, timingStopIcon, playModeIcon, volumeIcon;
    private HdImageButton playButton;
    private O2FontTextView titleText, musicFromText, authorText, startTimeText, endTimeText;

    /**
     * Scheduled once on timer; stopProgressTimer clears both together.
     */
    private TimerTask timerTask;
    private Timer timer;
    private GestureDetector gestureDetector;
    private PlayModeController playbackController;
    private Device device;
    /**
     * Set true when the timer starts and false in finish() and onDestroy(); the timer task only
     * acts while it is true.
     */
    private boolean running = false;

    private BroadcastReceiver deviceReceiver;
    private MediaMetadata metadata;
    private Context context;
    /**
     * volatile because the UI thread writes it and the timer thread's loop reads it. While true,
     * progress ticks are held back: togglePlayback sets it after sending a command, and
     * updateDeviceState sets it from whether the play button shows Playing.
     */
    private volatile boolean waiting;
    private View progressView;
    private Bitmap coverBitmap;
    private View rootView;
    /**
     * Master volume to return to. It is taken when a drag on the volume bar starts or when the
     * mute icon mutes, and it is used by the unmute click and by VolumeCallback after a failed
     * change.
     */
    private int savedVolume;
    /**
     * albumBitmap is the 550-pixel square cover and thumbBitmap the 100-pixel copy used for the
     * blurred background; onDestroy recycles both.
     */
    private Bitmap albumBitmap;
    private Bitmap thumbBitmap;

    private LinearLayout iconLayout;

    /**
     * Runs on the thread that created the activity, so the timer's ticks touch views only here. A
     * what of 1 is the tick sent by sendProgressMessage; other values are ignored.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (device != null) {
                switch (msg.what) {
                    case 1:
                        if (device != null && metadata != null) {
                            updateProgress(device);
                            // Elapsed time is clamped to the track length: a progress of 190
                            // against a duration of 180 shows the formatted 180.
                            if (device.getProgress() > metadata.duration) {
                                startTimeText.setText(TimeUtil.formatDuration(metadata.duration));
                            } else {
                                startTimeText.setText(TimeUtil.formatDuration(device.getProgress()));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Volume bar listener. Only the end of a drag sends a command, so intermediate positions are
     * never sent to the device.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The mute icon is selected exactly when the bar ends at zero.
            voiceIcon.setSelected(seekBar.getProgress() == 0);
            setVolume(MusicModelUtils.masterVolumeList(seekBar.getProgress()));

            // The local Master level is recorded as soon as the command is sent, not after it
            // succeeds; VolumeCallback only moves the bar back on a nonzero code.
            if (device != null) {
                List<LabeledCount> list = new ArrayList<LabeledCount>();
                list.add(new LabeledCount("Master", voiceSeekBar.getProgress()));
                device.setVolumesWithoutNotify(list);
            }
        }

        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from
         * those that occurred programmatically.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        /**
         * Notification that the user has started a touch gesture. Clients may want to use
         * this to disable
         * advancing the seekbar.
         */

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Taken before the drag changes anything, so VolumeCallback can put the bar back here:
            // a drag from 30 to 10 that gets a nonzero code returns the bar to 30.
            savedVolume = seekBar.getProgress();
        }
    };

    /**
     * One handler for the buttons wired in initViews, told apart by view id. Ids without a case,
     * such as iv_volume, fall to default and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.imgview_close:
                    finish();
                    break;
                case R.id.iv_collect:
                    // The icon flips before the request is sent. The tag records which media id
                    // this click was for, and the failure callback flips it back only if metadata
                    // still has that id, so a failure arriving after the track changed leaves the
                    // new track's icon alone.
                    favoriteIcon.setTag(metadata.getMeidaId());
                    favoriteIcon.setSelected(!favoriteIcon.isSelected());
                    FavoriteHelper.setFavorite(MusicPanelActivity.this, metadata, favoriteIcon.isSelected(), new FavoriteHelper.FavoriteCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            if (favoriteIcon.getTag().equals(metadata.getMeidaId())) {
                                favoriteIcon.setSelected(!favoriteIcon.isSelected());
                            }
                        }
                    });
                    break;
                case R.id.iv_addaddtolist:
                    PlaylistDialogs.showAddToPlaylistDialog(MusicPanelActivity.this, metadata);
                    break;
                case R.id.iv_timing_stop:
                    Intent timingIntent = new Intent(MusicPanelActivity.this, OtherSettingActivity.class);
                    timingIntent.putExtra("TimingBundle", new Bundle());
                    timingIntent.putExtra("FragmentType", 1);
                    startActivity(timingIntent);
                    break;
                case R.id.iv_up_music:
                    playNext();
                    break;
                case R.id.iv_stop_begin:
                    // The button's own status picks the command, not the device's, so a button
                    // showing Transitioning ignores the tap (see togglePlayback).
                    togglePlayback(playButton.getStatus());
                    break;
                case R.id.iv_down_music:
                    startSearchDevice();
                    break;
                case R.id.iv_show_playlist:
                    MusicPanelView.openPlayQueue(MusicPanelActivity.this);
                    break;
                case R.id.iv_play_mode:
                    // The icon is advanced right away, before the device answers.
                    // ToastCallback.onPlayModeError can later set it to the mode the device
                    // actually reports.
                    playbackController.cyclePlayModeIcon(device.playMode, playModeIcon);
                    playbackController.togglePlayMode(new ToastCallback());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used here only to decide the icon row in initViews; the device field is bound later, in
        // onResume.
        Device device = DeviceManager.getSelectedDevice();
        setContentView(R.layout.activity_music_panel);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        context = MusicPanelActivity.this;
        playbackController = new PlayModeController(this);
        initViews(device);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and removed in onPause, so selection
        // broadcasts are handled only while the panel is in front.
        registerReceiver(context);
        // Binding must come before showDevice, which reads the field; a null selection makes
        // showDevice show the disconnect toast and finish.
        bindDevice(DeviceManager.getSelectedDevice());
        showDevice(device);
        // The metadata passed in through launch(Context, MediaMetadata) is used once and then
        // removed from the intent, so a later resume does not show it again. When present, it
        // overrides what showDevice just drew and marks the device as Transitioning. It is skipped
        // while no device is selected.
        MediaMetadata intentMetadata = (MediaMetadata) getIntent().getSerializableExtra("MEDIA_METADATA");
        getIntent().removeExtra("MEDIA_METADATA");
        if (intentMetadata != null && intentMetadata.getMeidaId() != null && this.device != null) {
            this.metadata = intentMetadata;
            showMetadata(this.metadata);
            this.device.setStatus(Device.PlayerStatus.Transitioning);
            if (this.metadata != null && !this.metadata.getMeidaId().equals(intentMetadata.getMeidaId())) {
            }
        }
        titleText.setFocusable(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. The device stays bound with this activity as
        // Observer while paused, so update() still runs.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
    }

    /**
     * Looks up and wires every view, then starts the progress timer. It must run after
     * setContentView and only once, because a second call would schedule the same timer task
     * again.
     */
    private void initViews(Device device) {
        findViewById(R.id.imgview_close).setOnClickListener(clickListener);
        this.rootView = findViewById(R.id.pqdl_root);
        iconLayout = (LinearLayout) findViewById(R.id.icon_layout);
        iconLayout.setVisibility(View.GONE);
        // The icon_layout row shows only when the device read in onCreate is an Mp01; with no
        // device it stays hidden.
        if (device != null && Device.isMp01(device)) {
            iconLayout.setVisibility(View.VISIBLE);
        }

        albumArtView = (ImageView) findViewById(R.id.iv_main);
        albumArtView.setImageResource(R.drawable.radio_default);
        musicFromText = (O2FontTextView) findViewById(R.id.tv_music_from);
        startTimeText = (O2FontTextView) findViewById(R.id.tv_start_time);
        timeSeekBar = (SeekBar) findViewById(R.id.sb_time);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Turns the bar's percentage into a position, using the track length as shown in
                // endTimeText. Multiplying before dividing keeps the remainder: a parsed length of
                // 150 with the bar at 25 gives 150 * 25 / 100 = 37, where dividing first would
                // give 25.
                long seekDuration = TimeUtil.parseDuration(endTimeText.getText().toString()) * seekBar.getProgress() / 100;
                seekTo((int) seekDuration);
                startTimeText.setText(TimeUtil.formatDuration(seekDuration));
                // Only a playing track swaps the button for the spinner. SeekCallback later sets
                // the button from the device status and hides the spinner once that status is
                // Pause or Playing.
                if (playButton.getStatus().equals(PlayerStatus.Playing)) {
                    playButton.setStatus(PlayerStatus.Transitioning);
                    playButton.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        });
        endTimeText = (O2FontTextView) findViewById(R.id.tv_end_time);
        titleText = (O2FontTextView) findViewById(R.id.tv_music_title);
        authorText = (O2FontTextView) findViewById(R.id.tv_music_author);
        favoriteIcon = (ImageView) findViewById(R.id.iv_collect);
        favoriteIcon.setOnClickListener(clickListener);
        addToListIcon = (ImageView) findViewById(R.id.iv_addaddtolist);
        addToListIcon.setOnClickListener(clickListener);
        timingStopIcon = (ImageView) findViewById(R.id.iv_timing_stop);
        timingStopIcon.setOnClickListener(clickListener);
        findViewById(R.id.iv_up_music).setOnClickListener(clickListener);
        progressView = findViewById(R.id.pb);
        playButton = (HdImageButton) findViewById(R.id.iv_stop_begin);
        playButton.setIsExtroImage(true);
        playButton.setOnClickListener(clickListener);
        findViewById(R.id.iv_down_music).setOnClickListener(clickListener);
        findViewById(R.id.iv_show_playlist).setOnClickListener(clickListener);
        playModeIcon = (ImageView) findViewById(R.id.iv_play_mode);
        playModeIcon.setOnClickListener(clickListener);

        volumeIcon = (ImageView) findViewById(R.id.iv_volume);
        volumeIcon.setOnClickListener(clickListener);
        voiceIcon = (ImageView) findViewById(R.id.iv_voice);
        voiceSeekBar = (SeekBar) findViewById(R.id.sb_voice);
        voiceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // A selected icon means muted. Clicking then restores savedVolume; otherwise it stores the
        // current level in savedVolume and sends 0. The selection flips last, after the branch has
        // read it.
        voiceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceIcon.isSelected()) {
                    setVolume(MusicModelUtils.masterVolumeList(savedVolume));
                    voiceSeekBar.setProgress(savedVolume);

                } else {
                    savedVolume = voiceSeekBar.getProgress();
                    setVolume(MusicModelUtils.masterVolumeList(0));
                    voiceSeekBar.setProgress(0);
                }
                voiceIcon.setSelected(!voiceIcon.isSelected());
            }
        });
        gestureDetector = new GestureDetector(this, new FlingListener());
        startProgressTimer();
    }

    /**
     * Sends the level list to the currently selected device's worker, which need not be the bound
     * one; with no selected device nothing is sent. VolumeCallback is built with the savedVolume
     * value at send time.
     */
    public void setVolume(List<LabeledCount> volumes) {
        Device currentDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(currentDevice);
        if (currentDevice != null) {
            currentDevice.getWorker().setRenderList(volumes, new VolumeCallback(this, "SET_VOLUME", savedVolume));
        }
    }

    /**
     * Swaps the play button for the spinner and asks the controller's fetchPlayMode. On failure it
     * shows request_failed and brings the button back.
     */
    private void startSearchDevice() {
        playButton.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        playbackController.fetchPlayMode(new SimpleCallback<JSONObject, Integer>() {
            @Override
            public void handleInput(JSONObject data) {
                super.handleInput(data);
            }

            @Override
            public void handleResult(Integer errCode) {
                super.handleResult(errCode);
                ToastUtils.showToast(MusicPanelActivity.this, getString(R.string.request_failed));
                playButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same spinner pattern as startSearchDevice, through the controller's fetchPlayStatus.
     */
    private void playNext() {
        playButton.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        playbackController.fetchPlayStatus(new SimpleCallback<JSONObject, Integer>() {
            @Override
            public void handleInput(JSONObject data) {
                super.handleInput(data);
            }

            @Override
            public void handleResult(Integer errCode) {
                super.handleResult(errCode);
                ToastUtils.showToast(MusicPanelActivity.this, getString(R.string.request_failed));
                playButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Stop or Pause asks to play, and Playing asks to pause; Transitioning or a null status does
     * nothing. After a request is sent, waiting stops the timer's ticks until updateDeviceState
     * sees the button in Playing again.
     */
    private void togglePlayback(final Device.PlayerStatus playerStatus) {
        if (playerStatus == Device.PlayerStatus.Stop || playerStatus == Device.PlayerStatus.Pause) {
            startPlayback(playerStatus);
            waiting = true;
        } else if (playerStatus == Device.PlayerStatus.Playing) {
            pausePlayback(playerStatus);
            waiting = true;
        } else if (playerStatus == Device.PlayerStatus.Transitioning) {
        }
    }

    /**
     * The button is marked Transitioning and replaced by the spinner while the request runs. On
     * input it becomes Pause; on failure it returns to the status passed in, so a failed pause
     * shows Playing again.
     */
    private void pausePlayback(final Device.PlayerStatus playerStatus) {
        playButton.setStatus(Device.PlayerStatus.Transitioning);
        playButton.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        playbackController.fetchPlayHistory(new SimpleCallback<JSONObject, Integer>() {
            @Override
            public void handleInput(JSONObject data) {
                super.handleInput(data);
                playButton.setStatus(Device.PlayerStatus.Pause);
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleResult(Integer errCode) {
                super.handleResult(errCode);
                ToastUtils.showToast(MusicPanelActivity.this, getString(R.string.request_failed));
                playButton.setStatus(playerStatus);
                playButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Mirror of pausePlayback through fetchPlayList: input sets Playing, and failure restores the
     * Stop or Pause it started from.
     */
    private void startPlayback(final Device.PlayerStatus playerStatus) {
        playButton.setStatus(Device.PlayerStatus.Transitioning);
        playButton.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        playbackController.fetchPlayList(new SimpleCallback<JSONObject, Integer>() {
            @Override
            public void handleInput(JSONObject data) {
                super.handleInput(data);
                playButton.setStatus(Device.PlayerStatus.Playing);
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleResult(Integer errCode) {
                super.handleResult(errCode);
                ToastUtils.showToast(MusicPanelActivity.this, getString(R.string.request_failed));
                playButton.setStatus(playerStatus);
                playButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void startProgressTimer() {
        running = true;
        if (timer == null) {
            // Timer(true) runs its thread as a daemon, so it does not keep the process alive.
            timer = new Timer(true);
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (running) {
                        // While waiting is true, the timer thread sleeps in one-second steps
                        // inside this run. A Timer has one thread, and schedule is fixed-delay, so
                        // no further ticks run or pile up until waiting clears. finish() and
                        // onDestroy() clear waiting so a sleeping run can end.
                        while (MusicPanelActivity.this.waiting) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Checked again in case waiting was set between the loop's last test and
                        // here; that tick is then skipped.
                        if (!MusicPanelActivity.this.waiting) {
                            sendProgressMessage();
                        }
                    }
                }
            };
        }
        if (timer != null && timerTask != null) {
            // Ticks once a second from the start. The TimerTask instance is kept in a field, so
            // calling this again while that task is scheduled would throw IllegalStateException.
            // Only finish() or onDestroy() clears it, through stopProgressTimer().
            timer.schedule(timerTask, 0, 1000);
        }

    }


    private void sendProgressMessage() {
        // Message.obtain takes a message from the shared pool; what = 1 is the only value
        // progressHandler acts on.
        Message message = Message.obtain();
        message.what = 1;
        progressHandler.sendMessage(message);
    }

    private void stopProgressTimer() {
        // Cancelling the Timer ends its thread. When finish() and then onDestroy() both call this,
        // the second call does nothing because each step checks for null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Listens for the local broadcast action com.torvenia.o2player.SelectDevice. With no selected
     * device the panel closes; otherwise the new selection is bound and resumeDevice decides
     * whether to redraw or close.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvenia.o2player.SelectDevice");
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Device currentDevice = DeviceManager.getSelectedDevice();
                if (currentDevice == null) {
                    finish();
                } else {
                    bindDevice(DeviceManager.getSelectedDevice());
                    Logger.error(tag, "onReceive currentServiceId " + (device.getMedia() == null ? null : device.getMedia().getCurrentServiceID()));
                    resumeDevice(device);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver, filter);
    }

    /**
     * Moves the Observer registration with the field. Null to a device adds it, a device to null
     * removes it, and one device to another removes from the old and adds to the new; null to null
     * does nothing. Rebinding the same device removes and re-adds it, leaving one registration.
     * The lock covers calls from onResume, onDestroy, the selection receiver and the getAllStatus
     * callback.
     */
    private synchronized void bindDevice(Device device) {
        if (this.device != null || device != null) {
            if (this.device == null && device != null) {
                this.device = device;
                this.device.addObserver(this);
            } else if (this.device != null && device == null) {
                Assertions.assertNull(device);
                this.device.deleteObserver(this);
                this.device = device;
            } else {
                Assertions.assertNotNull(this.device);
                Assertions.assertNotNull(device);
                this.device.deleteObserver(this);
                this.device = device;
                this.device.addObserver(this);
            }
        }
    }


    /**
     * Four outcomes. No device shows disconnect_note and closes. A device with no media or an
     * empty current service id is redrawn. A Playing device with a service id closes the panel,
     * first showing a play-mode toast when the panel's own metadata has no service id. Any other
     * status with a service id leaves the screen as it is.
     */
    private void resumeDevice(Device device) {
        if (device == null) {
            ToastUtils.showToast(R.string.disconnect_note);
            finish();
        } else if (device.getMedia() == null || TextUtils.isEmpty(device.getMedia().getCurrentServiceID())) {
            Logger.debug(tag, device.toString());
            metadata = device == null ? null : device.getMedia();
            showDeviceMedia(device, metadata);
        } else if (device.getStatus() != null && device.getStatus() == PlayerStatus.Playing) {
            if (metadata == null || TextUtils.isEmpty(metadata.getCurrentServiceID())) {
                DeviceIconHelper.showPlayModeToast(device);
            }
            finish();
        }

    }

    /**
     * Like the first two branches of resumeDevice without the service id check: any non-null
     * device is redrawn, and its media becomes the panel's metadata.
     */
    private void showDevice(Device device) {
        if (device == null) {
            ToastUtils.showToast(R.string.disconnect_note);
            finish();
        } else {
            Logger.debug(tag, device.toString());
            metadata = device == null ? null : device.getMedia();
            showDeviceMedia(device, metadata);
        }
    }

    /**
     * updateDeviceState runs first, so the button and the waiting flag are set before text and
     * art. The seek bar is repositioned only for a positive duration; otherwise it keeps its
     * previous value.
     */
    private void showDeviceMedia(Device device, MediaMetadata metadata) {
        updateDeviceState(device);
        showMetadata(metadata);
        if (metadata != null) {
            if (metadata.duration > 0) {
                updateProgress(device);
            }
        }
    }

    /**
     * Fetches albumArtURI through the shared Volley ImageLoader. With no URI, or on a load error,
     * the music_panel_default drawable is shown.
     */
    private void loadAlbumArt(MediaMetadata media) {
        if (media != null && !StringUtil.isEmpty(media.albumArtURI)) {
            ImageLoader imageLoader = ImageLoaderManager.getInstance().getImageLoader();
            Assertions.assertNotNull(imageLoader);
            imageLoader.get(media.albumArtURI, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call onResponse first with isImmediate true and no bitmap when
                    // the image is not cached, then again when it arrives; the null and recycled
                    // checks skip the empty call.
                    if (response != null && response.getBitmap() != null && !response.getBitmap().isRecycled()) {
                        Logger.debug(tag + "Bitmap", "frist: " + response.getBitmap().getByteCount());
                        // The cover is scaled to a 550 by 550 square, and the thumbnail to 100 by
                        // 100 from that copy, so the blur works on a small bitmap.
                        // createScaledBitmap does not keep the aspect ratio, so a non-square cover
                        // is stretched.
                        albumBitmap = scaleBitmap(response.getBitmap(), 550);
                        Logger.debug(tag + "Bitmap", "frist: " + albumBitmap.getByteCount());
                        if (albumBitmap != null) {
                            thumbBitmap = scaleBitmap(albumBitmap, 100);
                            albumArtView.setImageBitmap(albumBitmap);
                            ToastUtils.setBlurredBackground(MusicPanelActivity.this, thumbBitmap, rootView);
                        }

                    }

                }

                private Bitmap scaleBitmap(Bitmap source, int size) {
                    return Bitmap.createScaledBitmap(source, size, size, false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    albumArtView.setImageResource(R.drawable.music_panel_default);
                }
            });
        } else {
            albumArtView.setImageResource(R.drawable.music_panel_default);
        }
    }

    /**
     * Null metadata does nothing, leaving the previous title, times and art on screen.
     */
    private void showMetadata(MediaMetadata metadata) {
        if (metadata != null) {
            Logger.debug(tag, "resumePage setName" + metadata.title);
            showTitleAndArtist(metadata);
            endTimeText.setText(metadata == null ? "" : TimeUtil.formatDuration(metadata.duration));
            favoriteIcon.setSelected(metadata == null ? false : metadata.isFavorited);
            loadAlbumArt(metadata);
        }
    }

    /**
     * Sets the play button first, then derives waiting from it, so only a Playing button lets the
     * timer tick. Volume reads the Master entry and falls back to 0 when the device or its volume
     * list is null, which also selects the mute icon.
     */
    private void updateDeviceState(Device device) {
        updateStatus(device);
        if (playButton.getStatus() == PlayerStatus.Playing) {
            waiting = false;
        } else {
            waiting = true;
        }
        startTimeText.setText(device == null ? "" : TimeUtil.formatDuration(device.getProgress()));
        int volume = device == null ? 0 : device.getVolumes() == null ? 0 : device.findVolume("Master");
        voiceIcon.setSelected(volume == 0);
        voiceSeekBar.setProgress(volume);
        if (device != null && device.playMode != null) {
            Logger.debug(tag, "resumePage(Device device) device.mPlayMode " + device.playMode);
            playbackController.setPlayModeIcon(device.playMode, playModeIcon);
        }
    }

    /**
     * Title and artist are written only when they differ from the text already shown, or when they
     * are null.
     */
    private void showTitleAndArtist(MediaMetadata metadata) {
        musicFromText.setText(metadata == null ? "" : metadata.getProvider());
        favoriteIcon.setSelected(metadata == null ? false : metadata.isFavorited);
        if (metadata == null) {
            titleText.setText("");
            authorText.setText("");
        } else {
            if (metadata.title != null && !titleText.getText().toString().equals(metadata.title)) {
                Logger.debug(tag, "mMedia.title:" + metadata.title);
                titleText.setText(metadata.title);
            } else if (metadata.title == null) {
                titleText.setText(metadata.title);
            }

            if (metadata.artist != null && !authorText.getText().toString().equals(metadata.artist)) {
                Logger.debug(tag, "mMedia.artist:" + metadata.artist);
                authorText.setText(metadata.artist);
            } else if (metadata.artist == null) {
                authorText.setText(metadata.artist);
            }
        }

    }

    /**
     * Sets the seek bar to the percentage of the track played. For example, progress 45 against
     * duration 180 gives 45.0 / 180 * 100 = 25; the double arithmetic keeps integer division from
     * truncating to 0 before the multiply. A progress past the duration gives more than 100, which
     * the bar clamps to its maximum. A zero or negative duration resets the bar to 0, and a device
     * with no media leaves it untouched.
     */
    private void updateProgress(Device device) {
        Assertions.assertNotNull(device);
        MediaMetadata media = device.getMedia();
        if (media != null) {
            Assertions.assertNotNull(media);
            if (media.duration <= 0) {
                timeSeekBar.setProgress(0);
            } else {
                int progress = (device != null ? (int) ((device.getProgress() * 1.0d) / media.duration * 100d) : 0);
                timeSeekBar.setProgress(progress);
            }
        }

    }

    /**
     * A null status means the device state is unknown. The spinner shows, and the worker is asked
     * for all status; the device is then rebound and passed to resumeDevice, while a failure shows
     * bad_internet and restores the button. Transitioning keeps the spinner, and any other status
     * shows the button.
     */
    private void updateStatus(final Device device) {
        if (device != null) {
            playButton.setStatus(device == null ? PlayerStatus.Pause : device.getStatus());
            Device.PlayerStatus playerStatus = device.getStatus();
            if (playerStatus == null) {
                playButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                device.getWorker().getAllStatus(new SimpleCallback<JSONObject, Exception>() {
                    @Override
                    public void handleInput(JSONObject data) {
                        bindDevice(device);
                        Logger.error(tag, "setStatus currentServiceId " + (MusicPanelActivity.this.device.getMedia() == null ? null : MusicPanelActivity.this.device.getMedia().getCurrentServiceID()));
                        resumeDevice(MusicPanelActivity.this.device);
                    }

                    @Override
                    public void handleResult(Exception error) {
                        Toast.makeText(MusicPanelActivity.this, R.string.bad_internet, Toast.LENGTH_SHORT).show();
                        playButton.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (playerStatus.equals(PlayerStatus.Transitioning)) {
                playButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Observer entry point for the bound Device. A String names what changed (media, progress,
     * status, volume or playmode), and any other string is ignored. A JSONObject carries a
     * status_code, and 401 forces the device and the button to Pause.
     */
    @Override
    public void update(Observable observable, final Object data) {
        if (observable instanceof Device) {
            final Device device = (Device) observable;
            Assertions.assertNotNull(data);
            if (data instanceof String) {
                final String action = (String) data;
                TaskHelper.execute(new TaskHelper.EmptyTask() {
                    @Override
                    public void onError(Exception e) {
                        if (action.equals("media")) {
                            Logger.error(tag, "update currentServiceId " + (device.getMedia() == null ? null : device.getMedia().getCurrentServiceID()));
                            resumeDevice(device);
                        } else if (action.equals("progress")) {
                            Logger.error("CHANGE_PROGRESS", "CHANGE_PROGRESS:" + (device.getProgress() * 1.0d) / metadata.duration * 100d);
                            updateProgress(device);
                        } else if (action.equals("status")) {
                            updateStatus(device);
                        } else if (action.equals("volume")) {
                            int volume = device == null ? 0 : device.getVolumes() == null ? 0 : device.findVolume("Master");
                            voiceSeekBar.setProgress(volume);
                            voiceIcon.setSelected(volume == 0);
                        } else if (action.equals("playmode")) {
                            playbackController.setPlayModeIcon(device.playMode, playModeIcon);
                        }
                    }
                });
            } else if (data instanceof JSONObject) {
                JSONObject info = (JSONObject) data;
                try {
                    // getInt throws JSONException when status_code is missing or not a number; the
                    // trace is printed and nothing else changes.
                    if (info.getInt("status_code") == 401) {
                        device.setStatus(PlayerStatus.Pause);
                        updateStatus(device);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //seek device's  progress
    private void seekTo(int position) {
        // Sends to the selected device. SeekCallback carries the position so it can store it on
        // the device once the command answers.
        Device currentDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(currentDevice);
        if (currentDevice != null) {
            currentDevice.getWorker().seek(position, new SeekCallback(this, "SEEK", position));
        }
    }

    @Override
    public void finish() {
        // Stops the timer and clears running and waiting before closing, so a timer run sleeping
        // in its waiting loop ends. The push_bottom_out exit animation is set here, and
        // FlingListener may replace it right after.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        stopProgressTimer();
        running = false;
        waiting = false;
        super.finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    public void toShare(View view) {
        // Shares whatever metadata the panel last drew.
        ShareHelper.share(this, this.metadata);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go through the gesture detector before the default handling. Its return value is
        // not used, so flings act only through FlingListener's side effects.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Closes the panel on a long vertical fling and picks the exit animation from its direction.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isChange = false;
            // A vertical travel of more than 200 pixels in raw screen coordinates closes the
            // panel. A fling from 900 to 600 moves up and slides up; one from 600 to 900 pushes
            // the panel down. Anything shorter falls to the default, which returns false.
            if (Math.abs(e1.getRawY() - e2.getRawY()) > 200) {
                finish();
                if (e1.getRawY() > e2.getRawY()) {
                    overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                } else {
                    overridePendingTransition(0, R.anim.push_bottom_out);
                }
                isChange = true;
            } else {
                isChange = super.onFling(e1, e2, velocityX, velocityY);
            }
            return isChange;
        }
    }

    /**
     * Reads the selected device at response time. On a response it stores the sought position as
     * the device progress and sets the button from the device status. The spinner is hidden for
     * Pause or Playing and shown for any other status, including null.
     */
    private class SeekCallback extends CommandCallBack {

        private int position;

        public SeekCallback(Activity activity, String action, int position) {
            super(activity, action);
            this.position = position;
        }

        @Override
        public void onResponse(JSONObject json) throws JSONException {
            super.onResponse(json);
            Device currentDevice = DeviceManager.getSelectedDevice();

            if (currentDevice == null) {
                ToastUtils.showToast(MusicPanelActivity.this, getString(R.string.operate_failed));
            } else {
                currentDevice.setProgress(position);
                playButton.setStatus(currentDevice.getStatus());
                boolean isPlaying = PlayerStatus.Pause.equals(currentDevice.getStatus())
                        || PlayerStatus.Playing.equals(currentDevice.getStatus());
                progressView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * context must be an Activity, because the cast is needed for overridePendingTransition. Any
     * other context would fail with ClassCastException after the activity has already been
     * started.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, MusicPanelActivity.class));
        Activity activity = (Activity) context;
        Assertions.assertNotNull(activity);
        activity.overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    /**
     * Like launch(Context), but also passes metadata, which onResume shows once in place of the
     * device's own media.
     */
    public static void launch(Context context, MediaMetadata metadata) {
        Intent intent = new Intent(context, MusicPanelActivity.class);
        intent.putExtra("MEDIA_METADATA", metadata);
        context.startActivity(intent);
        Activity activity = (Activity) context;
        Assertions.assertNotNull(activity);
        activity.overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    @Override
    protected void onDestroy() {
        // Repeats the timer stop from finish() for a destruction that did not go through finish().
        // It then unbinds the observer, recycles the scaled bitmaps and drops any queued tick
        // messages, so progressHandler does not touch views after destruction.
        super.onDestroy();
        stopProgressTimer();
        running = false;
        waiting = false;
        bindDevice(null);
        if (albumBitmap != null && !albumBitmap.isRecycled()) {
            albumBitmap.recycle();
        }
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
        }
        progressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Built by setVolume with the savedVolume value at send time.
     */
    private class VolumeCallback extends CommandCallBack {

        private int volume;

        public VolumeCallback(Activity activity, String action, int volume) {
            super(activity, action);
            this.volume = volume;
        }

        @Override
        public void onResponse(JSONObject json) throws JSONException {
            super.onResponse(json);
            // A nonzero code puts the bar and the mute icon back to savedVolume as it is when the
            // response arrives.
            if (code != 0) {
                voiceSeekBar.setProgress(savedVolume);
                voiceIcon.setSelected(savedVolume == 0);
            }
        }
    }

    /**
     * Passed to togglePlayMode. Each message it receives is shown as a short toast.
     */
    public class ToastCallback extends SimpleCallback<JSONObject, String> {

        @Override
        public void handleResult(String message) {
            super.handleResult(message);
            Toast.makeText(MusicPanelActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows the message, then sets the icon to the play mode it is given.
         */
        public void onPlayModeError(String playMode, String message) {
            handleResult(message);
            playbackController.setPlayModeIcon(playMode, playModeIcon);
        }

        /**
         * Forwards the device's answer to handleInput.
         */
        public void onPlayModeChanged(JSONObject data) {
            handleInput(data);
        }
    }
}
