package com.torvenia.o2player.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.MusicServiceFactory;
import com.torvenia.o2player.providers.MusicProvider;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.valdanor.common.Logger;

/**
 * Add a music service the app signs in to itself (auth type "third_party", the "*_sdk"
 * providers): the service's sign-in page is shown, and when it redirects to the provider's
 * callback address the tokens in that address become the session that is sent to the device.
 */
public class AddSDKServiceFragment extends Fragment {

    private static final String TAG = "AddSDKServiceFragment";
    /** Sign-in pages of the providers; the setting "o2player.<name>.auth" replaces one. */
    private static final String SPOTIFY_AUTH =
            "https://accounts.spotify.com/authorize?client_id=YOUR_SPOTIFY_CLIENT_ID&response_type=token";
    private static final String SOUNDCLOUD_AUTH =
            "https://soundcloud.com/connect?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&response_type=code_and_token&scope=non-expiring";

    private MusicProvider provider;
    private TextView messageView;
    private WebView webView;
    private String callbackUrl;
    private boolean signedIn;

    public AddSDKServiceFragment() {
    }

    /**
     * Must be called before the view is created; third-party services are MusicProviders whose
     * extraInfo holds the callback address, e.g. "http://auth.example/callback?code=".
     */
    public void setProvider(MusicServiceInfo info) {
        // Passing any other MusicServiceInfo type throws ClassCastException here.
        this.provider = (MusicProvider) info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_soundcloud_service, container, false);
        messageView = (TextView) rootView.findViewById(R.id.tv_msg);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both hooks call handleRedirect, so the callback is caught by whichever hook sees it
        // first. signedIn makes the second call only block the load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handleRedirect(url);
            }
        });
        String extraInfo = provider.getExtraInfo();
        callbackUrl = extraInfo.contains("?") ? extraInfo.substring(0, extraInfo.indexOf('?')) : extraInfo;
        webView.loadUrl(authorizeUrl() + "&redirect_uri=" + Uri.encode(callbackUrl));
        return rootView;
    }

    private String authorizeUrl() {
        // "spotify_sdk" gives "spotify" and the setting "o2player.spotify.auth"; every name other
        // than spotify falls back to the SoundCloud page.
        String name = provider.getProvider().replace("_sdk", "");
        String url = name.equals("spotify") ? SPOTIFY_AUTH : SOUNDCLOUD_AUTH;
        return System.getProperty("o2player." + name + ".auth", url);
    }

    /**
     * Returns true when url is the callback address, which is then not loaded. Its tokens are read
     * once; a callback without an access token ends the sign-in as failed.
     */
    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        if (signedIn) {
            return true;
        }
        // Set on the first callback even when the sign-in then fails, so each screen allows one
        // sign-in; a later callback is blocked and ignored.
        signedIn = true;
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        // Splitting on = ? & # reads the tokens from the query or the fragment alike. For example,
        // "cb#access_token=abc&expires_in=3600" gives cb, access_token, abc, expires_in, 3600, and
        // each name is paired with the part after it.
        String[] parts = url.split("[=?&#]");
        for (int i = 0; i + 1 < parts.length; i++) {
            String value = Uri.decode(parts[i + 1]);
            if (parts[i].equals("access_token")) {
                provider.category = value;
            } else if (parts[i].equals("refresh_token")) {
                provider.coverUrl = value;
            } else if (parts[i].equals("user_id")) {
                provider.quality = value;
            } else if (parts[i].equals("token_type")) {
                provider.setTokenType(value);
            } else if (parts[i].equals("expires_in") && value.matches("\\d+")) {
                provider.setExpiresIn(Integer.parseInt(value));
            }
        }
        Device device = DeviceManager.getSelectedDevice();
        // category holds the access token; null means the callback carried none.
        if (provider.category == null || device == null) {
            Logger.error(TAG, "sign-in gave no access token or no device is selected");
            messageView.setText(R.string.login_failure);
            return true;
        }
        messageView.setText(R.string.wait_please);
        MusicService service = MusicServiceFactory.fromProviderSession(provider, 0);
        device.putService(provider.getProvider(), service);
        device.getWorker().updateService(service, new AddServiceResultCallback(service, getActivity()));
        return true;
    }
}
