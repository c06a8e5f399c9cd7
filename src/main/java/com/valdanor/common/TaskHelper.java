package com.valdanor.common;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background work and delivers its outcome on the thread owning the static handler. execute
 * schedules a Task on a ScheduledThreadPoolExecutor chosen by ConcurrencyType; the worker calls
 * run2, catches any exception into the task's error field, then posts message 1 carrying the
 * task's Holder. handleMessage unwraps the task and calls onError with that error, which is null
 * on success, so onError also serves as the completion callback. Cancellation is a flag checked
 * before run2, after it and before delivery. EmptyTask skips the executor and is only delivered;
 * submitAsync uses a cached pool instead.
 */
public final class TaskHelper {

    public enum ConcurrencyType {
        SINGLE,
        MULTIPLE,
        PLOADER,
        OLOADER
    }

    private static boolean debug = false;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * that thread must have a looper, and it is where every onError runs.
     */
    private static Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is a task result; anything else goes to the default handling.
            if (msg.what != 1) {
                super.handleMessage(msg);
                return;
            }

            Holder<Task> holder = (Holder<Task>) msg.obj;
            Task task = holder.get();
            // Clearing the holder drops the message's reference to the task once it is taken.
            holder.clear();

            if (task.isCancelled()) {
                return;
            }

            try {
                task.onError(task.error);
            } catch (Exception e) {
                Logger.warn("TaskHelper", e.toString(), e);
                if (debug) {
                    e.printStackTrace();
                }
            }

            NamedExecutor executor = task.single ? singleExecutor : multiExecutor;
            if (NamedExecutor.tracing) {
                executor.afterTask(task.taskId, task.error);
            }
        }
    };


    private static class NamedExecutor extends ScheduledThreadPoolExecutor {
        /**
         * With tracing false, names is never created, beforeTask and afterTask do nothing and
         * every task id stays 0.
         */
        private static boolean tracing = false;
        private static SparseArray<String> names = null;

        static {
            if (tracing) {
                names = new SparseArray<String>();
            }
        }

        public NamedExecutor(int corePoolSize) {
            super(corePoolSize);
        }

        public Future<?> scheduleNamed(final Runnable command, long delay, int taskId, String name) {
            if (tracing && name != null) {
                names.put(taskId, name);
            }

            return super.schedule(command, delay, TimeUnit.MILLISECONDS);
        }

        protected void beforeTask(int taskId) {
            if (tracing) {
                Assertions.assertNotNull(names);
                String name = names.get(taskId);
                Logger.verbose("TaskHelper", "before execute: " + name);
            }
        }

        protected void afterTask(int taskId, Throwable t) {
            if (tracing) {
                Assertions.assertNotNull(names);
                String name = names.get(taskId);

                Logger.verbose("TaskHelper", "before execute: " + name);

                if (t != null) {
                    Logger.warn("TaskHelper", "after execute: " + name + ", e = " + t.toString());
                } else {
                    Logger.verbose("TaskHelper", "after execute: " + name);
                }

                names.delete(taskId);
            }
        }
    }

    private static class BoundedExecutor extends NamedExecutor {

        private int maxQueue = 100;

        public BoundedExecutor(int corePoolSize, int maxQueue) {
            super(corePoolSize);

            this.maxQueue = maxQueue;
        }

        @Override
        public Future<?> scheduleNamed(Runnable command, long delay, int taskId, String name) {
            // When more than maxQueue tasks are waiting, one is dropped before the new one is
            // added; the queue is ordered by due time, so the soonest-due waiting task goes. With
            // maxQueue 24 and 25 waiting, one is removed and the queue is back to 25 after adding.
            if (getQueue().size() > maxQueue) {
                Runnable head = getQueue().peek();
                if (head != null) {
                    getQueue().remove(head);
                }
            }

            return super.scheduleNamed(command, delay, taskId, name);
        }
    }

    /**
     * One thread, so SINGLE tasks run one at a time in due-time order.
     */
    private static NamedExecutor singleExecutor = new NamedExecutor(1);
    /**
     * MULTIPLE tasks, posts and delayed posts share these five threads.
     */
    private static NamedExecutor multiExecutor = new NamedExecutor(5);
    private static ExecutorService unboundPool = Executors.newCachedThreadPool();
    private static ExecutorService backgroundPool = Executors.newCachedThreadPool();
    private static ExecutorService spareExecutor = Executors.newCachedThreadPool();

    /**
     * Two threads each; under the drop rule above PLOADER keeps at most 25 waiting tasks and
     * OLOADER at most 49.
     */
    private static BoundedExecutor ploaderExecutor = new BoundedExecutor(2, 24);
    private static BoundedExecutor oloaderExecutor = new BoundedExecutor(2, 48);
    private static BoundedExecutor serialLoaderExecutor = new BoundedExecutor(1, 48);

    public abstract static class Task {
        private static AtomicInteger idCounter = new AtomicInteger(0);

        /**
         * Set by execute from the ConcurrencyType; it also picks which executor's afterTask runs.
         */
        protected boolean single = false;
        protected Future<?> future = null;
        protected boolean cancelled = false;
        /**
         * Filled on the worker when run2 throws and passed to onError; stays null after a clean
         * run.
         */
        protected Exception error = null;
        private int taskId;

        public Task() {
            if (NamedExecutor.tracing) {
                taskId = idCounter.incrementAndGet();
            }
        }

        public final boolean isCancelled() {
            return cancelled;
        }

        /**
         * Sets the flag first so the worker and the handler both skip delivery even when the
         * future cannot be stopped, such as when run2 is already running and interruption is not
         * allowed.
         */
        public final void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;

            try {
                if (future != null) {
                    future.cancel(mayInterruptIfRunning);
                }
            } catch (Exception e) {
                Logger.warn("TaskHelper", e.toString());
            }

            handler.removeMessages(1, this);
        }

        public abstract void run2() throws InterruptedException;
        public abstract void onError(Exception e);
    }

    public abstract static class EmptyTask extends Task {
        @Override
        public void run2() {
        }
    }

    public abstract static class NamedTask {
        private String name = null;
        private Runnable runnable = null;

        public NamedTask(String name) {
            this.name = name;

            runnable = new Runnable() {
                @Override
                public void run() {
                    // The thread keeps this name after execute returns, since pool threads are
                    // reused.
                    if (NamedTask.this.name != null) {
                        Thread.currentThread().setName(NamedTask.this.name);
                    }

                    execute();
                }
            };
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public abstract void execute();
    };

    /**
     * Stops the scheduled executors and drops all pending handler messages; afterwards their
     * scheduling is rejected, so execute returns null for non-empty tasks. The cached pools keep
     * running.
     */
    public static void shutdownAll() {
        singleExecutor.shutdownNow();
        multiExecutor.shutdownNow();

        ploaderExecutor.shutdownNow();
        oloaderExecutor.shutdownNow();
        serialLoaderExecutor.shutdownNow();

        handler.removeCallbacksAndMessages(null);
    }

    public static Task execute(Task task) {
        return execute(ConcurrencyType.MULTIPLE, task, 0, 0, null);
    }

    public static Task execute(Task task, long delay) {
        return execute(ConcurrencyType.MULTIPLE, task, delay, 0, null);
    }

    public static Task execute(Task task, long delay, long delayResult) {
        return execute(ConcurrencyType.MULTIPLE, task, delay, delayResult, null);
    }

    /**
     * Example: delay 200 and delayResult 50 start run2 about 200 ms after the call and deliver
     * onError 50 ms after run2 returns; for an EmptyTask the two add up to 250 ms from the call.
     * The assertions only log, so negative delays still go ahead.
     */
    public static Task execute(ConcurrencyType ct, Task task, long delay, long delayResult, String name) {
        Assertions.assertNotNull(task);
        Assertions.assertTrue(delay >= 0 && delayResult >= 0);

        final Holder<Task> holder = new Holder<Task>(task);
        task.single = (ct == ConcurrencyType.SINGLE ? true : false);

        // An EmptyTask has no work, so unless already cancelled it is delivered straight through
        // the handler.
        if (task instanceof EmptyTask) {
            if (task.isCancelled()) {
                return task;
            }

            Message msg = handler.obtainMessage(1, holder);
            handler.sendMessageDelayed(msg, delayResult + delay);

            return task;
        }

        try {
            NamedExecutor executor = multiExecutor;
            // SINGLE wins; PLOADER and OLOADER get their bounded executors and every other type,
            // MULTIPLE included, uses multiExecutor.
            if (task.single) {
                executor = singleExecutor;
            } else {
                if (ct == ConcurrencyType.PLOADER) {
                    executor = ploaderExecutor;
                } else if (ct == ConcurrencyType.OLOADER) {
                    executor = oloaderExecutor;
                }
            }

            final NamedExecutor namedExecutor = executor;
            task.future = executor.scheduleNamed(new Runnable() {
                @Override
                public void run() {
                    Task t = holder.get();

                    if (NamedExecutor.tracing) {
                        namedExecutor.beforeTask(t.taskId);
                    }

                    if (t.isCancelled()) {
                        return;
                    }

                    try {
                        t.run2();
                    } catch (Exception e) {
                        t.error = e;
                        Logger.warn("TaskHelper", e.toString(), e);
                        if (debug) {
                            e.printStackTrace();
                        }
                    }

                    // A task cancelled while run2 was running is not delivered.
                    if (t.isCancelled()) {
                        return;
                    }

                    Message msg = handler.obtainMessage(1, holder);
                    handler.sendMessageDelayed(msg, delayResult);
                }
            }, delay, task.taskId, name);
        } catch (RejectedExecutionException e) {
            Logger.warn("TaskHelper", e.toString());
            // On rejection the caller gets null and onError is never called.
            task = null;
        }

        return task;
    }

    public static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Runs the plain runnable on multiExecutor with no result delivery; rejection is only logged.
     */
    public static void postDelayed(Runnable runnable, long delay) {
        Assertions.assertNotNull(runnable);

        try {
            multiExecutor.scheduleNamed(runnable, delay, 0, null);
        } catch (RejectedExecutionException e) {
            Logger.warn("TaskHelper", e.toString());
        }
    }

    public static void submitTask(NamedTask t) {
        Assertions.assertNotNull(t);

        try {
            backgroundPool.submit(t.getRunnable());
        } catch (RejectedExecutionException e) {
            Logger.warn("TaskHelper", e.toString());
        }
    }

    public static Task submitAsync(Task task) {
        return submitAsync(task, 0);
    }

    /**
     * Runs on the cached backgroundPool rather than a scheduled executor; the delay is a sleep on
     * the pool thread, an interrupt just ends it early, and delivery is sent with no extra delay.
     */
    public static Task submitAsync(Task task, final long delay) {
        Assertions.assertNotNull(task);

        try {
            final Holder<Task> holder = new Holder<Task>(task);

            backgroundPool.submit(new Runnable() {
                @Override
                public void run() {
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                    }

                    Task t = holder.get();
                    if (t.isCancelled()) {
                        return;
                    }

                    try {
                        t.run2();
                    } catch (Exception e) {
                        t.error = e;
                        Logger.warn("TaskHelper", e.toString(), e);
                        if (debug) {
                            e.printStackTrace();
                        }
                    }

                    if (t.isCancelled()) {
                        return;
                    }

                    Message msg = handler.obtainMessage(1, holder);
                    handler.sendMessage(msg);
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.warn("TaskHelper", e.toString());
            task = null;
        }

        return task;
    }

}
