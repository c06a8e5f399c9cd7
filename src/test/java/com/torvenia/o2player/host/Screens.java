package com.torvenia.o2player.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvenia.o2player.activity.FragmentChangeActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What tests and the start do with the screens: open the app to its main screen, read visible texts, tap a text. */
public final class Screens {

    private Screens() {
    }

    /** Starts the app from its launcher with Wi-Fi on 127.0.0.1 and waits for the main screen of the found speaker. */
    public static FragmentChangeActivity openMain(PhoneHost host, String shown) throws Exception {
        launch(host, "127.0.0.1");
        // The main screen alone is not enough: it must also show the expected text, which means
        // the speaker's data has arrived.
        assertTrue(host.waitFor(20000, () -> host.top() instanceof FragmentChangeActivity
                && texts(host.top()).contains(shown)));
        return (FragmentChangeActivity) host.top();
    }

    /** Connects Wi-Fi with the given address and starts the app's launcher activity, as the phone's launcher does. */
    public static Activity launch(PhoneHost host, String ip) throws Exception {
        host.connectWifi(ip);
        // This is null if the app has no launcher activity, and the next line then fails.
        Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        return host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    /** The dialog showing now, or null. */
    public static Dialog showingDialog() {
        // Only the latest dialog is looked at. An earlier dialog still showing under a dismissed
        // later one is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The alert dialog showing now, or null. */
    public static AlertDialog alertDialog() {
        Dialog d = showingDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    /** The window on top: the showing dialog, else the activity's. */
    public static View root(Activity a) {
        Dialog d = showingDialog();
        // A showing dialog wins even if another activity opened it.
        return d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Fails the test with what was seen instead; for {@code host.waitFor(...) || failWith(seen)}. */
    public static boolean failWith(Object seen) {
        // It is declared boolean only so it fits after ||; it never returns.
        throw new AssertionError(String.valueOf(seen));
    }

    /** Waits up to 8 s for the text on the activity's window; else fails with the texts it shows. */
    public static boolean shows(PhoneHost host, Activity a, String text) throws Exception {
        return host.waitFor(8000, () -> texts(a).contains(text)) || failWith(texts(a));
    }

    /** The visible texts of the activity's window, in the order of the view tree. */
    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible texts inside a view, in the order of the view tree. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not visible hides its whole subtree. Empty texts are skipped, and
        // repeated texts are kept in order.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The visible view showing text; of views on top of each other, the one drawn last (on top). */
    public static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only the whole text matches, not a part of it.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched last to first, so among overlapping siblings the one drawn on
            // top is found.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the visible view showing text (a list row through its list), as a finger would. */
    public static void tapText(View root, String text) {
        View c = withText(root, text);
        if (c == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        // The walk climbs to the nearest clickable view but stops at a list row, so the row is
        // tapped and not the list.
        while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) {
            c = (View) c.getParent();
        }
        if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) { // a row with its own listener takes the tap
            AdapterView<?> list = (AdapterView<?>) c.getParent();
            int pos = list.getPositionForView(c);
            // The item click carries the row's position and id, as a tap on the row would.
            list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
        } else {
            c.performClick();
        }
    }

    /** The first view of the given type inside a view (itself included), e.g. a text field built in code with no id. */
    public static <T extends View> T firstOfType(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = firstOfType(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row view at pos of a list, laid out tall enough that every row has its view. */
    public static View row(AbsListView list, int pos) {
        // The list is measured unspecified, then laid out 360 × 2000, so rows up to that height
        // get views. A row beyond it gives null.
        list.measure(0, 0);
        list.layout(0, 0, 360, 2000);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** A tap on the row at pos of a list. */
    public static void tapRow(AbsListView list, int pos) {
        // This calls the item click directly; no touch event goes through the list.
        list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
    }
}
