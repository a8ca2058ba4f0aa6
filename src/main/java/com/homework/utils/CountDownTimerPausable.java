/*
 * Runs a countdown on the main looper by reposting one Runnable. Remaining time is measured
 * against a fixed end point on SystemClock.elapsedRealtime, so late posts do not add up to drift.
 * start sets that end point and ticks at once, and cancel removes the pending post.
 */
package com.homework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down from millisInFuture, calling onTick every countDownInterval and onFinish at zero,
 * both on the main thread. cancel stops it.
 */
public abstract class CountDownTimerPausable
{
    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTime;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // For example, millisInFuture 300000 with interval 60000 gives a first tick near
            // 300000 right away.
            long remain = stopTime - SystemClock.elapsedRealtime();
            if (remain <= 0)
            {
                onFinish();
            }
            else
            {
                onTick(remain);
                // The delay is capped at what remains: with 30000 left and an interval of 60000,
                // the next run comes at zero and calls onFinish instead of overrunning by 30000.
                handler.postDelayed(this, Math.min(remain, countDownInterval));
            }
        }
    };

    public CountDownTimerPausable(long millisInFuture, long countDownInterval)
    {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public CountDownTimerPausable start()
    {
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        // Clears a pending tick, so calling start twice does not run two chains; each start
        // restarts the full millisInFuture.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return this;
    }

    public void cancel()
    {
        handler.removeCallbacks(tick);
    }
}
