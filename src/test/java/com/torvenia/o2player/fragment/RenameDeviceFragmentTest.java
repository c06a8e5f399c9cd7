/*
 * Connects to one speaker and opens MyO2Activity. Its settings grid item at position 2 leads to
 * the rename screen, whose first EditText is the name field. The first test renames the speaker to
 * "Study", confirms in the alert dialog, and checks the new name on the speaker through
 * GET_ZONE_INFO, on the my device page, in a toast, and in the header of the
 * FragmentChangeActivity started earlier once the page finishes. The second test checks that a
 * blank name is refused before any confirm dialog and that the speaker keeps "Living Room".
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MyO2Activity;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Renaming the speaker from the my device page. */
@RunWith(RobolectricTestRunner.class)
public class RenameDeviceFragmentTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Opens the my device page and its rename screen; returns the name field. */
    private EditText openRename(MyO2Activity page) throws Exception {
        ((GridView) page.findViewById(R.id.gv_all_setting)).performItemClick(null, 2, 2);
        // The idle lets the rename screen start before host.top() is read.
        host.idle(300);
        // The field is searched only inside the top activity's content container, so a text field
        // elsewhere in the window is not picked up.
        return Screens.firstOfType(host.top().findViewById(R.id.fl_content_container), EditText.class);
    }

    private MyO2Activity myDevice() {
        return host.start(MyO2Activity.class, new Intent(host.app(), MyO2Activity.class));
    }

    @Test
    public void renamesTheSpeakerAndThePagesShowTheNewName() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectSpeakers(1);
            // The menu is started first so it sits under the my device page and can be checked
            // once the page finishes.
            Activity menu = host.start(FragmentChangeActivity.class, new Intent(host.app(), FragmentChangeActivity.class));
            host.idle(500);
            MyO2Activity page = myDevice();
            EditText name = openRename(page);
            // The field starts out holding the speaker's current name.
            assertEquals("Living Room", name.getText().toString());
            name.setText("Study");
            // The right button only submits. The rename is sent after the positive button of the
            // confirm dialog is pressed.
            host.top().findViewById(R.id.right_button).performClick();
            Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The rename screen must close and leave the my device page on top.
            assertTrue(host.waitFor(5000, () -> host.top() == page));
            assertEquals("Study", SpeakerStandIn.command("127.0.0.1", "/query/system", "GET_ZONE_INFO", "{}")
                    .getJSONObject("data").getString("name"));
            assertEquals("Study", ((TextView) page.findViewById(R.id.tv_connected_dev)).getText().toString());
            assertEquals(page.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
            page.finish();
            host.idle(300);
            // Once the page finishes, the menu is on top again and its header must already show
            // the new name.
            assertEquals(menu, host.top());
            assertEquals("Study", ((TextView) menu.findViewById(R.id.tv_device_name)).getText().toString());
        }
    }

    @Test
    public void refusesAnEmptyName() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectSpeakers(1);
            MyO2Activity page = myDevice();
            EditText name = openRename(page);
            // A name of spaces only must count as empty.
            name.setText("   ");
            host.top().findViewById(R.id.right_button).performClick();
            host.idle(300);
            assertEquals(page.getString(R.string.rename_hint_empty2), ShadowToast.getTextOfLatestToast());
            // A string is asserted to be null so that a failure names the dialog. It is null
            // whenever the latest dialog is not an AlertDialog, and also when no dialog was shown.
            assertNull(ShadowDialog.getLatestDialog() instanceof AlertDialog ? "a confirm dialog" : null);
            // The speaker must keep its old name.
            assertEquals("Living Room", SpeakerStandIn.command("127.0.0.1", "/query/system", "GET_ZONE_INFO", "{}")
                    .getJSONObject("data").getString("name"));
        }
    }
}
