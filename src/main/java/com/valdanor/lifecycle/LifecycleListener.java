/*
 * Callbacks for application start, stop and named events, each given a Context.
 */
package com.valdanor.lifecycle;

import android.content.Context;

public interface LifecycleListener {

        void onStart(Context context);
        void onStop(Context context);
        void onEvent(Context context, String eventId);
}
