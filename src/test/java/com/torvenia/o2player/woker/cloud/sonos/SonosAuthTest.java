package com.torvenia.o2player.woker.cloud.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.MusicServiceInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in to a user-name-and-password music service against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SonosAuthTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    @Test
    public void theRightPasswordGivesASessionIdAndAWrongOneNone() {
        // the built-in service's own sign-in address, as the sign-in screen uses it
        String endpoint = null;
        // The loop keeps the last matching entry; if nothing matches, endpoint stays null and null
        // is passed to the sign-in.
        for (MusicServiceInfo service : ServiceDefinition.listServices()) {
            if ("douban".equals(service.getProvider())) {
                endpoint = ((ServiceDefinition) service).getSecureEndpoint();
            }
        }
        assertEquals("session-demo", SonosAuth.getSessionId(endpoint, "demo", "demo-pass"));
        assertNull(SonosAuth.getSessionId(endpoint, "demo", "wrong-pass"));
    }
}
