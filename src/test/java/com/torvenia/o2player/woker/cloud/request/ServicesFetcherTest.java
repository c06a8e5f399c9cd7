package com.torvenia.o2player.woker.cloud.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.ServicesListBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The maker's cloud list of music services, fetched for the phone's country, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesFetcherTest {

    private static CloudStandIn cloud;
    /**
     * Captured at construction, before any test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static List<String> fetch(PhoneHost host, boolean china) throws Exception {
        final AtomicReference<ServicesListBean> list = new AtomicReference<>();
        SimpleCallback<ServicesListBean, Exception> callback = new SimpleCallback<ServicesListBean, Exception>() {
            @Override
            public void handleInput(ServicesListBean bean) {
                list.set(bean);
            }
        };
        if (china) {
            ServicesFetcher.fetchMediaServices(host.app(), callback);
        } else {
            ServicesFetcher.fetchUsServices(host.app(), callback);
        }
        assertTrue(host.waitFor(10000, () -> list.get() != null));
        List<String> providers = new ArrayList<>();
        for (ServiceDefinition service : list.get().services) {
            providers.add(service.getProvider());
        }
        assertEquals("http://127.0.0.1:8090/smapi/douban", list.get().services.get(1).getSecureEndpoint());
        return providers;
    }

    @Test
    public void eachCountryGetsItsServices() throws Exception {
        PhoneHost host = new PhoneHost();
        // The locale is set before each fetch: the China list holds three providers, and the US
        // list holds the first two of them in the same order.
        Locale.setDefault(Locale.CHINA);
        assertEquals(Arrays.asList("qingting", "douban", "xiami"), fetch(host, true));
        Locale.setDefault(Locale.US);
        assertEquals(Arrays.asList("qingting", "douban"), fetch(host, false));
    }
}
