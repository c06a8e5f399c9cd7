package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music SDK's scene grid (a source of the left menu): its scenes come from the replacement; a tap plays one. */
@RunWith(RobolectricTestRunner.class)
public class SceneGridTest {

    private static CloudStandIn cloud;
    private PhoneHost host;

    /** Started before the Application, which asks the music SDK for its client token when it starts. */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void theScenesShowAndATapPlaysOne() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Talk Radio");
            // another phone adds the SDK's service to the speaker; the speaker tells this phone
            SpeakerStandIn.command("127.0.0.1", "/control/service", "ADD_SERVICE",
                    "{\"code\":3,\"provider\":\"baidu\",\"name\":\"Scenes\",\"auth_type\":\"anonymous\"}");
            main.findViewById(R.id.ib_left).performClick();
            // The menu entry appears only after the speaker has pushed the added service.
            assertTrue(host.waitFor(5000, () -> Screens.texts(main).contains("Scene Music")));
            Screens.tapText(Screens.root(main), "Scene Music");
            // Screens.failWith is reached only when the wait times out, and it is given the texts
            // on screen.
            assertTrue(host.waitFor(10000, () -> Screens.texts(main).contains("Dinner Party"))
                    || Screens.failWith(Screens.texts(main)));
            assertTrue(Screens.texts(main).contains("Morning Run"));
            Screens.tapText(Screens.root(main), "Evening Calm");
            assertTrue(host.waitFor(5000, () -> host.top() instanceof MusicPanelActivity));
            // Playback is checked by the item's id, not its title.
            assertTrue(SpeakerStandIn.plays(host, "id", "PLAYING 102"));
        }
    }
}
