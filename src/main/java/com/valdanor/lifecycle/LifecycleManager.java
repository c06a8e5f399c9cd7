/*
 * Fans lifecycle callbacks out to a listener list filled once by start, and is itself a
 * LifecycleListener so it can be driven like one. Each callback forwards to every listener in list
 * order.
 */
package com.valdanor.lifecycle;

import android.content.Context;

import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LifecycleManager implements LifecycleListener {

    public static boolean verbose = false;
    /**
     * Static while the listener list is per instance, so only the first instance to start ever
     * gets listeners.
     */
    private static boolean started = false;
    private static LifecycleManager instance = null;

    List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    /**
     * Lazily created without locking.
     */
    public static LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }

        return instance;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Runs once: later calls are ignored even with a different listener set. Listeners get onStart
     * in the set's iteration order.
     */
    public void start(Context applicationContext, Collection<? extends LifecycleListener> set) {
        if (started) {
            return;
        }

        started = true;
        listeners.addAll(set);

        onStart(applicationContext);
    }

    @Override
    public void onStart(Context context) {
        Assertions.assertTrue(started);

        for (LifecycleListener s : listeners) {
            s.onStart(context);
        }
    }

    @Override
    public void onStop(Context context) {
        // Before start the assertion only logs, and the empty list means nothing is forwarded.
        Assertions.assertTrue(started);

        for (LifecycleListener s : listeners) {
            s.onStop(context);
        }
    }

    @Override
    public void onEvent(Context context, String event) {
        Assertions.assertTrue(started);

        for (LifecycleListener s : listeners) {
            s.onEvent(context, event);
        }
    }
}
