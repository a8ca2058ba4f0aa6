/*
 * Stand-in for Google Analytics (not served by any registry here): hands out trackers that log
 * their hits with android.util.Log. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun)
    {
        this.dryRun = dryRun;
    }

    public Tracker newTracker(String propertyId)
    {
        return new Tracker(propertyId, dryRun);
    }
}
