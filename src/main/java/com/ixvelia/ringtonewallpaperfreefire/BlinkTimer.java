/*
 * Repeats a task every 500 ms on the main thread: start() queues tick, each tick runs the task and
 * queues itself again, and stop() removes the queued tick.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a fixed interval on the main thread until stopped. The audio screens use it to
 * blink the elapsed time while playback is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Built on the main looper, so the task runs on the main thread whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Reposting after the task times each interval from the end of the run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starts ticking after one interval. A second start while running restarts the interval
     * instead of adding a second tick.
     */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
