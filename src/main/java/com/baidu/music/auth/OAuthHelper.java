/*
 * Obtains an OAuth 2.0 client-credentials token over HTTPS, parses the JSON reply, stores the
 * token and reads stored tokens back. fetchClientCredentialsTokenAsync runs
 * fetchClientCredentialsToken on the high-priority pool. That method builds the token URL in
 * requestTokenJson, performs the GET in executeGet, turns the body into an OAuthToken in
 * parseToken and writes it with saveToken. Each token lives in its own private SharedPreferences
 * file named by its key, and getRemainingSeconds and loadToken read the fields back, so the key
 * names in saveToken must stay in step with both readers.
 */
package com.baidu.music.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.util.StringUtils;
import com.baidu.music.AppConfig;
import com.baidu.music.callback.Callbacks.IntCallback;
import com.baidu.music.util.Logger;
import com.baidu.music.model.OAuthException;
import com.baidu.music.net.HttpHelper;
import com.baidu.music.threadpool.HighPriorityPool;
import com.baidu.music.threadpool.Job;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {
	/**
	 * Returns the stored save time plus the stored lifetime, both in seconds, minus the current
	 * time. For example, a token saved at 1000 with a lifetime of 3600 and read at 2000 gives
	 * 2600. If either value was never written it returns -1, and an expired token gives a negative
	 * number.
	 */
	public static long getRemainingSeconds(Context context, String key) {

		SharedPreferences prefs = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);

		long store_time = prefs.getLong("save_time", -1);
		long expire_time = prefs.getLong("expire_time", -1);
		if (store_time != -1 && expire_time != -1) {
			long current_time = System.currentTimeMillis() / 1000;
			long remaining_time = store_time + expire_time - current_time;
			return remaining_time;
		} else {
			return -1;
		}
	}

	/**
	 * Reports the outcome through callback, which may be null. The callback gets 0 on success and
	 * the OAuthException error code otherwise. It also gets 0 when nothing was saved because the
	 * keys were empty or the reply was unusable, and when Job swallows any other exception.
	 */
	public static void fetchClientCredentialsTokenAsync(final Context context,
			final String appKey, final String secretKey, final String scope,
			final IntCallback callback) {

		HighPriorityPool.execute(new Job() {

			// Written on the worker thread in doWork and read in onFinish, which Job posts to the
			// main thread after doWork returns.
			private int errorCode = 0;

			@Override
			protected void doWork() {
				try {
					fetchClientCredentialsToken(context, appKey, secretKey,
							scope);
				} catch (OAuthException e) {
					errorCode = e.getErrorCode();
				}
			}

			@Override
			protected void onFinish() {
				if (callback != null) {
					callback.onResult(errorCode);
				}
			}
		});
	}

	/**
	 * Stores the result under public_client_credentials_token, replacing the previous token. A
	 * failed server certificate check becomes an OAuthException with code 17, and an error member
	 * in the reply becomes one through parseToken. Network failures, other statuses and malformed
	 * JSON leave the stored token as it was.
	 */
	public static void fetchClientCredentialsToken(Context context,
			String appKey, String secretKey, String scope)
			throws OAuthException {
		String json = null;
		Logger.log("OAuthHelper", "requestClientCredentialsToken appkey : "
				+ appKey);

		try {
			json = requestTokenJson(appKey, secretKey, scope);
		} catch (SSLPeerUnverifiedException e) {
			throw new OAuthException(17, e.getMessage());
		}
		if (StringUtils.isEmpty(json)) {
			Logger.log("OAuthHelper", "getClientCredentialsToken json is empty.");
		} else {

			OAuthToken token = parseToken(json);

			// The reply carries no client id or secret, so they are copied from the arguments. A
			// null token from unparseable JSON is still passed on, and saveToken ignores it.
			if (token != null) {
				token.setClientId(appKey);
				token.setClientSecret(secretKey);
			}
			saveToken(context, "public_client_credentials_token",
					token);
		}
	}

	/**
	 * Any key other than the two known ones returns null, and a null key throws
	 * NullPointerException. For a known key the result is never null, even if nothing was saved,
	 * because loadToken fills absent fields with empty strings.
	 */
	public static OAuthToken getStoredToken(Context context, String key) {
		OAuthToken token = null;

		if (key.equals("user_implicit_grant_token")) {
			token = loadToken(context, "user_implicit_grant_token");
		} else if (key.equals("public_client_credentials_token")) {
			token = loadToken(context,
					"public_client_credentials_token");
		}

		return token;
	}

	private static String requestTokenJson(String appKey, String secretKey,
			String scope) throws SSLPeerUnverifiedException {

		// Without both credentials no request is made, and the caller sees the same empty result
		// as a failed request.
		if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(secretKey)) {
			return null;
		}

		StringBuilder url = new StringBuilder();
		url.append("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials");

		url.append("&client_id=");
		url.append(appKey);

		url.append("&client_secret=");
		url.append(secretKey);

		// Only the scope is URL-encoded; the key and secret go into the query as given. If the
		// charset is unsupported, the scope parameter is left with an empty value.
		if (!StringUtils.isEmpty(scope)) {
			url.append("&scope=");
			try {
				url.append(URLEncoder.encode(scope, AppConfig.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String json = executeGet(HttpHelper.withBaseHost(url.toString()));
		return json;
	}

	/**
	 * Also writes the current time in seconds as save_time, which getRemainingSeconds adds to
	 * expire_time. commit is synchronous, so the calling worker thread blocks until the file is
	 * written.
	 */
	private static void saveToken(final Context context, final String key,
			final OAuthToken token) {

		if (token == null) {
			return;
		}

		SharedPreferences.Editor editor = context.getSharedPreferences(key,
				Context.MODE_PRIVATE).edit();

		editor.putString("client_id", token.getClientId());
		editor.putString("client_secret", token.getClientSecret());
		editor.putString("scope", token.getScope());
		editor.putString("access_token", token.getAccessToken());
		editor.putString("refresh_token", token.getRefreshToken());
		editor.putString("session_key", token.getSessionKey());
		editor.putString("session_secret", token.getSessionSecret());
		editor.putLong("save_time", System.currentTimeMillis() / 1000);
		editor.putLong("expire_time", token.getExpiresIn());
		editor.commit();
	}

	/**
	 * Missing strings come back empty and a missing lifetime as 0. save_time is not read, so the
	 * token's expiresIn is the original lifetime, not the time left.
	 */
	private static OAuthToken loadToken(final Context context, final String key) {
		final OAuthToken token = new OAuthToken();

		SharedPreferences prefs = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		token.setAccessToken(prefs.getString("access_token", ""));
		token.setClientId(prefs.getString("client_id", ""));
		token.setClientSecret(prefs.getString("client_secret", ""));
		token.setRefreshToken(prefs.getString("refresh_token", ""));
		token.setScope(prefs.getString("scope", ""));
		token.setSessionKey(prefs.getString("session_key", ""));
		token.setSessionSecret(prefs.getString("session_secret", ""));
		token.setExpiresIn(prefs.getLong("expire_time", 0));

		return token;
	}

	/**
	 * Returns null for empty input, malformed JSON, any missing field or a non-numeric expires_in.
	 * A reply with an error member becomes an OAuthException carrying the error and its
	 * description. If that description is missing, getString fails first and the method returns
	 * null instead.
	 */
	private static OAuthToken parseToken(final String json)
			throws OAuthException {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		OAuthToken token = new OAuthToken();
		try {
			JSONObject data = new JSONObject(json);
			if (data.has("error")) {
				String error = data.getString("error");
				String error_description = data.getString("error_description");
				throw new OAuthException(error, error_description);
			}

			// Read with getString and then parsed, so a JSON number 3600 and a string "3600" give
			// the same lifetime.
			String expires_in = data.getString("expires_in");

			token.setExpiresIn(Long.parseLong(expires_in));
			final String access_token = data.getString("access_token");
			token.setAccessToken(access_token);

			final String refresh_token = data.getString("refresh_token");
			token.setRefreshToken(refresh_token);

			final String session_secret = data.getString("session_secret");
			token.setSessionSecret(session_secret);

			final String session_key = data.getString("session_key");
			token.setSessionKey(session_key);

			final String scope = data.getString("scope");
			token.setScope(scope);
			return token;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses a new DefaultHttpClient for each call. It returns the body for status 200, and also for
	 * 400, because OAuth 2.0 servers send errors as a 400 with a JSON body that parseToken turns
	 * into an OAuthException. Any other status, and any protocol or I/O failure, gives null.
	 */
	private static String executeGet(final String url) throws SSLPeerUnverifiedException {
        Logger.log("OAuthHelper", hideSecrets(url));

		String response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			Logger.log("ExecuteOAuthRequest", "ExecuteOAuthRequest url : "
					+ hideSecrets(url));
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			Logger.log("ExecuteOAuthRequest",
					"response.getStatusLine().getStatusCode() : " + statusCode);

			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_BAD_REQUEST) {
				response = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			Logger.log("OAuthHelper",
					"NumberFormatException : " + e.getMessage().toString());
		} catch (SSLPeerUnverifiedException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (response != null) {
			Logger.log("OAuthHelper", hideSecrets(response));
		}

		return response;
	}

	// masks the client secret in a request URL and token values in a JSON response before logging
	private static String hideSecrets(String text) {
		// The first pattern replaces whatever follows client_secret= up to the next & or the end,
		// so client_secret=abc&scope=x logs as client_secret=***&scope=x. The second keeps a
		// quoted token field name, the colon and the opening quote, and replaces the value up to
		// the closing quote.
		return text.replaceAll("(client_secret=)[^&]*", "$1***")
				.replaceAll("(\"(?:access_token|refresh_token|session_key|session_secret)\"\\s*:\\s*\")[^\"]*", "$1***");
	}

	public static String REDIRECT_URI = "bdconnect://success";
}
