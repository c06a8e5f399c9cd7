package com.torvenia.o2player.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
        host.connectWifi("127.0.0.1");
        Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
        host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(host.waitFor(20000, () -> host.top() instanceof FragmentChangeActivity
                && texts(host.top()).contains(shown)));
        return (FragmentChangeActivity) host.top();
    }

    /** The window on top: the showing dialog, else the activity's. */
    public static View root(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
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

    public static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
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
        while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) {
            c = (View) c.getParent();
        }
        if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) { // a row with its own listener takes the tap
            AdapterView<?> list = (AdapterView<?>) c.getParent();
            int pos = list.getPositionForView(c);
            list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
        } else {
            c.performClick();
        }
    }
}
