/*
 * Starts shared services when the process starts, tracks activity lifecycles, and turns hardware
 * volume-key broadcasts into volume changes on the selected device. onCreate installs the crash
 * handler, starts services through initServices, then registers the lifecycle callbacks, a screen
 * receiver and a volume receiver. Created activities go into startedActivities, and destroying the
 * last one outside a configuration change runs onTerminate, which undoes initServices and exits
 * the process. Resumed activities go into resumedActivities, and getTopActivity picks the
 * foreground one from there; after a stop, a delayed task drops the activity unless the screen is
 * off. The volume receiver turns each phone volume change into a step of 6 on the device's 0..100
 * master volume and sends it through the device's channel worker.
 */
package com.torvenia.o2player;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.music.TokenListener;
import com.torvenia.o2player.common.AppUtils;
import com.torvenia.o2player.common.CrashHandler;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.NetworkManager;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.torvenia.o2player.manager.ServiceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.LabeledCount;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.providers.BaiduMusicProvider;
import com.torvenia.o2player.woker.channel.CommandCallBack;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;
import com.valdanor.common.file.DeviceUtil;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class O2PlayerApplication extends Application implements TokenListener {

    private String logTag = O2PlayerApplication.class.getSimpleName();

    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    private static O2PlayerApplication instance;

    public static O2PlayerApplication getInstance() {
        return instance;
    }

    /**
     * Filled from AppUtils at the end of onCreate; the volume receiver reads its "Brand" entry.
     */
    public HashMap<String, String> deviceInfo;
    /**
     * Last seen STREAM_MUSIC level, compared with each new level to tell the key direction; -1
     * means no level has been recorded yet.
     */
    private int lastVolume = -1;
    private AudioManager audioManager;

    private RefWatcher refWatcher;

    /**
     * Activities from resume until the delayed removal after a stop; getTopActivity searches only
     * this list.
     */
    private List<Activity> resumedActivities = new ArrayList<>();
    /**
     * Activities from create to destroy; when this list becomes empty the process ends.
     */
    private List<Activity> startedActivities = new ArrayList<>();
    private BroadcastReceiver screenReceiver;
    /**
     * 屏幕是否休眠
     */
    private boolean screenOff = false;
    /**
     * Holds only the most recent delayed removal task; resuming an activity or turning the screen
     * on cancels it.
     */
    private TaskHelper.Task pendingFinish;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        logTag = getClass().getSimpleName();
        instance = this;

        Logger.enable();
        Logger.error("ProcessId", "O2PlayerApplication's ProcessId is :" + DeviceUtil.getProcessId(this, "com.torvenia.o2player"));
        initServices(this);
        BaiduMusicProvider.getInstance().init(this);

        registerActivityCallbacks();
        registerScreenReceiver();

        // Starting at 0 instead of -1 means the first volume broadcast is handled as a key press,
        // not only used to record the level.
        lastVolume = 0;
        initAudio();

        deviceInfo = AppUtils.getDeviceInfo();
    }

    @Override
    public void onTerminate() {
        Logger.warn(logTag, "App onTerminate!!!");
        BaiduMusicProvider.getInstance().release(this);

        for (Activity act : startedActivities) {
            act.finish();
        }

        cleanupServices(this);
        TaskHelper.shutdownAll();
        super.onTerminate();

        // Pauses 200 ms and then calls System.exit(0), which ends the process outright, so nothing
        // after this point runs.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        System.exit(0);
    }

    private void addResumedActivity(Activity act) {
        // The contains check keeps each activity in the list at most once, because resume can
        // repeat for the same instance.
        if (!resumedActivities.contains(act)) {
            resumedActivities.add(act);
        }
    }

    private void removeResumedActivity(Activity act) {
        resumedActivities.remove(act);
    }

    private void addStartedActivity(Activity act) {
        if (!startedActivities.contains(act)) {
            startedActivities.add(act);
        }
    }

    /**
     * Reaching an empty list, meaning the last created activity was destroyed, tears down the
     * whole process through onTerminate, unless the activity is only being recreated for a
     * configuration change.
     */
    private void removeStartedActivity(Activity act) {
        startedActivities.remove(act);
        if (startedActivities.size() == 0 && !act.isChangingConfigurations()) {
            onTerminate();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public List<Activity> getStartedActivities() {
        return startedActivities;
    }

    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(final Activity activity) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- stoped.");
                // Each stop replaces the stored task, so a later resume or screen-on can cancel
                // only the removal from the latest stop.
                pendingFinish = new TaskHelper.Task() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void run2() {
                        // While the screen is off the activity stays listed, so getTopActivity can
                        // still return it.
                        if (!screenOff) {
                            removeResumedSync(activity);
                        }
                    }
                };
                TaskHelper.execute(pendingFinish, 5000);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- started.");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- saved.");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- resumed.");
                synchronized (this) {
                    addResumedActivity(activity);
                }
                // Cancels whatever task is stored, which may come from a different activity than
                // the one resuming.
                if (pendingFinish != null) {
                    pendingFinish.cancel(true);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- paused.");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.debug(logTag, "Activity: " + activity.getLocalClassName() + " -- destoryed.");
                removeStartedActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added at creation and removed at destruction, so the list holds the activity
                // instances that are still alive.
                addStartedActivity(activity);
            }
        });
    }

    private void removeResumedSync(Activity activity) {
        synchronized (this) {
            removeResumedActivity(activity);
        }
    }

    private void initAudio() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        registerVolumeReceiver();
    }

    /**
     * Converts a change in the phone's media volume into a relative step on the selected device's
     * master volume.
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (deviceInfo.get("Brand").equalsIgnoreCase("meizu")) {
                }
                // 当前的媒体音量
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // lastVolume等于-1时不处理，只初始化其值
                if (lastVolume == -1)
                    lastVolume = currentVolume;
                else {
                    // 最大可调节的铃声音量
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    if (lastVolume == currentVolume) {
                        // 音量未变化时，只在最大值或最小值时继续处理
                        if (lastVolume != maxVolume && lastVolume != 0)
                            return;
                    }
                    // Equal levels only reach this point at either end of the range, where
                    // comparing the two levels cannot give a direction; the next two checks set
                    // it, for example last 0 and current 0 means down, and last max and current
                    // max means up.
                    boolean isUp = (lastVolume < currentVolume);
                    if (lastVolume == 0 && currentVolume == 0) {
                        isUp = false;
                    }
                    if (lastVolume == maxVolume && currentVolume == maxVolume) {
                        isUp = true;
                    }
                    // 当前声音此与上次记录声音值不同，或处于最大值或最小值时，处理按钮
                    if (lastVolume != currentVolume || lastVolume == 0 || lastVolume == maxVolume) {
                        lastVolume = currentVolume;
                        // Acts only while one of this app's resumed activities is in front,
                        // because the command callback needs an activity.
                        Activity topActivity = getTopActivity();
                        if (topActivity!=null) {//activity存在
                            Logger.debug(logTag, "Volume:" + (isUp ? "Bigger" : "Smaller"));
                            Device device = DeviceManager.getSelectedDevice();
                            if (device!=null) {
                                int volume = device.findVolume("Master");
                                if(volume == -1){
                                    Toast.makeText(getBaseContext(), R.string.volume_change_failed, Toast.LENGTH_SHORT).show();
                                }
                                Logger.debug(logTag, "SETVOLUME: by phone " + volume);

                                // Fixed step of 6 per key press: volume 40 going up targets 46,
                                // and volume 97 going up targets 103, which the check below lowers
                                // to 100.
                                int v = 6;
                                if (volume == 0 && !isUp) {//最小值,还要往下调
                                    Logger.debug(logTag, "already in MinVolume");
                                    return; //不再减弱音量
                                }
                                if (volume == 100 && isUp) {//最大值,还要往上调
                                    Logger.debug(logTag, "already in MaxVolume");
                                    return; //不再增大音量
                                }

                                int targetVolume = volume + (isUp ? v : -v);
                                Logger.debug(logTag, (isUp ? "Increase" : "Decrease") + v + "targetVolume:" + targetVolume);

                                if (targetVolume<0) {
                                    targetVolume = 0;
                                }

                                if (targetVolume>100) {
                                    targetVolume = 100;
                                }
                                // masterVolumeList builds the List<LabeledCount> that setVolume
                                // stores on the device and sends.
                                setVolume(MusicModelUtils.masterVolumeList(targetVolume),topActivity);
                            }
                        }
                    }
                }
            }
        }
    }



    private void registerVolumeReceiver() {
        BroadcastReceiver receiver = new VolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onOrdinaryTokenInvalid() {

    }

    @Override
    public void onAccountTokenInvalid() {

    }

    /**
     * Compares the system's top activity name with the simple class name of each resumed activity,
     * and returns null when that name is unavailable or matches no listed activity.
     */
    public Activity getTopActivity() {
        String topActivityName = DeviceUtil.getTopActivityName(getApplicationContext());
        if (topActivityName != null){
            for(Activity activity: resumedActivities){
                if ( activity.getClass().getSimpleName().equals(topActivityName)) {
                    return activity;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Stores the new levels on the device before sending them, then sends them off the calling
     * thread through the device's worker in a task named O2Channel, with a CommandCallBack tied to
     * the activity and the SET_VOLUME label.
     */
    private void setVolume(final List<LabeledCount> volumes, final Activity activity) {
        Device device = DeviceManager.getSelectedDevice();
        Logger.error(logTag,"Device is null,setVolume is fail");
        if (device==null) {
            return;
        }
        device.setVolumes(volumes);
        final O2ChannelWorker worker = device.getWorker();
        TaskHelper.submitTask(new TaskHelper.NamedTask("O2Channel") {
            @Override
            public void execute() {
                worker.setRenderList(volumes,new CommandCallBack(activity, "SET_VOLUME"));
            }
        });
    }

    private void initServices(O2PlayerApplication app) {
        Assertions.assertNotNull(app);
        DeviceInfo.init(app);
        RequestQueueManager.init(this);
        NetworkManager.getInstance().start(this);
        DeviceManager.getInstance().init(app);
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This registration pairs with the unregister in cleanupServices; Android throws
        // IllegalArgumentException when a receiver that was never registered is unregistered.
        registerReceiver(ServiceManager.getInstance(), intent);
        ServiceManager.getInstance().refreshServers(app);
        ObjectCacheManager.init(this);
        // Leak watching is switched off, and this is the only assignment, so getRefWatcher always
        // returns the disabled watcher.
        refWatcher = RefWatcher.DISABLED;
    }

    /**
     * Undoes initServices: it unregisters and closes the server side first, pauses 200 ms, and
     * then releases the device, request and network managers.
     */
    private static void cleanupServices(Context app) {
        Assertions.assertNotNull(app);
        app.unregisterReceiver(ServiceManager.getInstance());
        ServiceManager.getInstance().closeServer(app);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        DeviceManager.getInstance().release();
        RequestQueueManager.stop();
        NetworkManager.getInstance().stop();
    }

    public RefWatcher getRefWatcher() {
        return refWatcher;
    }

    /**
     * Keeps screenOff in step with the display, so the delayed removal leaves activities listed
     * while the screen is off.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                screenOff = true;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                screenOff = false;
                // Turning the screen back on cancels a pending removal, so an activity that was
                // stopped when the screen went off can still be found by getTopActivity.
                if (pendingFinish != null) {
                    pendingFinish.cancel(true);
                }
            }
        }

    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }
}
