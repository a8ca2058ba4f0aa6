/*
 * Stand-in for Google Analytics' tracker: send logs the hit (property id, screen or category and
 * action) with android.util.Log; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker
{
    private final String propertyId;
    private final boolean dryRun;
    private String screenName;

    Tracker(String propertyId, boolean dryRun)
    {
        this.propertyId = propertyId;
        this.dryRun = dryRun;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit)
    {
        Map<String, String> fields = new LinkedHashMap<>(hit);
        if (screenName != null)
        {
            fields.put("screen", screenName);
        }
        Log.i("Analytics", (dryRun ? "dry run " : "") + propertyId + " " + fields);
    }
}
