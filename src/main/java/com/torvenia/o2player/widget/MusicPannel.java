/*
 * A compact now-playing panel that shows the selected player device's track title, artist, album
 * art and play/pause state. On construction it inflates its layout, registers a local broadcast
 * receiver for the device-selection action, starts observing the selected device and fills the
 * views. Observer notifications from the device are posted to the UI thread, and JSON responses
 * map their "type" field to a PlayState for the play button and StatusTracker. Detaching
 * unregisters the receiver and stops observing; reattaching registers again only if the receiver
 * was cleared.
 */
package com.torvenia.o2player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.ImageManager;
import com.torvenia.o2player.model.PlayState;
import com.torvenia.o2player.model.PlayerDevice;
import com.torvenia.o2player.model.TrackInfo;
import com.torvenia.o2player.net.callback.ResponseCallback;
import com.valdanor.util.LogUtil;
import com.valdanor.util.StatusTracker;
import com.valdanor.util.UiThreadUtil;
import com.valdanor.util.text.StringUtil;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the JSON response callback and as a java.util.Observer of at most one PlayerDevice
 * at a time.
 */
public class MusicPannel extends RelativeLayout implements ResponseCallback<JSONObject>, Observer {

    HdImageButton playButton;
    /**
     * The device this panel is registered with as an observer, or null when none;
     * setObservingDevice keeps it in step with the registration.
     */
    PlayerDevice observedDevice;
    Context context;
    PlayState playState;
    private LinearLayout container;
    HdCircleImageView albumArt;
    private O2FontTextView titleText;
    private O2FontTextView artistText;
    View placeholderView;

    public MusicPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Views are looked up before the receiver and device are wired, because refresh and bindDevice
     * write into titleText, albumArt and playButton.
     */
    private void initView(Context context, AttributeSet attr) {
        View view = View.inflate(context, R.layout.musicpanel, this);

        this.context = context;

        container = (LinearLayout) view.findViewById(R.id.music_panel_container);
        albumArt = (HdCircleImageView) findViewById(R.id.player_devices_album_art);
        // Default artwork, which stays until a track with album art arrives, since setIcon changes
        // nothing when the device or its track info is null.
        albumArt.setImageResource(R.drawable.logo);
        
        titleText = (O2FontTextView) findViewById(R.id.player_devices_title);
        artistText = (O2FontTextView) findViewById(R.id.player_devices_artist);

        playButton = (HdImageButton) findViewById(R.id.player_devices_button_play);
        placeholderView = (View) findViewById(R.id.placeholder_view_playpause_button);

        playButton.setIsExtroImage(false);
        playButton.setOnClickListener(new PlayClickListener(this));

        view.setOnClickListener(new PanelClickListener(this));

        setupLocalBroasCastReceiver(context);
        PlayerDevice selectedDevice = PlayerDevice.getSelectedDevice();
        setObservingDevice(selectedDevice);
        // refresh and bindDevice both call setName, setStatus and setIcon, so the views are filled
        // twice from the same device here.
        refresh(selectedDevice);
        bindDevice(selectedDevice);
    }

    private void refresh(PlayerDevice selectedDevice) {

        setName(selectedDevice);

        setIcon(selectedDevice);


        setStatus(selectedDevice);


    }

    final void bindDevice(PlayerDevice selectedDevice) {

        setName(selectedDevice);

        if (playButton.getStatus() == PlayState.Playing) {
        }

        setStatus(selectedDevice);

        setIcon(selectedDevice);

    }

    /**
     * An empty URL shows the blank album image; otherwise the image loader is given a callback
     * holding this panel, so the image arrives later.
     */
    private void setIcon(PlayerDevice dev) {
        if (dev != null && dev.getTrackInfo() != null) {
            if (StringUtil.isEmpty(dev.getTrackInfo().albumArtUrl)) {
                albumArt.setImageResource(R.drawable.album_blank);
            } else {
                ImageManager.getInstance().getImageLoader().loadImage(dev.getTrackInfo().albumArtUrl, new IconLoadCallback(this));
            }
        }
    }

    final void setName(PlayerDevice dev) {
        if (dev != null && dev.getTrackInfo() != null) {
            TrackInfo ti = dev.getTrackInfo();
            titleText.setText(ti.title);
            artistText.setText(ti.artist);
        }
    }

    /**
     * Non-null only while registered; the attach and detach handlers use null to mean "not
     * registered".
     */
    private BroadcastReceiver deviceReceiver;

    /**
     * Four cases: both null does nothing; a first device gets this observer added; a different
     * device or null removes the old observer before any new one is added; an equal device is left
     * alone, so the observer is never added twice.
     */
    final synchronized void setObservingDevice(PlayerDevice device) {
        if (observedDevice == null && device == null) {
            return;
        }

        if (observedDevice == null) {
            observedDevice = device;
            observedDevice.addObserver(this);
        } else {

            if (!observedDevice.equals(device)) {
                observedDevice.deleteObserver(this);
                if (device == null) {
                    observedDevice = null;
                } else {
                    observedDevice = device;
                    observedDevice.addObserver(this);
                }
            }
        }
    }

    /**
     * With a device, the button takes its play state and replaces the placeholder; with null, the
     * button shows Pause and the visibility of both views is left as it was.
     */
    private void setStatus(PlayerDevice dev) {
        if (dev != null) {
            playButton.setStatus(dev.getPlayState());
            playButton.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        } else {
            playButton.setStatus(PlayState.Pause);
        }

    }

    private void setupLocalBroasCastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvenia.o2player.SelectDevice");
        deviceReceiver = new DeviceReceiver(this);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(deviceReceiver, filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach the receiver is null, so reattaching registers again and re-reads the
        // selected device; on the first attach after construction the receiver already exists and
        // this block is skipped.
        if (deviceReceiver == null) {
            setupLocalBroasCastReceiver(context);
            PlayerDevice selectedDevice = PlayerDevice.getSelectedDevice();
            setObservingDevice(selectedDevice);
            refresh(selectedDevice);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (deviceReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
            deviceReceiver = null;
        }
        // Passing null removes this panel from its device's observers, so a detached view stops
        // receiving updates.
        setObservingDevice(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onError(Exception e) {
        LogUtil.e("MusicPannel", "Failed: " + e.getLocalizedMessage());
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A nonzero code is only logged; parsing continues and the button is still set from
            // "type".
            if (response.getInt("code") != 0) {
                LogUtil.d("MusicPannel", "Failed: " + response.toString());
            }

            String status = response.getString("type");
            StatusTracker.setType(status);

            // Any type other than PAUSE or PLAY, ignoring case, stays Stop: "STOP" gives Stop and
            // setPlaying(false), while "play" gives Playing and setPlaying(true).
            PlayState s2 = PlayState.Stop;

            if (status.equalsIgnoreCase("PAUSE")) {
                s2 = PlayState.Pause;
            } else if (status.equalsIgnoreCase("PLAY")) {
                s2 = PlayState.Playing;
            }

            StatusTracker.setPlaying(s2 != PlayState.Stop);

            playButton.setStatus(s2);

        } catch (JSONException e) {
            // A missing "code" or "type" lands here, leaving the button unchanged.
            StatusTracker.setMessage("Server response invalid");
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        PlayerDevice deivce = (PlayerDevice) observable;
        String status = (String) data;
        UiThreadUtil.runOnUiThread(new TitleUpdater(this, status));
    }
}
