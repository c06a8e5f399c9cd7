package com.torvenia.o2player.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.music.model.DefaultSceneList;
import com.baidu.music.model.Music;
import com.baidu.music.model.SceneInfo;
import com.baidu.music.model.SearchSceneResult;
import com.baidu.music.onlinedata.SceneManager;
import com.baidu.music.threadpool.TokenManager;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The music SDK's scene list and scene search, signed with its client token, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMusicProviderTest {

    /**
     * Static so that one server answers every test in the class.
     */
    private static CloudStandIn cloud;
    private PhoneHost host;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    /** The app asked for a client token when it started; the SDK signs its requests with it. */
    @Before
    public void waitForToken() throws Exception {
        host = new PhoneHost();
        // A positive expiry marks the token as received, and the wait is capped at 10 seconds.
        assertTrue(host.waitFor(10000, () -> TokenManager.getInstance(host.app()).getTokenExpiry() > 0));
    }

    @Test
    public void aBoxGetsItsScenes() throws Exception {
        // The holder carries the list from the callback to the polling test.
        final AtomicReference<DefaultSceneList> scenes = new AtomicReference<>();
        BaiduMusicProvider.getInstance().fetchBoxScenes(host.app(), new SceneManager.SceneListCallback() {
            @Override
            public void onSceneList(DefaultSceneList list) {
                scenes.set(list);
            }
        });
        assertTrue(host.waitFor(10000, () -> scenes.get() != null));
        List<String> names = new ArrayList<>();
        for (SceneInfo scene : scenes.get().mSceneInfo) {
            names.add(scene.getmName());
        }
        assertEquals(Arrays.asList("Morning Run", "Evening Calm", "Dinner Party"), names);
    }

    private SearchSceneResult search(String term) throws Exception {
        final AtomicReference<SearchSceneResult> result = new AtomicReference<>();
        // A separate done flag is needed because the callback can deliver null, which the result
        // holder alone could not tell apart from no answer yet.
        final boolean[] done = {false};
        BaiduMusicProvider.getInstance().fetchScenes(host.app(), term, new SceneManager.SearchCallback() {
            @Override
            public void onSearchResult(SearchSceneResult r) {
                result.set(r);
                done[0] = true;
            }
        });
        assertTrue(host.waitFor(10000, () -> done[0]));
        return result.get();
    }

    @Test
    public void aSearchFindsTheSongAndAnUnknownTermNothing() throws Exception {
        SearchSceneResult tide = search("tide");
        // "tide" matches one song; a term that matches nothing makes the callback deliver null
        // rather than an empty result.
        assertTrue(tide.isAvailable());
        assertEquals(1, tide.mMusics.size());
        Music song = tide.mMusics.get(0);
        assertEquals("Evening Tide", song.mTitle);
        assertEquals("The Harbour Band", song.mArtist);
        assertNull(search("no such song"));
    }
}
