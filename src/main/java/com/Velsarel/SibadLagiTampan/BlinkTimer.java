/*
 * Repeats a task on the main thread's looper: start schedules the first run half a second later,
 * each run then reschedules itself, and stop drops the pending run, which ends the chain.
 */
package com.Velsarel.SibadLagiTampan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped, as for a blinking label.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    public void start()
    {
        // Dropping any pending run first keeps a second start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLISECS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
