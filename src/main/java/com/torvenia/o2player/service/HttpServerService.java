/*
 * Runs an embedded HTTP server on port 55699 that routes notification requests under the /notify/
 * paths to servlets. Both binding and start commands go through registerServlets, which adds the
 * routes and starts the server only while it is not running, so repeated starts or binds change
 * nothing. Exceptions during registration are logged and swallowed, and binding still returns a
 * new, empty HttpServerBinder. Destroying the service stops the server.
 */
package com.torvenia.o2player.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torvenia.o2player.servlet.HttpServer;
import com.torvenia.o2player.servlet.MediaServerServlet;
import com.torvenia.o2player.servlet.NotifyGroupServlet;
import com.torvenia.o2player.servlet.NotifyServlet;
import com.torvenia.o2player.servlet.SystemNotifyServlet;
import com.valdanor.common.Logger;

public class HttpServerService extends Service
{
    public class HttpServerBinder
        extends Binder
    {

    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            registerServlets();
        } catch (Exception e1) {
            Log.d(TAG, "LanDiscoveryServer start failure");
        }
        return new HttpServerBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            registerServlets();
        } catch (Exception e1) {
            Log.d(TAG, "HttpJsonServerService start failure");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The isRunning check keeps routes from being added twice and the server from being started
     * twice; three paths get separate NotifyServlet instances.
     */
    private void registerServlets() {
        Logger.debug(TAG, "add servlet");
        if (!server.isRunning()) {
            server.addServlet("/notify/service", new NotifyServlet());
            server.addServlet("/notify/alarm", new NotifyServlet());
            server.addServlet("/notify/audio", new NotifyServlet());
            server.addServlet("/notify/group", new NotifyGroupServlet());
            server.addServlet("/notify/media_server", new MediaServerServlet());
            server.addServlet("/notify/system", new SystemNotifyServlet());
            server.start();
            Logger.debug(TAG, "started");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestory");
        server.stop();
        super.onDestroy();
    }

    private static final String TAG = "HttpServerService";

    /**
     * Created with the service instance and stopped in onDestroy.
     */
    private HttpServer server = new HttpServer(55699);
}
