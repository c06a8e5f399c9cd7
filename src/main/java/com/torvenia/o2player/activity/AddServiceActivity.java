/*
 * Hosts the screen that connects a music service. It reads the MusicServiceInfo parcelable stored
 * under "Service" in its intent and, by its auth type compared case-insensitively, adds one of
 * four fragments to the fram_add_service_webpage container. The title becomes the configure prefix
 * plus the service name. The choice runs inside the onError callback of an EmptyTask given to
 * TaskHelper.execute, so it happens only when that helper calls onError. The session-id and
 * anonymous types cast the info to ServiceDefinition, so accounts of those types must be
 * ServiceDefinition instances.
 */
package com.torvenia.o2player.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.fragment.AddAnonymousServiceFragment;
import com.torvenia.o2player.fragment.AddDeviceLinkServiceFragment;
import com.torvenia.o2player.fragment.AddSDKServiceFragment;
import com.torvenia.o2player.fragment.AddSessionIdServiceFragment;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.valdanor.common.Assertions;
import com.valdanor.common.TaskHelper;

/**
 * 描述 ： 添加服务主页面
 */
public class AddServiceActivity extends BaseTitleActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRightButtonVisible(false);
        setContentView(R.layout.add_service);
        TaskHelper.execute(new TaskHelper.EmptyTask() {
            @Override
            public void onError(Exception e) {
                MusicServiceInfo account = (MusicServiceInfo) AddServiceActivity.this
                        .getIntent().getParcelableExtra("Service");
                Assertions.assertNotNull(account);

                // An auth type matching none of the four strings adds no fragment and sets no
                // title.
                if (account.getAuthType().equalsIgnoreCase("session_id")) {
                    showSessionIdFragment((ServiceDefinition) account);
                } else if (account.getAuthType().equalsIgnoreCase("device_link")) {
                    showDeviceLinkFragment(account);
                } else if (account.getAuthType().equalsIgnoreCase("anonymous")) {
                    showAnonymousFragment((ServiceDefinition) account);
                } else if (account.getAuthType().equalsIgnoreCase("third_party")) {
                    showSdkFragment(account);
                }
            }
        }, 0, 300);
        setAnimationEnabled(false);
    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onReturnClick() {
        finish();
    }

    /**
     * Each show method passes an empty Bundle as arguments and hands the service info over through
     * a setter instead.
     */
    public void showSessionIdFragment(ServiceDefinition account) {
        setTitleText(getResources()
                .getString(R.string.configure_music_title_pre)
                + account.getName());
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        AddSessionIdServiceFragment frag = new AddSessionIdServiceFragment();
        android.os.Bundle bundle = new android.os.Bundle();
        frag.setArguments(bundle);
        frag.setAccount(account);
        // The fragment is added rather than replacing anything, so each call puts one more
        // fragment into the container.
        fm.add(R.id.fram_add_service_webpage, frag);
        fm.commit();
    }

    private void showDeviceLinkFragment(MusicServiceInfo info) {
        setTitleText(getResources()
                .getString(R.string.configure_music_title_pre)
                + info.getName());
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        AddDeviceLinkServiceFragment frag = new AddDeviceLinkServiceFragment();
        // Device-link and SDK fragments take the info as a plain MusicServiceInfo, so no cast is
        // needed on their paths.
        frag.setProvider(info);
        android.os.Bundle bundle = new android.os.Bundle();
        frag.setArguments(bundle);
        fm.add(R.id.fram_add_service_webpage, frag);
        fm.commit();
    }

    private void showSdkFragment(MusicServiceInfo info) {
        setTitleText(getResources()
                .getString(R.string.configure_music_title_pre)
                + info.getName());
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        AddSDKServiceFragment frag = new AddSDKServiceFragment();
        frag.setProvider(info);
        android.os.Bundle bundle = new android.os.Bundle();
        frag.setArguments(bundle);
        fm.add(R.id.fram_add_service_webpage, frag);
        fm.commit();
    }

    private void showAnonymousFragment(ServiceDefinition info) {
        setTitleText(getResources()
                .getString(R.string.configure_music_title_pre)
                + info.getName());
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        AddAnonymousServiceFragment frag = new AddAnonymousServiceFragment();
        frag.setServiceInfo(info);
        android.os.Bundle bundle = new android.os.Bundle();
        frag.setArguments(bundle);
        fm.add(R.id.fram_add_service_webpage, frag);
        fm.commit();
    }
}
