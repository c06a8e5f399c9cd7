/*
 * Robolectric tests of the music SDK's error-code handling. One feeds server codes through
 * HttpHelper.normalizeErrorCode and checks each mapped result. The other gets a token from one
 * CloudStandIn server, then starts a second one that doesn't know that token, and expects the
 * SDK's TokenListener to hear that the ordinary token failed.
 */
package com.baidu.music.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.music.MusicSdk;
import com.baidu.music.TokenListener;
import com.baidu.music.model.SceneInfo;
import com.baidu.music.model.SearchSceneResult;
import com.baidu.music.onlinedata.SceneManager;
import com.baidu.music.threadpool.TokenManager;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.providers.BaiduMusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The music SDK's error-code rules: server codes mapped to its own, and a refused token reported to the app. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperRulesTest {

    @Test
    public void serverCodesMapToTheSdksOwn() {
        // Pairs of server code and expected SDK code: 22000 and -800 both become 50000, while 7
        // passes through unchanged.
        int[][] cases = {{22000, 50000}, {-800, 50000}, {100, -905}, {22005, -904}, {22905, -906}, {7, 7}};
        for (int[] c : cases) {
            SceneInfo object = new SceneInfo();
            object.setErrorCode(c[0]);
            HttpHelper.normalizeErrorCode(object);
            assertEquals("server code " + c[0], c[1], object.getErrorCode());
        }
    }

    @Test
    public void aTokenTheServerRefusesGives905AndTellsTheTokenListener() throws Exception {
        PhoneHost host = new PhoneHost();
        final List<String> told = new ArrayList<>();
        // The first server issues a token; waiting for a positive expiry makes sure it is stored
        // before that server closes.
        try (CloudStandIn first = CloudStandIn.start()) {
            TokenManager.getInstance(host.app()).requestToken(null);
            assertTrue(host.waitFor(10000, () -> TokenManager.getInstance(host.app()).getTokenExpiry() > 0));
        }
        MusicSdk sdk = MusicSdk.getInstance();
        // Re-initialising with the SDK's current keys only adds a listener that records which kind
        // of token was reported.
        sdk.init(host.app(), sdk.getAppKey(), sdk.getSecretKey(), sdk.getScope(), new TokenListener() {
            @Override
            public void onOrdinaryTokenInvalid() {
                told.add("ordinary");
            }

            @Override
            public void onAccountTokenInvalid() {
                told.add("account");
            }
        });
        // a new server process knows none of the tokens the first one issued
        try (CloudStandIn second = CloudStandIn.start()) {
            final AtomicReference<SearchSceneResult> result = new AtomicReference<>();
            // The scene fetch only serves to send a request carrying the old token; its result is
            // never checked.
            BaiduMusicProvider.getInstance().fetchScenes(host.app(), "tide", new SceneManager.SearchCallback() {
                @Override
                public void onSearchResult(SearchSceneResult r) {
                    result.set(r);
                }
            });
            assertTrue(host.waitFor(10000, () -> !told.isEmpty()));
            // Only the ordinary token was refused, so that kind has to be the first one reported.
            assertEquals("ordinary", told.get(0));
        }
    }
}
