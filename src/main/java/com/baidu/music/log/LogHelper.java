/*
 * Builds tracking URLs as chains of key=value segments joined by "&", using values from device
 * info, network state, a stored token and session timing. Each URL is either fetched with an HTTP
 * GET through a job on SerialPool, or stored encrypted as a row in the local log database. One
 * instance per process keeps the Context in a static field, plus timing and tag fields that
 * callers fill in before building a URL. markStartTime sets the start, s2lParam turns it into an
 * elapsed time, and reset clears the timing again. The marker file that decides first launch is
 * created by firstLaunchParam or markFirstLaunch, so the order of those calls decides which events
 * see a first launch.
 */
package com.baidu.music.log;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.music.auth.OAuthHelper;
import com.baidu.music.net.HttpHelper;
import com.baidu.music.threadpool.Job;
import com.baidu.music.threadpool.SerialPool;
import com.baidu.music.util.AESUtil;
import com.baidu.music.util.DeviceInfo;
import com.baidu.music.util.Logger;
import com.baidu.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogHelper {
	private static LogHelper instance = null;
	private DeviceInfo deviceHelper = null;
	private static Context context = null;
	/**
	 * saveToDb compares this against 20 and stops storing rows once it reaches that value.
	 */
	private int recordCount = -1;

	private int pid = 121;
	private String ref = "sdk";
	private String cuid = "";
	private String deviceInfo = "";
	public int statusCode = -1;
	private String unusedText = ""; // 统计未使用的字段
	/**
	 * A value of -1 marks the time as unset, and longParam then writes the key with an empty
	 * value.
	 */
	public long timestamp = -1;
	public long sessionTime = -1;
	public long launchTime = -1;
	public long zeroValue = 0;
	public long resetTime = -1;
	public String openState = "open";
	public String appName = "music";
	private static DefaultHttpClient httpClient;
	/**
	 * These three are appended to buildLogUrl output only when they are non-null.
	 */
	public String tacticsId = null;
	public String listenType = null;
	public String listenTypeId = null;
	
	/**
	 * The Context goes into a static field that every instance method reads, and the shared HTTP
	 * client is created here.
	 */
	private LogHelper(Context context) {
		this.context = context;
		deviceHelper = new DeviceInfo(context);
		httpClient = HttpHelper.createDefaultClient();
	}

	/**
	 * Only the Context from the first call is kept; later arguments are ignored.
	 */
	public static synchronized LogHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogHelper(context);
		}
		return instance;
	}

	/**
	 * Returns true when url is empty, since nothing is sent, and true for any HTTP status that
	 * comes back. It returns false only when execute throws. In that case the request is aborted
	 * so its connection is released.
	 */
	public static boolean sendRequest(DefaultHttpClient httpClient, String url) {
		boolean ret = true;

		if (!StringUtils.isEmpty(url)) {
			// 此处将空格转为%20
			HttpGet getRequest = new HttpGet(HttpHelper.withBaseHost(url.replace(" ", "%20")));
			try {
				HttpResponse response = httpClient.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				Logger.d("LogHelper", "+++sendUrl,statuscode:" + statusCode + ",url:" + url);
			} catch (IllegalArgumentException illegal) {
				Logger.d("LogHelper", "+++Arg exception trying to execute request for  : "
						+ illegal);
				getRequest.abort();
				ret = false;
			} catch (IOException io) {
				Logger.d("LogHelper", "IOException trying to execute request for " + io);
				getRequest.abort();
				ret = false;
			} catch (Exception ex) {
				Logger.d("LogHelper", "Exception trying to execute request for " + ex);
				getRequest.abort();
				ret = false;
			}
		}

		return ret;
	}

	public void sendInBackground(final String url, String taskName) {

		// The fetch runs in a Job's doWork, so the caller returns at once; the boolean from
		// sendRequest is discarded.
		SerialPool.execute(new Job() {
			
			@Override
			protected void doWork() {
				if (StringUtils.isEmpty(url)) {
					return;
				}
				try {
					// Each job builds a new client and stores it in the shared static field before
					// using it.
					httpClient = HttpHelper.createDefaultClient();
					sendRequest(httpClient, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Returns true when there is nothing to store or after a row is inserted, and false only when
	 * recordCount has reached 20. For example, type 10 with a URL stores action "action=install"
	 * next to the encrypted URL.
	 */
	public boolean saveToDb(int type, String urlParam) {

		if (StringUtils.isEmpty(urlParam)) {
			return true;
		}

		String actionStr = this.actionName(type);
		if (StringUtils.isEmpty(actionStr)) {
			return true;
		}

		Logger.d("LogHelper", "+++writeUrltoDb..");

		if (recordCount >= 20) {
			return false;
		}

		ContentValues values = new ContentValues();
		// If encryption throws, log_data stays out of the values and the row is still inserted
		// with only its action.
		try {
			values.put("log_data",
					AESUtil.encrypt("YOUR_LOG_CIPHER_KEY", urlParam));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		values.put("action", actionStr);
		LogDbWriter.insert2(context, values);

		return true;
	}

	/**
	 * Maps event codes to "action=<name>", with 11 mapped to localplay. A code with no mapping,
	 * such as 13, yields "action=" because stringParam keeps the key for an empty value.
	 */
	public String actionName(int type) {
		String action = "";

		if (type == 0) {
			action = "start";
		} else if (type == 1) {
			action = "play";
		} else if (type == 11) {
			action = "localplay";
		} else if (type == 2) {
			action = "dl";
		} else if (type == 3) {
			action = "lrc";
		} else if (type == 4) {
			action = "img";
		} else if (type == 5) {
			action = "af";
		} else if (type == 6) {
			action = "cf";
		} else if (7 == type) {
			action = "setting";
		} else if (8 == type) {
			action = "search";
		} else if (9 == type) {
			action = "share";
		} else if (10 == type) {
			action = "install";
		}

		return stringParam("action", action);
	}

	/**
	 * Segment order is fixed: pid, ref, type (three segments), mod, cuid, dm, ns, time, source,
	 * with no trailing "&".
	 */
	public String buildUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://click.stats.example/v.gif").append("?");
		sb.append(pidParam()).append("&");
		sb.append(refParam()).append("&");
		sb.append(typeParams()).append("&");
		sb.append(modParam()).append("&");
		sb.append(cuidParam()).append("&");
		sb.append(deviceModelParam()).append("&");
		sb.append(networkParam()).append("&");
		sb.append(timeParam()).append("&");
		sb.append(sourceParam());

		return sb.toString();
	}

	public String versionParam() {
		String appver = "";
		try {
			// Uses the installed package's versionName; any failure, such as a lookup error, gives
			// "ver=".
			appver = stringParam(
					"ver",
					context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName);
		} catch (Exception ex) {
			ex.printStackTrace();
			appver = stringParam("ver", null);
		}

		return appver;
	}

	public String cuidParam() {
		// Reads the id from DeviceInfo on every call and overwrites the cached cuid field.
		cuid = DeviceInfo.getCuid(context);
		return stringParam("cuid", cuid);
	}

	public String pidParam() {
		return longParam("pid", this.pid);
	}

	public String refParam() {
		return stringParam("ref", this.ref);
	}

	public String timeParam() {
		// Wall-clock milliseconds when the URL is built, not when the event happened.
		return longParam("time", System.currentTimeMillis());
	}

	public String sourceParam() {
		return stringParam("source", "online");
	}

	/**
	 * Encrypts the stored client-credentials access token with AESUtil and emits it as mcs.
	 */
	private String mcsParam() {
		String mcsId = OAuthHelper.getStoredToken(context, "public_client_credentials_token").getAccessToken();
		String mcsParam = null;
		try {
			mcsParam = stringParam("mcs", AESUtil.encrypt("YOUR_LOG_CIPHER_KEY", mcsId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mcsParam;
	}

	/**
	 * Produces "type=7&mc=<token>&mcs=<encrypted token>", so buildUrl gets three segments from
	 * this one call.
	 */
	public String typeParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("type").append("=").append("7");
		sb.append("&").append(mcParam());
		sb.append("&").append(mcsParam());
		return sb.toString();
	}

	public String modParam() {
		return stringParam("mod", "android");
	}

	public String deviceModelParam() {
		// The device name is fetched once and cached in deviceInfo, which uaParam shares.
		if (deviceInfo == null || deviceInfo.length() == 0) {
			deviceInfo = DeviceInfo.getDeviceName();
		}
		return stringParam("dm", deviceInfo);
	}

	public String systemVersionParam() {
		return stringParam("sv",
				DeviceInfo.getSystemVersion());
	}

	/**
	 * Always yields "carrier=" with no value.
	 */
	public String carrierParam() {
		return stringParam("carrier", "");
	}

	public String mcParam() {
		return stringParam("mc",
				OAuthHelper.getStoredToken(context, "public_client_credentials_token").getAccessToken());
	}

	/**
	 * Returns "fl=1" and creates the marker file while the marker is absent, and "fl=0" once it
	 * exists. After the first call, isFirstLaunch turns false.
	 */
	public String firstLaunchParam() {
		StringBuilder sb = new StringBuilder();
		sb.append("fl").append("=");
		if (isFirstLaunch()) {
			sb.append("1");
			try {
				String filePath = context.getFilesDir() + "first_launch";
				File file = new File(filePath);
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			sb.append("0");// 非第一次启动
		}

		return sb.toString();
	}

	/**
	 * True while the marker file is missing; firstLaunchParam and markFirstLaunch create the file
	 * at this same path.
	 */
	public boolean isFirstLaunch() {
		String filePath = context.getFilesDir() + "first_launch";
		File file = new File(filePath);
		return !file.exists();
	}

	public void markFirstLaunch() {
		String filePath = context.getFilesDir() + "first_launch";
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes only non-negative values. For example, ("pid", 121) gives "pid=121" and ("timestamp",
	 * -1) gives "timestamp=".
	 */
	public static String longParam(String key, long value) {
		StringBuilder sb = new StringBuilder();
		sb.append(key).append("=");
		if (value >= 0) {
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * A null or empty value still yields the key, as "key=".
	 */
	public static String stringParam(String key, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(key).append("=");
		if (!StringUtils.isEmpty(value)) {
			sb.append(value);
		}
		return sb.toString();
	}

	// ns 上网方式 2，wifi 1，mobile 0，其他
	public String networkParam() {
		String typeName = "";
		int type = 0;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
		// With no active network the type stays 0, the same as an unrecognised network type.
		if (activeInfo != null) {
			typeName = activeInfo.getTypeName();
			if ("wifi".equalsIgnoreCase(typeName)) {
				type = 2;
			} else if ("mobile".equalsIgnoreCase(typeName)) {
				type = 1;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("ns").append("=");
		sb.append(type);

		return sb.toString();
	}

	// 音乐移动端日志
	public String buildLogUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://log.stats.example/maamonitor/v.gif?");
		sb.append(cuidParam()).append("&");
		sb.append(fromParam()).append("&");
		sb.append(productParam()).append("&");
		sb.append(uaParam()).append("&");
		sb.append(timestampParam()).append("&");
		sb.append(versionParam());
		if (tacticsId != null) {
			sb.append("&").append(stringParam("tactics_id", tacticsId));
		}
		if (listenType != null) {
			sb.append("&").append(stringParam("listen_type", listenType));
		}
		if (listenTypeId != null) {
			sb.append("&").append(stringParam("listen_type_id", listenTypeId));
		}
		
		return sb.toString();
	}

	/**
	 * Uses the key net and the opposite codes from networkParam: wifi 1, mobile 2, anything else
	 * 0.
	 */
	public String netTypeParam() {
		String typeName = "";
		int type = 0;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
		if (activeInfo != null) {
			typeName = activeInfo.getTypeName();
			if ("wifi".equalsIgnoreCase(typeName)) {
				type = 1;
			} else if ("mobile".equalsIgnoreCase(typeName)) {
				type = 2;
			} else {
				type = 0;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("net").append("=");
		sb.append(type);

		return sb.toString();
	}

	public String uaParam() {
		// Shares the cached device name with deviceModelParam, so ua and dm always carry the same
		// text.
		if (deviceInfo == null || deviceInfo.length() == 0) {
			deviceInfo = DeviceInfo.getDeviceName();
		}

		return stringParam("ua", deviceInfo);
	}

	/**
	 * Synchronized so the start time written here is seen by the threads that later read it.
	 */
	public synchronized void markStartTime() {
		timestamp = System.currentTimeMillis();
	}

	public String timestampParam() {
		return longParam("timestamp", timestamp);
	}

	/**
	 * Elapsed milliseconds since markStartTime; for example, a start of 1000 and a current time of
	 * 4500 give s2l=3500. With no start set, the previous sessionTime is reused, and after reset
	 * that is -1, giving "s2l=".
	 */
	public String s2lParam() {
		if (timestamp != -1) {
			sessionTime = System.currentTimeMillis() - timestamp;
		}
		return longParam("s2l", sessionTime);
	}

	public String fromParam() {
		return stringParam("from", "android");
	}

	public String productParam() {
		return stringParam("product", "open");
	}

	/**
	 * Puts the timing fields back to their unset values; tacticsId and the listen fields are left
	 * as they are.
	 */
	public void reset() {
		this.timestamp = -1;
		this.sessionTime = -1;
		this.launchTime = -1;
		this.resetTime = -1;
		this.zeroValue = 0;
	}

	public void setTacticsId(String tacticsId) {
		this.tacticsId = tacticsId;
	}

}
