package com.torvenia.o2player;

import android.app.Activity;

import com.torvenia.o2player.manager.ServiceManager;

import java.util.ArrayList;

/**
 * The manifest's Application as the test host runs it. Robolectric picks this class (Test + the Application's name)
 * and calls onTerminate after every test, which a phone never does; the app's own onTerminate ends the process with
 * System.exit, which would end the test JVM, so here it only finishes the app's activities (as the app's does) and
 * closes the app's servers.
 */
public class TestO2PlayerApplication extends O2PlayerApplication {
    @Override
    public void onTerminate() {
        // Loops over a copy, so finishing an activity cannot change the list being iterated.
        for (Activity act : new ArrayList<>(getStartedActivities())) {
            act.finish();
        }
        // Stands in for the process ending: without it the app's servers would stay open into the
        // next test in this JVM.
        ServiceManager.getInstance().closeServer(this);
    }
}
