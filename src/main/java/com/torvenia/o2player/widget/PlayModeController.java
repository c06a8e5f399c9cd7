/*
 * Drives the selected device's play mode and transport commands from a UI holding an Activity.
 * togglePlayMode checks the device's protocol version and queue-play state, then asks the device
 * worker to switch to the next mode in the cycle; SetPlayModeCallback advances device.playMode the
 * same way once the device answers with code 0 and reports to the ToastCallback. The same
 * nextPlayMode cycle also picks icons, so the displayed and stored modes follow one order. The
 * fetch methods wrap worker commands in PlayModeFetchCallback, which maps the reply to handleInput
 * or an integer error code.
 */
package com.torvenia.o2player.widget;

import android.app.Activity;
import android.widget.ImageView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.woker.channel.CommandCallBack;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.valdanor.common.Assertions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前设备播放模式及播放信息的控制
 */
public class PlayModeController {
    private Activity activity;

    public PlayModeController(Activity activity) {
	super();
	this.activity = activity;
    }

    /**
     * 切换 播放模式 ,添加回调
     * 
     * @param modeListener
     */
    public void togglePlayMode(final MusicPanelActivity.ToastCallback modeListener) {
	Assertions.assertNotNull(activity);
	Assertions.assertNotNull(modeListener);
	final Device device = DeviceManager.getSelectedDevice();
	Assertions.assertNotNull(device);
	final String playMode = device.playMode;
	// Devices below protocol version 5.4 are rejected before anything is sent, for example 5.3
	// gives the version hint; the current mode is passed back so the UI can keep showing it.
	if(5.4 > device.getProtocolVersion()) {
	    modeListener.onPlayModeError(playMode, activity.getString(R.string.verison_hint));
	    return;
	}

	if(!LastUpdateManager.getInstance().isUsingQueuePlay()) {
	    modeListener.onPlayModeError(playMode, activity.getString(R.string.music_unspport));
	    return;
	}
	//必须依赖  device
	device.getWorker().setPlayMode(new SetPlayModeCallback(activity, "SET_PLAYMODE", device.playMode, modeListener, device), this.nextPlayMode(device.playMode));
    }

    public void cyclePlayModeIcon(String playMode, ImageView imageView) {
	// Shows the icon for the mode that follows playMode, for example LOOP_SINGLE shows the shuffle
	// icon.
	String nextPlayMode = nextPlayMode(playMode);
	setPlayModeIcon(nextPlayMode, imageView);
    }

    /**
     * 具体的播放模式下一次播放值,将字段 分离出来
     * 
     * @param playMode
     * @return
     */
    private String nextPlayMode(String playMode) {
	// Cycles LOOP_LIST to LOOP_SINGLE to SHUFFLE and back; any other value, such as an unknown
	// mode string, maps to LOOP_LIST, and a null mode throws.
	String nextPlayMode;
	if(playMode.equals("LOOP_LIST")) {
	    nextPlayMode = "LOOP_SINGLE";
	}else if(playMode.equals("LOOP_SINGLE")) {
	    nextPlayMode = "SHUFFLE";
	}else {
	    nextPlayMode = "LOOP_LIST";
	}
	return nextPlayMode;
    }

    // As their callers use them, the four fetch methods send transport commands: fetchPlayMode
    // skips to the next track, fetchPlayStatus to the previous one, fetchPlayList plays and
    // fetchPlayHistory pauses.
    public void fetchPlayMode(final Callback<JSONObject, Integer> callback) {
	final Device selectDevice = DeviceManager.getSelectedDevice();
	Assertions.assertNotNull(selectDevice);
	if(null != selectDevice) {
	    selectDevice.getWorker().next(new PlayModeFetchCallback(callback));
	}
    }

    public void fetchPlayStatus(final Callback<JSONObject, Integer> callback) {
	final Device selectDevice = DeviceManager.getSelectedDevice();
	Assertions.assertNotNull(selectDevice);
	if(null != selectDevice) {
	    selectDevice.getWorker().previous(new PlayModeFetchCallback(callback));
	}
    }

    public void fetchPlayList(final Callback<JSONObject, Integer> callback) {
	final Device selectDevice = DeviceManager.getSelectedDevice();
	Assertions.assertNotNull(selectDevice);
	if(null != selectDevice) {
	    selectDevice.getWorker().play(new PlayModeFetchCallback(callback));
	}
    }

    public void fetchPlayHistory(final Callback<JSONObject, Integer> callback) {
	final Device selectDevice = DeviceManager.getSelectedDevice();
	Assertions.assertNotNull(selectDevice);
	if(null != selectDevice) {
	    selectDevice.getWorker().pause(new PlayModeFetchCallback(callback));
	}
    }

    public void setPlayModeIcon(String playMode, ImageView imageView) {
	Assertions.assertNotNull((Object) playMode);
	Assertions.assertNotNull(imageView);
	// Any value other than LOOP_LIST or SHUFFLE, including LOOP_SINGLE and unknown strings, gets
	// the single-loop icon.
	if(playMode.equals("LOOP_LIST")) {
	    imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_panel_playtype_circle));
	}else if(playMode.equals("SHUFFLE")) {
	    imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_panel_playtype_random));
	}else {
	    imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_panel_playtype_circle_single));
	}
    }

    private class PlayModeFetchCallback extends O2BaseCallBack {
	public PlayModeFetchCallback(Callback<JSONObject, Integer> callback) {
	    this.callback = callback;
	}

	private Callback<JSONObject,Integer> callback;

	@Override
	public void onResponse(JSONObject response) throws JSONException {
	    super.onResponse(response);
	    // code is the inherited field read after super.onResponse has run; 0 delivers the full
	    // response, any other value is passed on as the error code.
	    if(code == 0) {
		callback.handleInput(response);
	    }else {
		callback.handleResult(code);
	    }

	}

	@Override
	public void onException(Exception e) {
	    super.onException(e);
	    // Exceptions are reported as the fixed code -505 rather than as the exception itself.
	    callback.handleResult(- 505);
	}
    }

    /**
     * 设置播放模式的回调，成功后更新设备的播放模式
     */
    public class SetPlayModeCallback extends CommandCallBack {

	/**
	 * Mode the device had before the switch, reported back on failure.
	 */
	private String playMode;
	private MusicPanelActivity.ToastCallback modeListener;
	private Device device;

	public SetPlayModeCallback(Activity activity, String command, String playMode, MusicPanelActivity.ToastCallback modeListener, Device device) {
	    super(activity, command);
	    this.playMode = playMode;
	    this.modeListener = modeListener;
	    this.device = device;
	}

	@Override
	public void onResponse(JSONObject response) throws JSONException {
	    super.onResponse(response);
	    if(code == 0) { // 设置成功
		// The stored mode is advanced from its value at reply time, not from the requested one, so
		// it matches what togglePlayMode sent only if nothing changed device.playMode meanwhile.
		device.playMode = nextPlayMode(device.playMode);
		modeListener.onPlayModeChanged(response);
	    }else { // 设置失败
		modeListener.onPlayModeError(playMode, PlayModeController.this.activity.getString(R.string.setplaymode_erro));
	    }
	}

	@Override
	public void onException(Exception e) {
	    super.onException(e);
	    modeListener.onPlayModeError(playMode, PlayModeController.this.activity.getString(R.string.setplaymode_erro));
	}

    };
}
