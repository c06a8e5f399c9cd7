/*
 * Builds, signs and sends GET requests for the SDK and records failures as error codes on a
 * BaseObject. requestAndParse rebases the URL with withBaseHost, and buildSignedUrl adds either an
 * access token or a timestamp, session key and MD5 sign to the query. executeAndParse then checks
 * the network and runs the request on a fresh client with preemptive Basic auth and an optional
 * proxy, and parseResponse turns the HTTP status into a body string or an error code.
 * normalizeErrorCode separately folds server status codes into the same code set.
 */
package com.baidu.music.net;

import android.content.Context;

import com.baidu.util.Md5Util;
import com.baidu.util.StringUtils;
import com.baidu.music.AppConfig;
import com.baidu.music.MusicSdk;
import com.baidu.music.auth.OAuthHelper;
import com.baidu.music.util.Base64Encoder;
import com.baidu.music.util.Logger;
import com.baidu.music.util.NetworkUtils;
import com.baidu.music.util.StreamReader;
import com.baidu.music.model.BaseObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 处理http请求的工具类
 *
 */
public class HttpHelper {

	/**
	 * Builds a new client for every call; on an IOException it logs the error, aborts the request
	 * to release its connection and rethrows the exception to the caller.
	 */
	private static HttpResponse executeRequest(Context context,
			HttpRequestBase request, boolean useAuth) throws IOException {
		HttpResponse httpResponse = null;
		try {
			Logger.d("HttpHelper","request : " + request.getURI().getHost() + request.getURI().getPath());
			request.addHeader("Accept-Encoding", "gzip");
			DefaultHttpClient httpClient = createDefaultClient();
			if (useAuth) {
				// Index 0 puts the Basic auth interceptor ahead of any other request interceptors.
				httpClient.addRequestInterceptor(new BasicAuthInterceptor(), 0);
			}
			NetworkUtils.applyHttpParams(context, httpClient.getParams());
			final HttpHost proxy = NetworkUtils.getProxy(context);
			// Only when a proxy is configured, this adds a Basic Authorization header built from
			// the fixed bytes above and makes the proxy the default route.
			if (proxy != null) {
				byte[] bytesUsername = ("PROXY_USER:PROXY_PASSWORD").getBytes();
				request.addHeader("Authorization", "Basic " + Base64Encoder.encode(bytesUsername));
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			httpResponse = httpClient.execute(request);
		} catch (IOException e) {
			Logger.e("HttpHelper","execute IOException : " + e.getMessage());
			request.abort();
			throw e;
		}
		return httpResponse;
	}

	/**
	 * Signs against the rebased URL and sends a fixed User-Agent header.
	 */
	private static HttpGet buildGetRequest(Context context, String baseUrl,
			int sign, HashMap<String, String> parameters) {
		String url = buildSignedUrl(context, withBaseHost(baseUrl), sign, parameters);
		HttpGet request = new HttpGet(url);
		request.addHeader("User-Agent", "1");
		return request;
	}

	/**
	 * Mutates the caller's map when one is given. Mode 3 adds only the stored user access token;
	 * mode 1 signs with the public client-credentials session, and any other mode signs with the
	 * user session. The sign covers every parameter present, including all_resource, timestamp and
	 * session_key, and is added only afterwards, so it never covers itself.
	 */
	private static String buildSignedUrl(Context context, String baseUrl,
			int sign, HashMap<String, String> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}

		int status = MusicSdk.getInstance().getStatus();
		// all_resource is sent only for a positive SDK status.
		if (status > 0) {
			parameters
					.put("all_resource", String.valueOf(status));
		}

		if (sign == 3) {
			parameters
					.put("access_token", OAuthHelper
							.getStoredToken(context,
									"user_implicit_grant_token")
							.getAccessToken());
		} else {
			// A new formatter on each call keeps SimpleDateFormat, which holds mutable state, out
			// of shared use; the stamp follows the pattern yyyy-MM-dd HH:mm:ss in the default time
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date nowTime = new Date();
			parameters.put("timestamp", sdf.format(nowTime));

			String secret;
            if (sign == 1) {
				parameters.put("session_key",
						OAuthHelper
								.getStoredToken(
										context,
										"public_client_credentials_token")
								.getSessionKey());
				secret = OAuthHelper.getStoredToken(context,
						"public_client_credentials_token")
						.getSessionSecret();
			} else {
				parameters
						.put("session_key",
								OAuthHelper
										.getStoredToken(
												context,
												"user_implicit_grant_token")
										.getSessionKey());
				secret = OAuthHelper.getStoredToken(context,
						"user_implicit_grant_token")
						.getSessionSecret();
			}
			String sig = signParams(parameters, secret);
			parameters.put("sign", sig);
		}
		StringBuilder builder = new StringBuilder();
		// No '?' or '&' is inserted, so baseUrl has to end with its own separator for the query to
		// attach.
		builder.append(baseUrl).append(buildQueryString(parameters));
		return builder.toString();
	}

	/**
	 * Puts the base given by the system property "o2player.musicsdk.base" (for example
	 * "http://127.0.0.1:8099"), read at each call, in place of the scheme and host of url; without
	 * the property the url is kept as the code names it.
	 */
	public static String withBaseHost(String url) {
		String base = System.getProperty("o2player.musicsdk.base");
		int hostStart = url == null ? -1 : url.indexOf("://");
		if (StringUtils.isEmpty(base) || hostStart < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		String path = pathStart < 0 ? "" : url.substring(pathStart);
		return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
	}

	/**
	 * Keys are written raw and values are URL-encoded with AppConfig.charset, with a null value
	 * written as empty text. Order follows HashMap iteration, and the leading '&' is cut off, so
	 * {a="x y"} gives "a=x+y".
	 */
	public static String buildQueryString(HashMap<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);
			if (value == null)
				value = "";
			try {
				value = URLEncoder.encode(value, AppConfig.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&").append(key).append("=").append(value);
		}
		return sb.substring(1);
	}

	private static String signParams(HashMap<String, String> parameters,
			String secret) {
		// Sorting by key in a TreeMap makes the signature independent of HashMap order. Pairs are
		// joined as key=value with no separator and without URL-encoding, then the secret is
		// appended: {b=2, a=1} with secret s hashes "a=1b=2s".
		Map<String, String> params = new TreeMap<String, String>(parameters);
		Set<String> keys = params.keySet();
		StringBuilder base = new StringBuilder();
		for (String key : keys) {
			base.append(key).append("=").append(params.get(key));
		}
		base.append(secret);
		return Md5Util.md5(base.toString());
	}

	/**
	 * Sets thirty-second connect and read timeouts and follows redirects.
	 */
	public static final DefaultHttpClient createDefaultClient() {
		return createClient(30, true);
	}

	public static final DefaultHttpClient createClient(int timeout,
			boolean redirecting) {
		DefaultHttpClient client = new DefaultHttpClient();
		final BasicHttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		// Timeouts are given in seconds and converted to milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, timeout * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, redirecting);
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setTcpNoDelay(httpParams, false);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		client.setParams(httpParams);
		return client;
	}

	/**
	 * Always sends with the Basic auth interceptor. Returns the body on success and empty text
	 * otherwise: -900 when no network is available, -901 for an IOException whose message ends
	 * with "timed out", and -907 for any other IOException.
	 */
	private static String executeAndParse(Context context,
			HttpRequestBase request, BaseObject object) {
		final String ERROR_TAG = "HttpHelper";
		String response = "";
		if (!NetworkUtils.isNetworkAvailable(context)) {
			object.setErrorCode(-900);
			return response;
		}
		try {
			HttpResponse httpResponse = executeRequest(context, request, true);
			response = parseResponse(object, httpResponse);
		} catch (IOException e) {
			String errInfo = e.getMessage();
			Logger.e(ERROR_TAG,"executeAndParse IOException : " + errInfo);
			if (StringUtils.isEmpty(errInfo) || !errInfo.endsWith("timed out"))
				object.setErrorCode(-907);
			else {
				object.setErrorCode(-901);
			}
		}
		return response;
	}

	/**
	 * object may be null only on a 200 status, because every other branch calls setErrorCode on
	 * it. A 200 whose body cannot be read returns null rather than empty text and sets -907.
	 */
	private static String parseResponse(BaseObject object,
			HttpResponse httpResponse) {
		final String ERROR_TAG = "HttpHelper";
		String response = "";
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		Logger.d(ERROR_TAG,"statusCode: " + statusCode);
		switch (statusCode) {
		case HttpStatus.SC_OK:
			try {
				response = StreamReader.readToString(httpResponse.getEntity());
				Logger.d(ERROR_TAG,"response: " + response);
			} catch (IOException e) {
				response = null;
				if (object != null)
					object.setErrorCode(-907);
			}
			break;
		// 400, 401 and 408 map to -904, -905 and -901 without reading the body.
		case HttpStatus.SC_BAD_REQUEST:
			object.setErrorCode(-904);
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			object.setErrorCode(-905);
			break;
		case HttpStatus.SC_REQUEST_TIMEOUT:
			object.setErrorCode(-901);
			break;
		default:
			object.setErrorCode(-907);
			// Must read the entire response for connection to be reuseable.
			try {
				httpResponse.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}

		return response;
	}

	// Maps server status codes onto the SDK's own error codes.
	public static void normalizeErrorCode(BaseObject object) {

		if (object == null) {
			return;
		}

		switch (object.getErrorCode()) {
		// These server codes map to -905, the same code parseResponse gives for HTTP 401, and
		// 22005 below maps to -904, the code for HTTP 400.
		case 100:
		case 101:
		case 102:
		case 104:
		case 110:
		case 111:
		case 112:
			object.setErrorCode(-905);
			break;
		case 22005:
			object.setErrorCode(-904);
			break;
		case 22331:
			object.setErrorCode(22001);
			break;
		case 22900:
		case 22901:
		case 22902:
		case 22903:
		case 22904:
			object.setErrorCode(-903);
			break;
		case 22905:
			object.setErrorCode(-906);
			break;
		// -800 and 22000 both become 50000, the code VipProduct.parse checks for; codes not listed
		// keep their value.
		case -800:
		case 22000:
			object.setErrorCode(50000);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the raw response text. It sets only network and HTTP error codes on object and
	 * neither calls normalizeErrorCode nor parses the body into object.
	 */
	public static String requestAndParse(Context context, String baseUrl,
			int sign, HashMap<String, String> parameters, BaseObject object) {
		HttpGet request = buildGetRequest(context, baseUrl, sign, parameters);

		String response = executeAndParse(context, request, object);
		return response;
	}
}
