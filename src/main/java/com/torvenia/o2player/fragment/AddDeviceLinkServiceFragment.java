package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.LinkCode;
import com.torvenia.o2player.model.LinkToken;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.MusicServiceFactory;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.torvenia.o2player.woker.cloud.sonos.AuthException;
import com.torvenia.o2player.woker.cloud.sonos.SonosAuth;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.Arrays;

/**
 * Add a music service that is linked to the device (auth type "device_link"): a link code is
 * asked for, the service's registration page is shown for the user to confirm the link, and the
 * auth token is polled for until the link is confirmed; then the service goes to the device.
 */
public class AddDeviceLinkServiceFragment extends Fragment {

    private static final String TAG = "AddDeviceLinkServiceFragment";
    /** Milliseconds between two auth token requests while the user confirms the link. */
    private static final long POLL_INTERVAL = 3000;

    private ServiceDefinition account;
    private TextView messageView;
    private WebView webView;
    private Device device;
    private LinkCode linkCode;

    public AddDeviceLinkServiceFragment() {
    }

    /**
     * Must be called before the view is created; device-link services are ServiceDefinitions.
     */
    public void setProvider(MusicServiceInfo info) {
        // Passing any other MusicServiceInfo type throws ClassCastException here.
        this.account = (ServiceDefinition) info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_soundcloud_service, container, false);
        messageView = (TextView) rootView.findViewById(R.id.tv_msg);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the registration page stay inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device is fixed once the view is created; the link, the token and the service all go
        // to this one device.
        device = DeviceManager.getSelectedDevice();
        if (device == null) {
            messageView.setText(R.string.no_device_exits);
            return;
        }
        messageView.setText(R.string.wait_please);
        // The link code is asked for off the UI thread; its answer is read in onError below.
        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run2() {
                // The device's id serves as the household the link is made for.
                SonosAuth.getDeviceLinkCode(device.getDeviceId(), account.getEndpoint(),
                        new Callback<LinkCode, Exception>() {
                            @Override
                            public void handleInput(LinkCode code) {
                                // Kept in a field so that the completion step can read it.
                                linkCode = code;
                            }

                            @Override
                            public void handleResult(Exception e) {
                                Logger.error(TAG, "getDeviceLinkCode: " + e);
                            }
                        });
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) {
                    return;
                }
                // linkCode is still null when the request failed or gave no answer, and the screen
                // then reports a failed login.
                if (linkCode == null) {
                    messageView.setText(R.string.login_failure);
                    return;
                }
                messageView.setVisibility(View.GONE);
                webView.loadUrl(linkCode.getRegUrl());
                // Polling starts only once the registration page is loading.
                pollToken();
            }
        });
    }

    /**
     * Asks for the auth token after POLL_INTERVAL, again and again while the service answers that
     * the link is not confirmed yet. Polling ends when the fragment is gone.
     */
    private void pollToken() {
        TaskHelper.execute(new TaskHelper.Task() {
            // Each round has fresh fields, so a previous round's result never carries over.
            private LinkToken token;
            private boolean retry;

            @Override
            public void run2() {
                try {
                    token = SonosAuth.getDeviceAuthToken(account.getEndpoint(), linkCode);
                } catch (AuthException e) {
                    retry = true;
                }
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) {
                    return;
                }
                // There are three ends. A token adds the service, a pending link polls again, and
                // anything else (such as a null token with no AuthException) shows the failure.
                if (token != null) {
                    addService(token);
                } else if (retry) {
                    pollToken();
                } else {
                    webView.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.login_failure);
                }
            }
        }, POLL_INTERVAL);
    }

    private void addService(LinkToken token) {
        webView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.wait_please);
        // The service gets the link code and the token as a pair, in that order.
        MusicService service = MusicServiceFactory.fromServiceInfo(account, Arrays.asList(linkCode, token), 0);
        device.putService(account.getProvider(), service);
        device.getWorker().updateService(service, new AddServiceResultCallback(service, getActivity()));
    }
}
