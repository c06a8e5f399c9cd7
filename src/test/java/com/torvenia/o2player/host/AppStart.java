package com.torvenia.o2player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app the way a phone does (launcher activity from the manifest, Wi-Fi connected on this machine) and runs
 * it for start.seconds, following each activity it starts. Each new screen's visible text is printed and a PNG of it
 * is saved under target/screens. An optional file of steps (start.steps) acts on the screens, one step a line:
 * wait MS | click ID | clicktext TEXT | type ID TEXT (ID may hold the field) | item ID POS | longitem ID POS | seek ID VALUE | back | key
 * volume_up|volume_down|back | typefirst TEXT (the first text field shown) | rowtap LIST POS ID (a tap on a view in
 * a row) | drag LIST FROM TO HANDLE_ID | scrollend LIST | pullup LIST (scroll to its end, pull up) | dialog TEXT (a button or row of the showing dialog) |
 * speaker IP PATH TYPE JSON (another phone's
 * command to the speaker stand-in) | touch ID X Y (a finger down and up at fractions X, Y of the view) | web ID (the
 * person opens, in the browser, the page the web view ID was sent to, e.g. to confirm a link) | shot NAME. start.locale
 * (e.g. zh-CN) sets the phone's locale. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    private PhoneHost host;
    /**
     * Numbers the saved PNGs in the order they were taken.
     */
    private int shots;
    /**
     * The activity or dialog last reported, compared by identity.
     */
    private Object shown;
    /**
     * Compared by identity, so a new toast with the same text is still printed.
     */
    private Object lastToast;

    /** Points the remote addresses at this machine before the app's Application starts (it asks for its tokens). */
    @BeforeClass
    public static void pointAppAtThisMachine() {
        CloudStandIn.pointAppAt(CloudStandIn.BASE);
    }

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        String steps = System.getProperty("start.steps", "");
        // The locale is set before the host starts, so resources resolve in it.
        if (!System.getProperty("start.locale", "").isEmpty()) {
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag(System.getProperty("start.locale")));
        }
        host = new PhoneHost();
        Activity first = Screens.launch(host, System.getProperty("start.ip", "127.0.0.1"));
        screen(first.getClass().getSimpleName(), first.getWindow().getDecorView());
        // The deadline is counted after launch and the steps use up part of it; if they take
        // longer, the closing loop does not run.
        long end = System.currentTimeMillis() + seconds * 1000;
        List<String> lines = steps.isEmpty() ? Collections.<String>emptyList()
                : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String step = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            // Pauses before and after each step let the screen settle and report any new screen.
            pass(300);
            System.out.println("== step: " + step);
            try {
                // The verb is up to the first space and the rest is its argument; a step with no
                // space gets "".
                act(step.split(" ", 2)[0], step.contains(" ") ? step.split(" ", 2)[1] : "");
            } catch (Exception | AssertionError e) {
                System.out.println("== step failed: " + e);
            }
            pass(300);
            // Stops once every activity has finished, as host.top() is then null.
            if (host.top() == null) {
                System.out.println("== the app has no screen left (all its activities finished)");
                break;
            }
            // Saves a screen after every step, even if nothing changed.
            screen(shown instanceof Dialog ? "dialog" : host.top().getClass().getSimpleName(), root());
        }
        while (System.currentTimeMillis() < end) {
            pass(200);
        }
        host.shutdown();
    }

    /** Lets time pass, printing and saving each screen or dialog that newly comes up. */
    private void pass(long ms) throws Exception {
        host.idle(ms);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("== toast: " + toast);
        }
        // A showing dialog takes the place of the activity under it.
        Dialog dialog = Screens.showingDialog();
        Object now = dialog != null ? dialog : host.top();
        if (now != null && now != shown) {
            shown = now;
            screen(now instanceof Dialog ? "dialog" : now.getClass().getSimpleName(), root());
        }
    }

    private View root() {
        return Screens.root(host.top());
    }

    private void screen(String name, View v) throws Exception {
        // Two-digit numbering keeps the files in order: 09 before 10. From 100 on, the numbers
        // take three digits.
        String file = String.format("target/screens/%02d-%s.png", ++shots, name);
        System.out.println("== screen " + name + " (" + file + "): "
                + String.join(" | ", Screens.texts(v)).replace('\n', ' '));
        // The view is measured, laid out and drawn at the full display size. With the class's
        // qualifiers this is 360 x 640 px at mdpi.
        int w = v.getResources().getDisplayMetrics().widthPixels;
        int h = v.getResources().getDisplayMetrics().heightPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 is ignored.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private int idOf(String name) {
        // Gives 0 for an unknown name; findViewById finds nothing then and byId throws.
        return host.app().getResources().getIdentifier(name, "id", host.app().getPackageName());
    }

    private View byId(String name) {
        int id = idOf(name);
        View v = root().findViewById(id);
        if (v == null) {
            throw new IllegalStateException("no view " + name + " on screen");
        }
        return v;
    }

    /** The list with the id (a pull-to-refresh frame stands for the list it holds). */
    private android.widget.AbsListView listById(String name) {
        View v = byId(name);
        // A pull-to-refresh frame is replaced by the list it holds.
        return (android.widget.AbsListView) (v instanceof com.handmark.pulltorefresh.library.PullToRefreshBase
                ? ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) v).getRefreshableView() : v);
    }

    private void act(String verb, String arg) throws Exception {
        // Splits into the first word and the rest, so a typed text may contain spaces.
        String[] a = arg.split(" ", 2);
        switch (verb) {
            case "wait":
                host.idle(Long.parseLong(arg));
                break;
            case "click":
                byId(arg).performClick();
                break;
            case "clicktext":
            case "dialog":
                Screens.tapText(root(), arg);
                break;
            case "type": {
                View field = byId(a[0]);
                ((EditText) Screens.firstOfType(field, EditText.class)).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "item": {
                AdapterView<?> list = (AdapterView<?>) byId(a[0]);
                int pos = Integer.parseInt(a[1]);
                // getChildAt counts only the rows on screen: position 12 with row 10 first visible
                // is child 2. A row off screen gives null.
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
                        list.getItemIdAtPosition(pos));
                break;
            }
            case "longitem": {
                AdapterView<?> list = (AdapterView<?>) byId(a[0]);
                int pos = Integer.parseInt(a[1]);
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                // Calls the long-click listener directly; fails if the list has none.
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            case "typefirst": {
                Screens.firstOfType(root(), EditText.class).setText(arg);
                break;
            }
            case "scrollend":
                host.scrollToEnd(listById(arg));
                break;
            case "pullup": // a pull-to-refresh list: scrolled to its end, then pulled up
                host.scrollToEnd(listById(arg));
                // pullUp is given the frame, not the list inside it.
                host.pullUp(byId(arg));
                break;
            case "rowtap": {
                // Splits on every space, so none of the parts may contain a space.
                String[] r = arg.split(" ");
                PhoneHost.tapInRow(listById(r[0]), Integer.parseInt(r[1]), idOf(r[2]));
                break;
            }
            case "drag": {
                String[] r = arg.split(" ");
                PhoneHost.dragRow((android.widget.AbsListView) byId(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]),
                        idOf(r[3]));
                break;
            }
            case "seek": {
                SeekBar bar = (SeekBar) byId(a[0]);
                bar.setProgress(Integer.parseInt(a[1]));
                // setProgress alone does not report the end of a drag, so the listener is told as
                // on a finger lift.
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                break;
            }
            case "back":
                // Calls onBackPressed directly; "key back" sends the key events instead.
                host.top().onBackPressed();
                break;
            case "key": {
                if (arg.equals("back")) {
                    // the back key as the phone delivers it to the window: down, then up
                    host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                }
                // Any argument other than volume_up counts as volume down.
                int code = arg.equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                Activity top = host.top();
                // A key the activity does not take goes to the phone's volume.
                if (!top.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
                    PhoneHost.pressVolumeKey(host.app(), code == KeyEvent.KEYCODE_VOLUME_UP);
                }
                break;
            }
            case "speaker": {
                // At most 4 parts, so the JSON may contain spaces.
                String[] p = arg.split(" ", 4);
                System.out.println("== speaker replied: " + SpeakerStandIn.command(p[0], p[1], p[2], p[3]));
                break;
            }
            case "touch": {
                String[] r = arg.split(" ");
                View v = byId(r[0]);
                // Fractions of the view's size: 0.5 0.5 on a 200 x 80 view touches at 100, 40.
                float x = Float.parseFloat(r[1]) * v.getWidth();
                float y = Float.parseFloat(r[2]) * v.getHeight();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                    // Down and up share time 0; each event is recycled after it is sent.
                    android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
                    v.dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            }
            case "web": {
                String url = shadowOf((android.webkit.WebView) byId(arg)).getLastLoadedUrl();
                // The \A delimiter reads the whole page as one token. An empty page throws, which
                // the run reports as a failed step.
                try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
                    System.out.println("== web page " + url + ": " + page.useDelimiter("\\A").next());
                }
                break;
            }
            case "shot":
                screen(arg, root());
                break;
            default:
                // Thrown out of act and printed by run as a failed step.
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }
}
