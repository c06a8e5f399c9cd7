package com.torvenia.o2player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.service.HttpServerService;
import com.valdanor.moco.lan.core.udp.LanDiscoveryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The phone's part around the app under Robolectric: Wi-Fi connected with an address on this machine, the services the
 * app binds created as the system would, activities the app starts brought up, and time passing on the main looper so
 * replies from the network are delivered. Used by the start (AppStart) and by tests.
 */
public class PhoneHost {

    private final Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities started for a result: the request, and the activity that asked. */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private Activity shownTop;

    public PhoneHost() {
        DeviceManager.getInstance().clearDevices(); // speakers a test before this one found are forgotten
        System.setProperty("o2player.ssdp.host", "127.0.0.1");
        CloudStandIn.pointAppAt(CloudStandIn.BASE);
        app = RuntimeEnvironment.getApplication();
    }

    public Application app() {
        return app;
    }

    /**
     * Connects Wi-Fi on 127.0.0.1 and waits until the app has found the stand-in's speakers, selected one and has that
     * speaker's system info; fails otherwise.
     */
    public void connectSpeakers(int speakers) throws Exception {
        connectWifi("127.0.0.1");
        // All three must hold at once. The count must equal speakers exactly, so a test that finds
        // more speakers fails as well.
        if (!waitFor(15000, () -> DeviceManager.getInstance().getDevices().size() == speakers
                && DeviceManager.getSelectedDevice() != null
                && DeviceManager.getSelectedDevice().isSystemInfoReceived())) {
            throw new AssertionError("speakers found: " + DeviceManager.getInstance().getDevices().size());
        }
    }

    /** Connects Wi-Fi with the given address and tells the app, creating the services it binds on Wi-Fi. */
    public PhoneHost connectWifi(String ip) throws Exception {
        // Both the Wi-Fi entry and the active network are set, so the app sees the same connected
        // Wi-Fi whichever one it asks for.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wm).setConnectionInfo(info);
        // The services are registered before the broadcast, so a bind the app makes on hearing it
        // finds a binder. Each call creates new services; shutdown destroys them all.
        bindable(LanDiscoveryService.class);
        bindable(HttpServerService.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
        return this;
    }

    private void bindable(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
        // onBind runs once here, and that one binder is handed to every bind of this component.
        IBinder binder = c.get().onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        services.add(c);
    }

    /** Lets ms of time pass: real time for the network, the same on the main looper's clock. */
    public void idle(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time and moves the looper clock by 20 ms, so the two
        // clocks stay close. The loop always runs at least one step; idle(50) runs about three
        // steps.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The order matters. A newly started activity is brought up before settle, so it
            // already counts as top when settle and the task report run.
            followStartedActivity();
            settle();
            reportTopTask();
        } while (System.currentTimeMillis() < end);
    }

    /** Tells the activity manager which activity is on top, as the system's task list does. */
    private void reportTopTask() {
        // With no activity open, the task list is empty rather than one task with a null top.
        Activity top = top();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top == null ? null : top.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(top == null ? new ArrayList<ActivityManager.RunningTaskInfo>() : Collections.singletonList(task));
    }

    /** Waits up to ms for the condition, letting time pass meanwhile. */
    public boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        // Checks are 50 ms of idling apart.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            idle(50);
        }
        // One last check after the deadline, so a condition that became true during the final idle
        // still counts.
        return Boolean.TRUE.equals(condition.call());
    }

    /** Starts an activity from an intent, as the system does for startActivity. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, so it is shown as the system
        // would show it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c.get();
    }

    /** Brings up the next activity the app started, if any; returns it. */
    @SuppressWarnings("unchecked")
    public Activity followStartedActivity() {
        // The intent is taken off the queue here. One without a component (an implicit intent) is
        // dropped and never started.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        // The caller is read before the new activity starts, because the new one becomes top
        // afterwards.
        Activity caller = top();
        // the same start as recorded with its request code (newest first, like the intents)
        ShadowActivity.IntentForResult request = caller == null ? null
                : shadowOf(caller).getNextStartedActivityForResult();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity started = start(cls, next);
            // A plain startActivity is recorded with a negative request code. Only real result
            // requests are tracked, so only those get a result delivered.
            if (request != null && request.requestCode >= 0) {
                requests.put(started, request);
                callers.put(started, caller);
            }
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the lifecycle in step as the system does: a finished activity is paused, stopped and destroyed, its result
     * goes to the activity that started it for one, and the activity it uncovers is resumed.
     */
    private void settle() {
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            // Once destroyed, an activity is skipped on later passes, so its result is delivered
            // only once.
            if (a.isFinishing() && !a.isDestroyed()) {
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // an activity may fail on the way down; it is gone all the same
                }
                Activity caller = callers.remove(a);
                ShadowActivity.IntentForResult request = requests.remove(a);
                if (caller != null && !caller.isDestroyed()) {
                    // request is non-null here, because a caller is only stored together with its
                    // request.
                    shadowOf(caller).receiveResult(request.intent, shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
            }
        }
        Activity now = top();
        // The top moving to an older index means the previous top finished and uncovered this one.
        // A newer top has already been resumed by setup. On the first pass shownTop is null, so
        // nothing is resumed.
        if (now != null && now != shownTop && shownTop != null && indexOf(now) < indexOf(shownTop)) {
            ActivityController<? extends Activity> c = activities.get(indexOf(now));
            // The uncovered activity is paused, then resumed, so its onResume runs again as on
            // coming back to the front.
            c.pause().resume();
        }
        shownTop = now;
    }

    private int indexOf(Activity a) {
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).get() == a) {
                return i;
            }
        }
        return -1;
    }

    /** The activity on top: the newest one not finishing. */
    public Activity top() {
        // start appends, so the newest activity is last.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** A volume key the foreground activity leaves to the system: the media volume moves one step, announced. */
    public static void pressVolumeKey(Application app, boolean up) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is clamped to 0..max: down at 0 stays at 0, and up at max stays at max. The
        // broadcast is sent even when the volume did not change.
        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC) + (up ? 1 : -1);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.max(0, Math.min(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), v)), 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
    }

    /** A fling that comes to rest at the list's last row: the list shows it, then tells its scroll listener it is idle. */
    public void scrollToEnd(AbsListView list) throws Exception {
        // The idle lets the list lay out at the selection before the listener is told it is idle.
        list.setSelection(list.getCount() - 1);
        idle(200);
        // The scroll listener is read from the list's private field. This fails if the list has
        // none.
        java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A finger that drags the view up from near its bottom edge to near its top and lets go (a pull at a list's end). */
    public void pullUp(View v) throws Exception {
        // For a height of 100, the finger goes down at 95, moves through 85, 75 … 15 in 10-pixel
        // steps and lifts at 5.
        int x = v.getWidth() / 2;
        touch(v, MotionEvent.ACTION_DOWN, x, v.getHeight() - 5);
        for (int y = v.getHeight() - 15; y > 5; y -= 10) {
            touch(v, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(v, MotionEvent.ACTION_UP, x, 5);
        idle(500);
    }

    /** A finger's tap on the view with the given id inside the list's row at pos, sent through the list's touch path. */
    public static void tapInRow(AbsListView list, int pos, int childId) {
        // pos is an adapter position. The row must be laid out on screen, or getChildAt returns
        // null.
        View child = list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(childId);
        int[] at = centreIn(list, child);
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(list, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger that holds the view with the given id in the row at from and lets go over the row at to. */
    public static void dragRow(AbsListView list, int from, int to, int handleId) {
        int[] at = centreIn(list, list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(handleId));
        int[] end = centreIn(list, list.getChildAt(to - list.getFirstVisiblePosition()));
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // The finger passes the midpoint first, so the list sees the drag in two moves rather than
        // one jump.
        touch(list, MotionEvent.ACTION_MOVE, at[0], (at[1] + end[1]) / 2);
        touch(list, MotionEvent.ACTION_MOVE, at[0], end[1]);
        touch(list, MotionEvent.ACTION_UP, at[0], end[1]);
    }

    /** The centre of v in the coordinates of its ancestor. */
    public static int[] centreIn(View ancestor, View v) {
        int x = v.getWidth() / 2;
        int y = v.getHeight() / 2;
        // Each view's left and top are added while walking up; scroll offsets are not. If ancestor
        // is not really an ancestor, the walk fails at the top of the tree.
        for (View c = v; c != ancestor; c = (View) c.getParent()) {
            x += c.getLeft();
            y += c.getTop();
        }
        return new int[] {x, y};
    }

    /** One touch event of a finger (MotionEvent action) at x, y in v's coordinates, sent to v. */
    public static void touch(View v, int action, int x, int y) {
        // The down time is 0 and the meta state is 0. The event is recycled right after dispatch,
        // so nothing may keep it.
        MotionEvent e = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Stops what the host started: activities, then the services (closing their sockets); forgets the speakers. */
    public void shutdown() {
        // Activities come down before the services they may be bound to. A failure on one activity
        // does not stop the others.
        for (ActivityController<? extends Activity> c : activities) {
            try {
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            } catch (RuntimeException ignored) {
                // an activity may already be gone
            }
        }
        for (ServiceController<? extends Service> c : services) {
            c.destroy();
        }
        DeviceManager.getInstance().clearDevices();
    }
}
