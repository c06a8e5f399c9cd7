/*
 * Exercises three widgets on a Robolectric activity built fresh for each test: a DragSortListView
 * wired to a DragFloatViewManager, a PickerView, and the sorting and section lookup behind
 * IndexedListAdapter. Touches are sent as MotionEvents through PhoneHost.touch, at coordinates
 * computed from the laid-out views. The main looper is idled so that layout and posted work run
 * before anything is measured. Every listener appends to the shared events list, so each test
 * asserts the exact sequence of callbacks it caused.
 */
package com.torvenia.o2player.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The widget rules the screens rest on: dragging and removing rows of a DragSortListView, the
 * picker's selection after a scroll, and the order of the indexed country list.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private Activity activity;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup and visible take the activity through its lifecycle and attach its window, so
        // views placed in it get real sizes.
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    }

    /** A list of five rows from item_playlist, set up like the favourites screen in edit mode. */
    private DragSortListView playlist(boolean removeEnabled) {
        DragSortListView list = new DragSortListView(activity, null);
        // Resource id 0 is never used, because getView inflates each row itself.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows carry no text, so a recycled row already showing both edit views can be
                // returned unchanged.
                if (convertView != null) {
                    return convertView;
                }
                View row = activity.getLayoutInflater().inflate(R.layout.item_playlist, parent, false);
                // edit mode shows the drag handle and the remove badge
                row.findViewById(R.id.iv_drag_handle_playlist_fragment).setVisibility(View.VISIBLE);
                row.findViewById(R.id.iv_click_remove_playlist_fragment).setVisibility(View.VISIBLE);
                return row;
            }
        });
        // The manager is registered both as the float view manager and as the list's touch
        // listener, so it receives the touches that start a drag or a remove.
        DragFloatViewManager manager = new DragFloatViewManager(list);
        manager.setDragHandleId(R.id.iv_drag_handle_playlist_fragment);
        manager.setClickRemoveId(R.id.iv_click_remove_playlist_fragment);
        manager.setSortEnabled(true);
        manager.setRemoveEnabled(removeEnabled);
        list.setFloatViewManager(manager);
        list.setOnTouchListener(manager);
        list.setDragSortListener(new DragSortListView.DragSortListener() {
            public void drop(int from, int to) {
                events.add("drop " + from + "->" + to);
            }

            // Intermediate drag moves are not recorded, so only the final drop shows up in events.
            public void drag(int from, int to) {
            }

            public void remove(int which) {
                events.add("remove " + which);
            }
        });
        // A tall layout, so the rows that the tests pick with getChildAt are laid out as children.
        activity.setContentView(list, new FrameLayout.LayoutParams(320, 2000));
        // Runs the pending layout pass; without it the list would have no children to touch.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void draggingRowOneByItsHandleOntoRowThreeReportsFromAndTo() {
        DragSortListView list = playlist(false);
        // centreIn gives the centre of a view in list coordinates as x and y; the target is the
        // vertical centre of row three.
        int[] handle = PhoneHost.centreIn(list, list.getChildAt(1).findViewById(R.id.iv_drag_handle_playlist_fragment));
        int targetY = PhoneHost.centreIn(list, list.getChildAt(3))[1];

        PhoneHost.touch(list, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        // Moving first halfway and then onto row three gives the list an intermediate position, as
        // a real drag would have; releasing there reports the drop from 1 to 3.
        PhoneHost.touch(list, MotionEvent.ACTION_MOVE, handle[0], (handle[1] + targetY) / 2);
        PhoneHost.touch(list, MotionEvent.ACTION_MOVE, handle[0], targetY);
        PhoneHost.touch(list, MotionEvent.ACTION_UP, handle[0], targetY);

        assertEquals(Arrays.asList("drop 1->3"), events);
    }

    @Test
    public void tappingTheRemoveViewOfRowTwoReportsPositionTwo() {
        DragSortListView list = playlist(true);
        int[] remove = PhoneHost.centreIn(list, list.getChildAt(2).findViewById(R.id.iv_click_remove_playlist_fragment));

        PhoneHost.touch(list, MotionEvent.ACTION_DOWN, remove[0], remove[1]);
        // A down and an up on row two's remove view, with no move between them, is a tap that
        // reports position 2.
        PhoneHost.touch(list, MotionEvent.ACTION_UP, remove[0], remove[1]);

        assertEquals(Arrays.asList("remove 2"), events);
    }

    @Test
    public void scrollingThePickerUpOneStepSelectsTheNextItem() throws Exception {
        PickerView picker = new PickerView(activity);
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(String.format("%02d", i));
        }
        picker.setData(hours);
        // Starting at "07", one step upwards should select "08".
        picker.setSelected("07");
        picker.setOnSelectListener(new PickerView.OnSelectListener() {
            public void onSelect(String text) {
                events.add(text);
            }
        });
        activity.setContentView(picker, new FrameLayout.LayoutParams(200, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // A 200 px picker spaces its items 70 px apart; a 40 px drag upwards passes half a step.
        PhoneHost.touch(picker, MotionEvent.ACTION_DOWN, 100, 100);
        PhoneHost.touch(picker, MotionEvent.ACTION_MOVE, 100, 80);
        PhoneHost.touch(picker, MotionEvent.ACTION_MOVE, 100, 60);
        PhoneHost.touch(picker, MotionEvent.ACTION_UP, 100, 60);
        // The picker reports its selection only some time after the release, so the loop sleeps
        // and idles in 10 ms steps, up to 200 times (about two seconds), and stops as soon as an
        // event arrives.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("08"), events);
    }

    /**
     * The country name goes in uri and the index letter in albumArt, and the sort assertion reads
     * the letter back from albumArt.
     */
    private static TrackInfo country(String name, String initial) {
        TrackInfo t = new TrackInfo();
        t.setUri(name);
        t.setAlbumArt(initial);
        return t;
    }

    @Test
    public void countriesSortByInitialWithHashLastAndEachSectionHeadsItsFirstRow() {
        List<TrackInfo> items = new ArrayList<>(Arrays.asList(country("Zambia", "Z"), country("Ørsted", "#"),
                country("Brazil", "B"), country("Austria", "A"), country("Belgium", "B")));
        // Expected "ABBZ#": letters in ascending order with "#" after Z, and the two B rows next
        // to each other.
        Collections.sort(items, new ItemComparator());
        StringBuilder order = new StringBuilder();
        for (TrackInfo t : items) {
            order.append(t.getAlbumArt());
        }
        assertEquals("ABBZ#", order.toString());

        IndexedListAdapter adapter = new IndexedListAdapter(activity, items);
        // With the sorted order A, B, B, Z, #, the first B is at position 1 and "#" at position 4;
        // a letter that has no rows gives -1.
        assertEquals(1, adapter.getPositionForSection('B'));
        assertEquals(4, adapter.getPositionForSection('#'));
        assertEquals(-1, adapter.getPositionForSection('C'));
        FrameLayout parent = new FrameLayout(activity);
        // Row 1 is the first B row, so it shows its section header; row 2 is also a B row, so its
        // header is hidden.
        View first = adapter.getView(1, null, parent);
        View second = adapter.getView(2, null, parent);
        assertEquals(View.VISIBLE, first.findViewById(R.id.catalog).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.catalog).getVisibility());
        // Only the initial is checked, because the order of the two B countries is not fixed by
        // the test.
        assertTrue(((android.widget.TextView) second.findViewById(R.id.title)).getText().toString().startsWith("B"));
    }
}
