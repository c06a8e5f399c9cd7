package com.torvenia.o2player;

import com.torvenia.o2player.manager.ServiceManager;

/**
 * The manifest's Application as the test host runs it. Robolectric picks this class (Test + the Application's name)
 * and calls onTerminate after every test, which a phone never does; the app's own onTerminate ends the process with
 * System.exit, which would end the test JVM, so here it only closes the app's servers.
 */
public class TestO2PlayerApplication extends O2PlayerApplication {
    @Override
    public void onTerminate() {
        ServiceManager.getInstance().closeServer(this);
    }
}
