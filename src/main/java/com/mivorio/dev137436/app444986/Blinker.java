package com.mivorio.dev137436.app444986;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread, from {@link #start()} until {@link #stop()}
 */
final class Blinker
{
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Handler() binds to the looper of the constructing thread, so build this on the main thread
     * to run the task there.
     */
    private final Handler handler = new Handler();

    private final Runnable blink;

    Blinker(final Runnable task)
    {
        blink = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // Rescheduling after the task makes the gap measured from the task's end.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start()
    {
        // Clearing first keeps a repeated start() from running two chains at once.
        handler.removeCallbacks(blink);
        handler.post(blink);
    }

    void stop()
    {
        handler.removeCallbacks(blink);
    }
}
