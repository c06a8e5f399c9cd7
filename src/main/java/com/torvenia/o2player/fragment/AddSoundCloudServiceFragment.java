/*
 * Hosts a WebView sign-in for SoundCloud and watches each page load for a redirect that carries
 * credentials in its URL. When one appears, the values after "access_token" and "code" are cached,
 * the WebView is hidden, and a JSON request for the user's profile is sent with the access token.
 * The profile fields are copied into shared static fields of Constants and into
 * ObjectCacheManager, and a BooleanEvent(true) is posted on the default EventBus.
 */
package com.torvenia.o2player.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.model.Constants;
import com.torvenia.o2player.woker.cloud.request.CloudClient;
import com.valdanor.common.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Login with WebView, add SoundCloud Music Source Service
 *
 */
public class AddSoundCloudServiceFragment extends Fragment {

    private TextView messageView;
    private View rootView;
    private WebView webView;
    /**
     * Set from the redirect URL in onPageStarted and appended to Constants.userInfoUrl in
     * fetchUserInfo.
     */
    private String accessToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_add_soundcloud_service, container, false);
        messageView = (TextView)rootView.findViewById(R.id.tv_msg);
        webView = (WebView)rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this WebView, so the sign-in's redirect to the
                // callback reaches onPageStarted below.
                webView.loadUrl(url);
                // Returning true tells the WebView that the host has handled the navigation
                // itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.debug("AddSoundCloudServiceFragment", url);
                // A plain substring match on the whole URL, so any page whose address contains
                // "access_token" triggers parsing.
                if (url.contains("access_token")) {
                    Logger.debug("AddSoundCloudServiceFragment", "Login success");
                    // Splitting on '=', '?', '&' and '#' places each parameter name just before
                    // its value. For example, "cb?code=A#access_token=B" gives ["cb", "code", "A",
                    // "access_token", "B"], so "A" is saved under "SoundCloud:code" and "B" under
                    // "SoundCloud:access_token".
                    String[] array = url.split("[=?&#]");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].equalsIgnoreCase("access_token")
                                || array[i].equalsIgnoreCase("code")) {
                            // Both names write to accessToken, so it ends up holding the value of
                            // whichever name comes last in the URL; in the example above that is
                            // "B".
                            accessToken = array[i + 1];
                            ObjectCacheManager.save("SoundCloud:" + array[i], (Object) array[i + 1]);
                        }
                    }
                    // Called once for each matching page start, after every parameter has been
                    // read.
                    fetchUserInfo();
                }
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Queued with post, so the sign-in page starts loading only after onCreateView has
        // returned the view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://soundcloud.com/connect?state=SoundCloud_Dialog_d6249&client_id=YOUR_SOUNDCLOUD_CLIENT_ID&redirect_uri=SingleppPlayer://soundcloud/callback&response_type=code_and_token&scope=non-expiring&display=popup");
            }
        });
        return rootView;
    }

    /**
     *  fetch SoundCloud user info
     **/
    private void fetchUserInfo() {
        // The success message is shown and the WebView hidden before the profile request goes out,
        // so the message is visible while the request is in flight.
        messageView.setText(R.string.soundCloud_success);
        webView.setVisibility(View.GONE);
        String url = Constants.userInfoUrl + accessToken;
        Logger.debug("AddSoundCloudServiceFragment", url);

        // Method 0 is Volley's GET; the final null argument is passed to CloudClient as is.
        CloudClient.getInstance().sendJsonRequest(url, 0, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // parse the json object, save to cache.
                try {
                    if (jsonObject.has("id")) {
                        // The profile "id" is stored in Constants.oauthToken and cached as
                        // "SoundCloud:userID". Each field is copied only if present, so a missing
                        // field leaves the earlier static value in place.
                        Constants.oauthToken = jsonObject.getString("id");
                        ObjectCacheManager.save("SoundCloud:userID", (Object) Constants.oauthToken);
                    }
                    if (jsonObject.has("private_playlists_count")) {
                        // The three counts go into Constants.maxCount, pageIndex and sortMode.
                        // getInt throws JSONException for a value that is not a number, which
                        // skips every later field and the event.
                        Constants.maxCount = jsonObject.getInt("private_playlists_count");
                    }
                    if (jsonObject.has("private_tracks_count")) {
                        Constants.pageIndex = jsonObject.getInt("private_tracks_count");
                    }
                    if (jsonObject.has("public_favorites_count")) {
                        Constants.sortMode = jsonObject.getInt("public_favorites_count");
                    }
                    if (jsonObject.has("avatar_url")) {
                        // The avatar address is kept in Constants.lastError and cached as
                        // "SoundCloud:userAvatarUrl".
                        Constants.lastError = jsonObject.getString("avatar_url");
                        ObjectCacheManager.save("SoundCloud:userAvatarUrl", (Object) Constants.lastError);
                    }
                    // Posted only when every present field has parsed; the catch path ends without
                    // posting it.
                    EventBus.getDefault().post(new Events.BooleanEvent(true));
                    Logger.debug("AddSoundCloudServiceFragment", jsonObject.toString());
                    // onDestroy() is reached on success, on a JSON error and on a network error
                    // alike.
                    onDestroy();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("AddSoundCloudServiceFragment", "Error Occur during handle json data");
                    onDestroy();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("AddSoundCloudServiceFragment", "Error Occur during fecth user data");
                onDestroy();
            }
        }, null);
    }
}
