/*
 * Starts and stops two local services, LAN discovery and the HTTP server, by binding to them while
 * Wi-Fi is connected and unbinding otherwise. Connectivity broadcasts or refreshServers trigger
 * updateServerState, which samples the Wi-Fi state on the caller's thread and then binds or
 * unbinds on a background task while holding the getInstance() lock. The bound flags record which
 * bindings succeeded, so closeServer unbinds only those.
 */
package com.torvenia.o2player.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.torvenia.o2player.service.HttpServerService;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;
import com.valdanor.moco.lan.core.udp.LanDiscoveryService;

/**
 * Both a public constructor and getInstance exist; an instance created as a receiver can differ
 * from the singleton, but the background work always locks the singleton.
 */
public class ServiceManager extends BroadcastReceiver {
    private static ServiceManager instance = null;

    private LanDiscoveryService discoveryService;
    private HttpServerService httpService;

    /**
     * True only while bindService reported success; closeServer unbinds only when set, because
     * unbinding a connection that is not bound throws.
     */
    private boolean discoveryBound = false;
    private boolean httpBound = false;

    private ServiceConnection discoveryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            discoveryService = null;
        }
    };

    private ServiceConnection httpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            httpService = null;
        }
    };

    public ServiceManager() {
        Logger.debug("ServiceManager", "Created");
    }

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public synchronized static ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public void refreshServers(Context context) {
        updateServerState(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Assertions.assertNotNull(action);
        // Only connectivity changes are handled; any other action this receiver gets does nothing.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            updateServerState(context);
        }
    }

    private void updateServerState(final Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sampled before the task starts, so the task acts on the state at broadcast time even if
        // Wi-Fi changes before it runs.
        final NetworkInfo wifiInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null on devices without Wi-Fi; that counts as disconnected.
        Logger.debug("ServiceManager", "wifiInfo changed: " + wifiInfo);
        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run2() throws InterruptedException {
                // Locking the singleton keeps overlapping tasks from interleaving, so a quick
                // connect then disconnect run their bind and unbind one after the other.
                synchronized (ServiceManager.getInstance()) {
                    if (wifiInfo != null && wifiInfo.isConnected()) {
                        // Short delay before opening the servers.
                        Thread.sleep(500);
                        openServer(context);
                    } else {
                        closeServer(context);
                    }
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    public void openServer(Context context) {
        Logger.debug("ServiceManager", "openServer");

        // Each flag stores bindService's return value; a false result leaves that flag false so
        // closeServer skips it.
        discoveryBound = context.bindService(
                new Intent(context, LanDiscoveryService.class), discoveryConnection,
                Context.BIND_AUTO_CREATE);
        httpBound = context.bindService(new Intent(context, HttpServerService.class),
                    httpConnection,
                    Context.BIND_AUTO_CREATE);
    }

    /**
     * A second call after a close does nothing, since both flags are already false.
     */
    public void closeServer(Context context) {
        Logger.debug("ServiceManager", "closeServer");
        Assertions.assertNotNull(context);
        if (discoveryBound) {
            context.unbindService(discoveryConnection);
            discoveryBound = false;
        }
        if (httpBound) {
            context.unbindService(httpConnection);
            httpBound = false;
        }
    }

}
