/*
 * A single shared handler that init installs as the process-wide default, keeping the context and
 * the handler it replaced. init must run before a crash, so that uncaughtException has the context
 * for the cache folder and the earlier handler to pass the exception on to.
 */
package com.torvenia.o2player.common;

import android.content.Context;

import com.valdanor.common.Logger;
import com.valdanor.common.file.CacheDirUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions: logs the stack trace, writes it to a file under the cache folder
 * "crash", then hands the exception to the handler that was installed before, so the process
 * still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String trace = android.util.Log.getStackTraceString(ex);
        Logger.error("CrashHandler", "uncaught in " + thread.getName() + ": " + trace);
        try {
            File dir = CacheDirUtil.getCacheFile(context, "crash");
            // The log is written only when the folder exists or can be made; otherwise this step
            // is skipped.
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                // Names have one-second resolution, so two crashes in the same second write the
                // same file, and the later one overwrites it.
                String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                FileWriter writer = new FileWriter(new File(dir, "crash-" + name + ".log"));
                try {
                    writer.write(trace);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            // A write failure is only logged, so the exception is still passed on below.
            Logger.error("CrashHandler", "cannot save crash log", e);
        }
        // previous is null when no default handler was set before init.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
