package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A catalogue folder longer than the page the app asks for (20): at the list's end a pull adds the next page. */
@RunWith(RobolectricTestRunner.class)
public class CataloguePagingTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void pullingAtTheEndLoadsTheNextPage() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Talk Radio");
            main.findViewById(R.id.ib_left).performClick();
            Screens.tapText(Screens.root(main), "Qingting FM");
            // Both checks are needed: the list view can exist before its rows have loaded.
            assertTrue(host.waitFor(8000, () -> main.findViewById(R.id.listview_media) != null
                    && Screens.withText(main.findViewById(R.id.listview_media), "Long Play") != null));
            PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listview_media);
            Screens.tapText(list, "Long Play");
            assertTrue(host.waitFor(8000, () -> Screens.withText(list, "Amber Waltz") != null));
            // One page: the app asks for 20 rows at a time.
            assertEquals(20, tracks(list));
            ListView rows = list.getRefreshableView();
            rows.setSelection(rows.getCount() - 2); // scrolled to the last track (the pull footer after it takes no selection)
            host.idle(200);
            assertTrue(Screens.withText(list, "Thyme Waltz") != null); // the 20th, the first page's last
            host.pullUp(list);
            // One pull adds a second page of 3, so 20 + 3 = 23 rows. On a timeout the count is
            // printed.
            assertTrue(host.waitFor(8000, () -> tracks(list) == 23) || Screens.failWith("" + tracks(list)));
        }
    }

    /** The rows the list holds, without the pull frames' header and footer. */
    private static int tracks(PullToRefreshListView list) {
        // The cast holds only while the pull frames add a header or footer, because only then does
        // ListView wrap the adapter.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }
}
