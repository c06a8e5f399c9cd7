/*
 * Sends JSON commands and queries over HTTP to one networked player device and keeps an event
 * subscription to it renewed. Each public operation first resolves the weakly held device. It then
 * builds a URL path and a body through ChannelMessageBuilder, wraps them in a ChannelOperation
 * with the caller's callback, and queues the Volley request tagged with this worker. subscribe
 * starts a chain: a successful reply schedules a renewal on the timer and, the first time, fetches
 * full status. That status updates the Device, posts an EventBus result and then loads the
 * device's music services. destroy must come last; it cancels the timer and the requests tagged
 * with this worker, and addRequest drops anything sent afterwards.
 */
package com.torvenia.o2player.woker.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.AlarmRingingActivty;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.manager.LocalBroadcastHelper;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.LabeledCount;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.PlayType;
import com.torvenia.o2player.model.gson.CreateMultiRoomBean;
import com.torvenia.o2player.model.gson.LocationBean;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.MultiRoomVolume;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.model.gson.SlaveBean;
import com.torvenia.o2player.model.gson.TrackBean;
import com.torvenia.o2player.widget.PlayModeController;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O2ChannelWorker {
	private static final String	tagString		= "O2ChannelWorker";
	/**
	 * Number of consecutive subscribe failures tolerated. The sixth failure in a row (count 6 > 5)
	 * removes the device instead of retrying.
	 */
	private static final int	MAX_RETRY_COUNT	= 5;

	/**
	 * Held weakly so the worker does not keep a device alive. Once the device is collected,
	 * requireDevice reports DeviceException(0) to the callback and nothing is sent.
	 */
	private WeakReference<Device>	deviceRef;

	/**
	 * Shared by every SubscribeCallback in the retry chain. It counts failures since the last
	 * successful subscribe reply.
	 */
	private int						retryCount;

	/**
	 * Runs the subscription renewals. It is null after destroy, and together with a null
	 * requestQueue it marks the worker as killed.
	 */
	private Timer					timer;

	/**
	 * Shared queue obtained from RequestQueueManager; destroy sets it to null.
	 */
	private RequestQueue			requestQueue;

	private Context					context;

	/**
	 * The device must not be null, because its id is logged at once. Each worker gets its own
	 * Timer and starts with a failure count of 0.
	 */
	public O2ChannelWorker(Context c, Device device) {
		Logger.debug(tagString, "create o2channel worker for device: " + device.getDeviceId());
		this.context = c;
		deviceRef = new WeakReference<Device>(device);
		requestQueue = RequestQueueManager.getRequestQueue();
		timer = new Timer();
		retryCount = 0;
	}

	/**
	 * Full status is fetched after the subscribe reply only when this worker serves the selected
	 * device or no device is selected. For example, with device A selected, a worker for device B
	 * subscribes with renew false and only keeps the subscription alive.
	 */
	public void subscribe() {
		Device workoutDevice = DeviceManager.getSelectedDevice();
		Device v = deviceRef.get();
		boolean needGetAllStatus = true;
		if (v == workoutDevice || workoutDevice == null) {
			needGetAllStatus = true;
		} else {
			needGetAllStatus = false;
		}
		Logger.debug(tagString, "start subscribe: " + (v == null ? "" : v.getIp()) + " need get all status: "
				+ needGetAllStatus);
		subscribeWith(needGetAllStatus);
	}

	/**
	 * Adds the request to the queue unless this worker has been destroyed.
	 */
	public void addRequest(JsonObjectRequest req) {
		Assertions.assertNotNull(req);
		// After destroy the request is dropped silently, and its listener is never called.
		if (!isKilled()) {
			// The tag lets destroy cancel every request queued through this worker with one
			// cancelAll call.
			req.setTag(this);
			requestQueue.add(req);
		}
	}

	/**
	 * Must be the last call on the worker. Afterwards isKilled is true and addRequest drops
	 * requests, and Volley does not deliver responses for the cancelled requests.
	 */
	public void destroy() {
		// Discards the pending renewal task, so the subscription is not renewed again.
		timer.cancel();
		timer = null;
		requestQueue.cancelAll(this);
		requestQueue = null;
	}

	/**
	 * The URL is built from DeviceManager's selected device, not from the worker's device. The
	 * worker's device only decides whether anything is sent. deleteAlarm, controlSystem,
	 * querySystem, queryZoneInfo, sendSystemCommand, getPower and controlAlarmJson do the same.
	 */
	public void queryAlarm(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/query/alarm");
			String body = ChannelMessageBuilder.buildListAlarmBody();
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void deleteAlarm(ResultCallBack<JSONObject> call, JSONObject data) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/control/alarm");
			// The command name, the data payload and 4.5f go to buildBody. Most alarm and system
			// bodies here pass 4.5f, while queryGroups passes 5.0f.
			String body = ChannelMessageBuilder.buildBody("ALARM_DELETE", data, 4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void controlSystem(ResultCallBack<JSONObject> call, JSONObject object) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/control/system");
			// The caller's object becomes the payload of the advanced-settings body sent to
			// /control/system.
			String body = ChannelMessageBuilder.buildSetAdvancedBody(object);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void querySystem(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/query/system");
			String body = ChannelMessageBuilder.buildGetAdvancedBody();
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Uses the same /query/system path as querySystem. It differs only in the GET_ZONE_INFO
	 * command and its empty JSON object payload.
	 */
	public void queryZoneInfo(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/query/system");
			String body = ChannelMessageBuilder.buildBodyWithString("GET_ZONE_INFO", "{}", 4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Sends the body that buildRenameBody builds from deviceName to /control/system of the
	 * selected device.
	 */
	public void sendSystemCommand(ResultCallBack<JSONObject> call, String deviceName) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/control/system");
			String body = ChannelMessageBuilder.buildRenameBody(deviceName);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void getPower(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(), "/query/system");
			// The null payload is cast so that the JSONObject overload of buildBody is chosen.
			String body = ChannelMessageBuilder.buildBody("GET_POWER", (JSONObject) null, 4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * If jsonString is not valid JSON, the JSONException is only printed. The callback is then
	 * never called, so a caller waiting on it gets no answer.
	 */
	public void controlAlarmJson(ResultCallBack<JSONObject> call, String jsonString) {
		Device device = requireDevice(call);
		if (device != null) {
			try {
				String url = ChannelMessageBuilder.deviceUrlWithPath(DeviceManager.getSelectedDevice(),
						"/control/alarm");
				String body = ChannelMessageBuilder.buildAlarmSetBody(new JSONObject(jsonString));
				ChannelOperation op = new ChannelOperation(url, null, body);
				op.setListener(call);
				addRequest(op.createRequest());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses createRequest(true), as do skip, setPlayMode, setRegion, play and pause. Every other
	 * operation here uses the no-argument form.
	 */
	public void setRenderList(List<LabeledCount> list, ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/render");
			String body = ChannelMessageBuilder.buildSetVolumeBody(list);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}

	}

	/**
	 * The time value goes unchanged to buildSeekRelTimeBody and is sent to /control/render.
	 */
	public void seek(long time, ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/render");
			String body = ChannelMessageBuilder.buildSeekRelTimeBody(time);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Passes the relTime string to buildSeekTrackBody; the request goes to /control/render like
	 * seek.
	 */
	public void setRenderValue(ResultCallBack<JSONObject> call, String relTime) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/render");
			String body = ChannelMessageBuilder.buildSeekTrackBody(relTime);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * backward true makes skip send the PREVIOUS command; next passes false and sends NEXT.
	 */
	public void previous(ResultCallBack<JSONObject> call) {
		skip(call, true);
	}

	public void next(ResultCallBack<JSONObject> call) {
		skip(call, false);
	}

	/**
	 * Both the command name and the backward flag go to buildSwitchMusicBody.
	 */
	public void skip(ResultCallBack<JSONObject> call, boolean backward) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildSwitchMusicBody(backward ? "PREVIOUS"
					: "NEXT", backward);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}
	}

	/**
	 * The URL and body are logged before sending, and the request uses the flagged createRequest
	 * form.
	 */
	public void setPlayMode(PlayModeController.SetPlayModeCallback call, String playMode) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildSetPlayModeBody("SET_PLAYMODE", playMode);
			Logger.debug(tagString, "setPlayMode:" + url + body);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}
	}

	/**
	 * Only the exact command name SET_REGION goes to /control/system. Any other name goes to
	 * /query/system with the same body builder. commandName must not be null, because equals is
	 * called on it.
	 */
	public void setRegion(CommandCallBack call, String commandName, LocationBean locationBean) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = "";
			if (commandName.equals("SET_REGION")) {
				url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/system");
			} else {
				url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/system");
			}
			String body = ChannelMessageBuilder.buildSyncDistrictBody(commandName, locationBean);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}
	}

	/**
	 * isFavorite and the metadata go to buildFavoriteBody; the request goes to /control/audio.
	 */
	public void setMediaMetadata(ResultCallBack<JSONObject> call, MediaMetadata metadata,
			boolean isFavorite) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildFavoriteBody(metadata, isFavorite);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Also called from loadServices after a successful full-status query, with
	 * QueryServicesCallback handling the reply.
	 */
	public void queryServices(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/service");

			String body = ChannelMessageBuilder.buildListServiceBody();

			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			JsonObjectRequest req = op.createRequest();
			// Volley retry policy: 10 s per attempt, up to 10 retries, backoff multiplier 0 so
			// the timeout never grows. The worst case is 11 attempts, about 110 s, before
			// onException.
			req.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 10, 0f));
			addRequest(req);
		}
	}

	/**
	 * Sends the body from buildRemoveServiceBody to /control/service; updateService sends the body
	 * from buildAddServiceBody to the same path.
	 */
	public void sendService(MusicService service, ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/service");
			String body = ChannelMessageBuilder.buildRemoveServiceBody(service);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void updateService(MusicService service, ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/service");
			String body = ChannelMessageBuilder.buildAddServiceBody(service);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Reached only through subscribeWith in the shown code, each time with a SubscribeCallback.
	 */
	public void requestSubscription(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/subscribe");

			String body = ChannelMessageBuilder.buildSubscribeBody();
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			JsonObjectRequest req = op.createRequest();
			// 8 s per attempt with one retry and no backoff. An unreachable device fails after two
			// attempts, about 16 s, and SubscribeCallback then counts the failure.
			req.setRetryPolicy(new DefaultRetryPolicy(8 * 1000, 1, 0f));
			addRequest(req);
		}
	}

	/**
	 * The body asks for all status. GetAllStatusCallback parses the reply's data and its first
	 * instance.
	 */
	public void queryAudio(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/audio");

			String body = ChannelMessageBuilder.buildGetAllStatusBody();
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * play and pause differ only in the flag passed to buildPlayPauseBody: true for play, false
	 * for pause.
	 */
	public void play(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildPlayPauseBody(true);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}
	}

	public void pause(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");

			String body = ChannelMessageBuilder.buildPlayPauseBody(false);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest(true));
		}
	}

	/**
	 * Takes a raw ResultCallBack. As in controlAlarmJson, invalid JSON is only printed and the
	 * callback is not called.
	 */
	public void setAlarmTiming(ResultCallBack call, String jsonString) {
		Device device = requireDevice(call);
		if (device != null) {
			try {
				String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/alarm");
				String body = ChannelMessageBuilder.buildBody("ALARM_TIMING", new JSONObject(
						jsonString), 4.5f);
				ChannelOperation op = new ChannelOperation(url, null, body);
				op.setListener(call);
				addRequest(op.createRequest());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same ALARM_TIMING command as setAlarmTiming, but with a null payload and sent to
	 * /query/alarm.
	 */
	public void queryAlarmTiming(ResultCallBack<JSONObject> call) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/alarm");
			String body = ChannelMessageBuilder.buildBody("ALARM_TIMING", (JSONObject) null, 4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * The metadata, play type and index go to buildAddUriToQueueBody.
	 */
	public void playMediaAt(MediaMetadata metadata, ResultCallBack<JSONObject> call,
			PlayType type, int index) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildAddUriToQueueBody(metadata, type, index);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	/**
	 * isOpen chooses between ALARM_OPEN and ALARM_CLOSE, and data becomes the payload of either
	 * command.
	 */
	public void setAlarmState(boolean isOpen, ResultCallBack<JSONObject> call, JSONObject data) {
		Device device = requireDevice(call);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/alarm");
			String body = ChannelMessageBuilder.buildBody(isOpen ? "ALARM_OPEN"
					: "ALARM_CLOSE", data, 4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(call);
			addRequest(op.createRequest());
		}
	}

	public void playMedia(MediaMetadata metaData, ResultCallBack<JSONObject> callBack,
			PlayType type) {
		Device device = requireDevice(callBack);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			// The metadata and play type go to buildSetAvTransportUriBody. playVoice also uses
			// this method for RADIO.
			String body = ChannelMessageBuilder.buildSetAvTransportUriBody(metaData, type);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callBack);
			addRequest(op.createRequest());
		}
	}

	/**
	 * The device is held weakly. If it has been collected, the callback gets a DeviceException(0)
	 * and null is returned. Every caller then skips sending.
	 */
	private Device requireDevice(ResultCallBack<JSONObject> callBack) {
		Device device = deviceRef.get();
		if (device == null) {
			callBack.onException(new DeviceException(0));
			return null;
		}
		return device;
	}

	/**
	 * Only destroy sets these two fields to null, so this is true exactly after destroy. It logs
	 * each time it reports true.
	 */
	private boolean isKilled() {
		if (timer == null && requestQueue == null) {
			Logger.debug(tagString, "the worker is killed, maybe use new one");
			return true;
		}
		return false;
	}

	/**
	 * The renew flag travels inside the callback and decides whether full status is fetched after
	 * a successful reply.
	 */
	private void subscribeWith(boolean renew) {
		requestSubscription(new SubscribeCallback(renew));
	}

	// renews the subscription after a fixed delay, the expiry is not used
	private void scheduleRenew(int time) {
		// Runs on the Timer's background thread and subscribes again with renew false, so timed
		// renewals never fetch full status again.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				O2ChannelWorker.this.subscribeWith(false);
			}

		};
		// Fixed 23,000 ms delay. For example, an expiry of 60 still gives a renewal after 23 s.
		timer.schedule(task, 1000 * 23);
	}

	/**
	 * Handles each subscribe reply. Success resets the shared failure count and keeps the renewal
	 * chain going; failure either retries or drops the device.
	 */
	private class SubscribeCallback extends O2BaseCallBack {
		private boolean	renew;

		public SubscribeCallback(boolean renew) {
			this.renew = renew;
		}

		@Override
		public void onResponse(JSONObject jsonObject) throws JSONException {
			super.onResponse(jsonObject);

			// Reset before the killed check, so a reply that arrives after destroy still clears
			// the count.
			retryCount = 0;
			if (!isKilled()) {
				// If data or expiry is missing, get or getInt throws JSONException before
				// scheduleRenew, and this reply schedules no renewal.
				JSONObject data = (JSONObject) jsonObject.get("data");

				int time = data.getInt("expiry");
				Assertions.assertTrue(time > 10);
				scheduleRenew(time);
				Logger.debug(tagString, "Subscribe OK");
				// Only the first subscription, made from subscribe with renew true, asks for full
				// status. Retries and timer renewals pass false.
				if (renew) {
					// An empty anonymous SimpleCallback is passed. The Device update and the
					// EventBus posts happen inside GetAllStatusCallback either way.
					getAllStatus(new SimpleCallback() {

					});
				}
			}

		}

		@Override
		public void onException(Exception exception) {
			super.onException(exception);
			// Counts consecutive failures across the whole retry chain. For example, failures 1 to
			// 5 each schedule a new subscribe 1000 ms later. The sixth makes the count 6 > 5, and
			// the device is removed with no further retry.
			retryCount++;
			if (retryCount > MAX_RETRY_COUNT) {
				Logger.warn(tagString, "DEVICELOST: retry subscribe 3 times");
				Device currentDevice = deviceRef.get();
				if (currentDevice == null) {
					// A collected device cannot be removed. The chain stops here, and the error
					// log below is skipped.
					return;
				}
				DeviceManager.getInstance().removeDevice(currentDevice);
				// The selection is cleared too, so later code that reads the selected device does
				// not get the removed one.
				if (currentDevice.equals(DeviceManager.getSelectedDevice())) {
					DeviceManager.selectDevice((Device) null);
				}
			} else {
				// The retry runs asynchronously after 1000 ms with renew false. Errors from that
				// task are ignored.
				TaskHelper.submitAsync(new TaskHelper.Task() {

					@Override
					public void run2() {
						subscribeWith(false);
					}

					@Override
					public void onError(Exception e) {
					}

				}, 1000L);
			}
			// Logged on every failure, including the one that removes the device.
			Logger.error(tagString, "subscribe:" + exception.getLocalizedMessage());
		}

	}

	/**
	 * Queries the audio status of this worker's device. It then asks the selected device, which
	 * may be a different one, for its system info. Neither request waits for the other.
	 */
	public void getAllStatus(Callback<JSONObject, Exception> callback) {
		queryAudio(new GetAllStatusCallback(callback));
		Device selectedDevice = DeviceManager.getSelectedDevice();
		if (selectedDevice != null) {
			// the selected device may have been cleared in the meantime
			selectedDevice.requestSystemInfo();
		}
	}

	/**
	 * Copies the full status reply onto the worker's device, notifies the listener, posts
	 * SET_DEVICE_SUCCESS and loads services. On failure it notifies the listener and posts
	 * SET_DEVICE_FAIL instead.
	 */
	private class GetAllStatusCallback extends O2BaseCallBack {

		private Callback<JSONObject, Exception>	listener;

		public GetAllStatusCallback(Callback<JSONObject, Exception> listener) {
			this.listener = listener;
		}

		@Override
		public void onResponse(JSONObject jsonObject) throws JSONException {
			super.onResponse(jsonObject);

			Logger.error(tagString, "GetAllStatus" + jsonObject);

			JSONObject data = (JSONObject) jsonObject.get("data");
			JSONArray instances = (JSONArray) data.get("instances");
			// Only the first instance is read. An empty instances array makes get(0) throw
			// JSONException before the device is touched.
			JSONObject instance = (JSONObject) instances.get(0);
			Device d = deviceRef.get();

			// MP01 maps to INLAND and MP02 to OVERSEAS. Any other model, or no model key, leaves
			// the location type unchanged.
			if (data.has("model")) {
				if (data.getString("model").equals("MP01")) {
					d.setLocationType(LocationManager.LocationType.INLAND);
				} else if (data.getString("model").equals("MP02")) {
					d.setLocationType(LocationManager.LocationType.OVERSEAS);
				}
			}
			if (data.has("device_mode")) {
				d.setRegion(data.getString("device_mode"));
			}
			if (instance.has("currentPlayMode")) {
				d.setPlayMode(instance.getString("currentPlayMode"));
			}
			// transportState and volume are read with getString and getJSONArray, so a reply
			// without them throws JSONException at this point.
			d.setStatus(MusicModelUtils.parsePlayerStatus(instance.getString("transportState")));
			d.setVolumes(MusicModelUtils.parseVolumes(instance.getJSONArray("volume")));
			// A value of exactly {} (case ignored) with a currentTrack sets that track as the play
			// position with flag true. Any other value, or {} without currentTrack, resets the
			// position to -1 with false. Without this key the position is left as it was.
			if (instance.has("av_transport_uri_metadata")) {
				if ("{}".equalsIgnoreCase(instance.getString("av_transport_uri_metadata"))
						&& instance.has("currentTrack")) {
					LastUpdateManager.getInstance().setPlayPosition(
							instance.getInt("currentTrack"), true);
				} else {
					LastUpdateManager.getInstance().setPlayPosition(-1, false);
				}
			}
			// A reply without relTime sets the progress to 0.
			d.setProgress(instance.has("relTime") ? MusicModelUtils.parseRelTime(instance) : 0);
			// open the alarm ringing screen if an alarm is ringing
			if (data.has("saveAlarmState")) {
				JSONObject state = data.getJSONObject("saveAlarmState");
				// equals compares against a boxed Integer -1 and Boolean true. Values of other
				// types, such as strings, do not match, and the screen is not opened.
				if (!state.get("alarmID").equals(-1) && state.get("ringUp").equals(true)) {
					O2PlayerApplication application = O2PlayerApplication.getInstance();
					Intent intent = new Intent(application, AlarmRingingActivty.class);
					intent.putExtra("jsonString", state.toString());
					// NEW_TASK is needed because the application context, not an activity, starts
					// the screen. SINGLE_TOP makes Android reuse the ringing screen if it is
					// already on top instead of stacking another.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					O2PlayerApplication.getInstance().startActivity(intent);
				}
			}
			if (data.has("last_updates")) {
				// Passes the last_updates array to LastUpdateManager as the stored update ids.
				LastUpdateManager.getInstance().restoreUpdateIds(data.getJSONArray("last_updates"));
			}
			// The track duration is lifted to the top level of the instance before updateFromJson
			// copies the status onto the device.
			JSONObject currentMetadata = instance.optJSONObject("currentTrackMetaData");
			if (currentMetadata != null) {
				if (currentMetadata.has("res")) {
					JSONObject res = (JSONObject) currentMetadata.get("res");
					if (res.has("duration")) {
						String msg = res.getString("duration");
						Assertions.assertNotNull(msg);
						// Overwrites any duration already present at the top level of the
						// instance. Nothing is lifted when currentTrackMetaData, res or duration
						// is absent.
						instance.put("duration", msg);
					}
				}
			}
			// Runs after the duration has been lifted, so updateFromJson sees it at the top level
			// of the instance.
			d.updateFromJson(instance);
			Logger.debug(tagString, "GetAllStaus OK");
			// The listener learns of success before the SET_DEVICE_SUCCESS event is posted and
			// before services are requested.
			listener.handleInput(jsonObject);
			// The selected device is marked, not necessarily the one this worker serves. Nothing
			// is marked if no device is selected.
			Device selectedDevice = DeviceManager.getSelectedDevice();
			if (selectedDevice != null) {
				selectedDevice.versionFetched = true;
			}
			EventBus.getDefault().post(new Events.TagEvent("SET_DEVICE_SUCCESS"));
			// Services are loaded only after a successful status query; a failed query skips them.
			loadServices();
		}

		@Override
		public void onException(Exception exception) {
			super.onException(exception);
			// The listener gets the exception before the selected device is marked and before the
			// failure event is posted.
			listener.handleResult(exception);
			// This marks the selected device, if one is still selected when the failure arrives.
			Device selectedDevice = DeviceManager.getSelectedDevice();
			if (selectedDevice != null) {
				selectedDevice.versionFetched = false;
			}
			EventBus.getDefault().post(new Events.TagEvent("SET_DEVICE_FAIL"));
		}
	}

	public void playMediaRange(MediaMetadata metaData, PlayType type,
			ResultCallBack<JSONObject> callBack, int start, int end) {
		Device device = requireDevice(callBack);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			// start and end go to buildAddUriToQueueSeekBody together with the metadata and play
			// type.
			String body = ChannelMessageBuilder.buildAddUriToQueueSeekBody(metaData, type, start,
					end);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callBack);
			addRequest(op.createRequest());
		}
	}

	private void loadServices() {
		queryServices(new QueryServicesCallback());
	}

	/**
	 * Stores the device's music service list from the reply and broadcasts the change.
	 */
	private class QueryServicesCallback extends O2BaseCallBack {
		@Override
		public void onResponse(JSONObject jsonObject) throws JSONException {
			super.onResponse(jsonObject);
			// data is the text field filled by the base class. If it is null or empty, the
			// device's services stay unchanged and nothing is broadcast.
			if (!TextUtils.isEmpty(data)) {
				JSONArray serviceArray = new JSONArray(data);
				Logger.debug("MusicService:", "" + serviceArray.toString());
				List<MusicService> services = MusicModelUtils.parseServices(serviceArray);
				Device currentDevice = deviceRef.get();
				Assertions.assertNotNull(currentDevice);
				currentDevice.setServices(services);
				// Broadcast after setServices, so receivers can read the new list.
				LocalBroadcastHelper.broadcastServiceChanged(currentDevice);
			}
		}

		@Override
		public void onException(Exception exception) {
			super.onException(exception);
			Logger.error(tagString, "subscribe:" + exception.getLocalizedMessage());
		}
	}

	/**
	 * Sends the body that buildSmartRadioBody builds from metadata to /control/audio. A null
	 * metadata sends nothing.
	 */
	private void playStream(MediaMetadata metadata, ResultCallBack callback, PlayType type) {
		Assertions.assertNotNull(metadata);
		Device device = requireDevice(callback);
		if (device != null && metadata != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildSmartRadioBody(metadata);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	/**
	 * Closes the dialog on any outcome. A non-zero code or a failure shows a request_failed toast
	 * and refreshes the activity's pager; the activity must be a FragmentChangeActivity, or the
	 * cast throws ClassCastException.
	 */
	class PlayVoiceCallback extends O2BaseCallBack {

		private Dialog	dialog;
		private Activity activity;

		public PlayVoiceCallback(Dialog dialog, Activity activity) {
			this.dialog = dialog;
			this.activity = activity;
		}

		@Override
		public void onResponse(JSONObject jsonObject) throws JSONException {
			super.onResponse(jsonObject);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// code is set by the base class from the reply, and only 0 is treated as success here.
			if (code == 0) {
				Logger.debug(tagString, "PlayVoiceCallBake  ok");
			} else {
				Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
				((FragmentChangeActivity)activity).pagerAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onException(Exception exception) {
			super.onException(exception);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
			((FragmentChangeActivity)activity).pagerAdapter.notifyDataSetChanged();
		}


	}

	/**
	 * RADIO goes through playMedia and STREAM through playStream. Any other type sends nothing,
	 * and the dialog stays open.
	 */
	public void playVoice(Activity activity, MediaMetadata metaData, PlayType type, Dialog dialog) {
		PlayVoiceCallback callback = new PlayVoiceCallback(dialog, activity);
		if (type == PlayType.RADIO) {
			playMedia(metaData, callback, type);
		} else if (type == PlayType.STREAM) {
			playStream(metaData, callback, type);
		}
	}
	
	/**
	 * When the device is gone, the callback receives two exceptions: DeviceException(0) from
	 * requireDevice, then DEVICE_NULL.
	 */
	public void setAlarmInvalid(ResultCallBack<JSONObject> callBack, String jsontext) {
		Device device = requireDevice(callBack);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/alarm");
			// jsontext is passed as a string to buildBodyWithString, unparsed, so invalid JSON
			// raises no exception here.
			String body = ChannelMessageBuilder.buildBodyWithString("ALARM_INVALID", jsontext,
					4.5f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callBack);
			addRequest(op.createRequest());
		} else {
			callBack.onException(new Exception("DEVICE_NULL"));
		}
	}

	public void createGroup(ResultCallBack<JSONObject> callback, CreateMultiRoomBean bean) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/group");
			// The bean goes to buildCreateMultiRoomBody and the request goes to /control/group,
			// the path every group change here uses.
			String body = ChannelMessageBuilder.buildCreateMultiRoomBody(bean);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void setGroupSlaves(ResultCallBack<JSONObject> callback, List<SlaveBean> slaveBeans) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/group");
			// The slave list goes to buildJoinMultiRoomBody.
			String body = ChannelMessageBuilder.buildJoinMultiRoomBody(slaveBeans);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void updateGroup(ResultCallBack<JSONObject> callback, MultiRoomItem slave) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/group");
			// Sends the body that buildLeaveMultiRoomBody builds from the given item.
			String body = ChannelMessageBuilder.buildLeaveMultiRoomBody(slave);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void queryGroups(ResultCallBack<JSONObject> callback) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/group");
			// get_all with a null payload and 5.0f, sent to /query/group; this is the only
			// buildBody call here that does not pass 4.5f.
			String body = ChannelMessageBuilder.buildBody("get_all", (JSONObject) null, 5.0f);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void removeGroup(ResultCallBack<JSONObject> callback, String masterUID) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/group");
			// masterUID goes to buildDestroyMultiRoomBody.
			String body = ChannelMessageBuilder.buildDestroyMultiRoomBody(masterUID);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void setTracks(ResultCallBack<JSONObject> callback, List<TrackBean> tracks) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			// The track list goes to buildSetTrackBody and the request goes to /control/audio.
			String body = ChannelMessageBuilder.buildSetTrackBody(tracks);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void setGroupVolumes(ResultCallBack<JSONObject> callback, List<MultiRoomVolume> volumes) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/render");
			// Group volumes are sent to /control/render, the same path as setRenderList, but built
			// by buildMultiRoomVolumeBody.
			String body = ChannelMessageBuilder.buildMultiRoomVolumeBody(volumes);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void setGroupAudio(ResultCallBack<JSONObject> callback, List<MultiRoomItem> items) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			// setGroupAudio and setGroupPlayback both send a list of group items to
			// /control/audio. They differ only in the builder: multi-room play here, multi-room
			// pause below.
			String body = ChannelMessageBuilder.buildMultiRoomPlayBody(items);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void setGroupPlayback(ResultCallBack<JSONObject> callback, List<MultiRoomItem> items) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/audio");
			String body = ChannelMessageBuilder.buildMultiRoomPauseBody(items);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void sendPlaylist(ResultCallBack callback, PlayListBean bean) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// Takes a raw ResultCallBack. The playlist bean goes to buildCreatePlaylistBody and
			// the request goes to /control/media_server.
			String body = ChannelMessageBuilder.buildCreatePlaylistBody(bean);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void queryMediaServer(ResultCallBack<JSONObject> callback, String uri, int from, int to) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/query/media_server");
			// The uri and the from and to values go to buildGetMetadataBody. This is the only call
			// here that uses /query/media_server.
			String body = ChannelMessageBuilder.buildGetMetadataBody(uri, from, to);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void removeMediaItems(ResultCallBack<JSONObject> callback, String uri,
			List<RemoveMediaBean.Entity> list) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// The uri and the entity list go to buildRemoveMediaBody.
			String body = ChannelMessageBuilder.buildRemoveMediaBody(uri, list);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void addMediaItems(ResultCallBack<JSONObject> callback, String uri,
			List<MediaMetadata> list) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// The media list is added to the playlist at uri through buildAddMediaToPlaylistBody.
			String body = ChannelMessageBuilder.buildAddMediaToPlaylistBody(uri, list);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void clearMediaServer(ResultCallBack<JSONObject> callback, String uri) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// The body comes from buildRemovePlaylistBody with the given uri.
			String body = ChannelMessageBuilder.buildRemovePlaylistBody(uri);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void browseMediaServer(ResultCallBack<JSONObject> callback, String title, String uri,
			int start, int max, String sortField) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// Sent to /control/media_server with the body from buildReorderTracksBody. title, uri,
			// start, max and sortField are passed through unchanged.
			String body = ChannelMessageBuilder.buildReorderTracksBody(title, uri, start, max,
					sortField);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

	public void updateMediaServer(String title, String uri, String iconUrl,
			ResultCallBack callback) {
		Device device = requireDevice(callback);
		if (device != null) {
			String url = ChannelMessageBuilder.deviceUrlWithPath(device, "/control/media_server");
			// title, uri and iconUrl go to buildUpdatePlaylistBody. Like sendPlaylist, it takes a
			// raw ResultCallBack.
			String body = ChannelMessageBuilder.buildUpdatePlaylistBody(title, uri, iconUrl);
			ChannelOperation op = new ChannelOperation(url, null, body);
			op.setListener(callback);
			addRequest(op.createRequest());
		}
	}

}
