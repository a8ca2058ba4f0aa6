/*
 * Holds app-wide state for the sound mixer as the Application subclass. On creation it publishes
 * itself as a static singleton and builds the fixed list of ambient tracks from three parallel
 * resource arrays. It restores each track's active flag from shared preferences, then creates the
 * billing object. Other classes reach this state through getInstance, which returns null until
 * onCreate has run. A session counter in the same preferences file drives the rate prompt, and a
 * stored -1 freezes that counter. Static helpers send analytics screen views and events, switching
 * to dry run on debuggable builds.
 */
package com.homework.amby;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.homework.utils.MapPrefs;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Core extends Application
{
    private final String TAG = getClass().toString();

    /**
     * Assigned in onCreate and read through getInstance; null before then.
     */
    private static Core singleton;
    private volatile TracksActivePrefs tracksActivePrefs;
    private Billing billing;
    /**
     * Base context captured in onCreate and used for preferences and resources; TracksActivePrefs
     * reads it too, so it must be set before that object is built.
     */
    private Context context;
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public static final String PLAY_STORE_URL_APP = "https://play.google.com/store/apps/details?id=com.homework.amby";
    public static final String PLAY_STORE_URL_HOMEWORK = "https://play.google.com/store/apps/developer?id=Homework";

    public static final String APP_EMAIL = "feedback@sounds.example";

    public static final String CATEGORY_TIMER = "Timer";
    public static final String ACTION_TIMER_COMPLETE = "Timer complete";

    public static final String CATEGORY_SOUND = "Sound";
    public static final String ACTION_SOUND_ERROR = "Can't play sound";

    public static final String CATEGORY_APP = "Application";
    public static final String ACTION_HOMEWORK_APPS = "Homework  page in Play Store";
    public static final String ACTION_DIALOG_LIKE  = "Like dialog";
    public static final String ACTION_DIALOG_RATE  = "Rate dialog";
    public static final String ACTION_DIALOG_EMAIL = "Feedback dialog";
    public static final String ACTION_DIALOG_ABOUT = "About dialog";

    /**
     * Cap for the session counter: incAppSessionCount stops incrementing once the stored value
     * reaches 50.
     */
    public static final int RATE_QUIZ_APP_SESSIONS = 50;
    /**
     * Stored in place of the count to freeze it: neither incAppSessionCount nor
     * clearAppSessionCount changes a counter holding -1.
     */
    public static final int RATE_QUIZ_STOP = -1;
    private static final String SESSIONS_COUNT = "AppSessionsCount";
    private static final String PREFS_NAME = "AMBY_STORED_PREFS";

    public static final int TRACKS_MAX_COUNT = 4;
    /**
     * Key under which MapPrefs keeps the set of active track ids inside the PREFS_NAME file.
     */
    private static final String TRACKS_ACTIVE = "TracksActiveDataMap";

    /**
     * Sound resources in display order; mediaTitles and mediaIcons are read at the same index, so
     * all three arrays must keep the same length and order (15 entries each).
     */
    private static int[] mediaSounds = {
            R.raw.track_thunder_rain_192_stereo,
            R.raw.track_wind_through_the_trees_160_stereo,
            R.raw.track_summer_crickets_160_stereo,
            R.raw.track_crackling_fireplace_160_stereo,
            R.raw.track_morning_in_the_village_192_stereo,
            R.raw.track_rainy_day_192_stereo,
            R.raw.track_flowing_river_192_mono,
            R.raw.track_sea_waves_192_stereo,
            R.raw.track_forest_birds_160_mono,
            R.raw.track_morning_in_the_woods_160_stereo,
            R.raw.track_windy_day_in_the_woods_160_stereo,
            R.raw.track_blizzard_160_mono,
            R.raw.track_amsterdam_cafe_160_stereo,
            R.raw.track_english_cafe_160_stereo,
            R.raw.track_warm_kitty_160_stereo
    };

    /**
     * Filled once in onCreate and returned directly by getTracks, so every caller shares the same
     * Track objects.
     */
    private ArrayList<Track> listTraks = new ArrayList<>();

    private final int[] mediaTitles =
    {
            R.string.media_thunder_rain,
            R.string.media_wind_through_the_trees,
            R.string.media_summer_night,
            R.string.media_crackling_fireplace,
            R.string.media_morning_in_the_village,
            R.string.media_rainy_day,
            R.string.media_flowing_river,
            R.string.media_sea_waves,
            R.string.media_forest_birds,
            R.string.media_morning_in_the_woods,
            R.string.media_windy_day_in_the_woods,
            R.string.media_blizzard,
            R.string.media_amsterdam_cafe,
            R.string.media_english_cafe,
            R.string.media_warm_kitty
    };

    private final int[] mediaIcons =
    {
            R.drawable.ic_sound_thunder_rain,
            R.drawable.ic_sound_wind_trees,
            R.drawable.ic_sound_summer_night,
            R.drawable.ic_sound_fireplace,
            R.drawable.ic_sound_morning_village,
            R.drawable.ic_sound_rainy_day,
            R.drawable.ic_sound_flowing_river,
            R.drawable.ic_sound_sea_waves,
            R.drawable.ic_sound_forest_birds,
            R.drawable.ic_sound_morning_woods,
            R.drawable.ic_sound_windy_day_woods,
            R.drawable.ic_sound_blizzard,
            R.drawable.ic_sound_amsterdam_cafe,
            R.drawable.ic_sound_london_cafe,
            R.drawable.ic_sound_kitty
    };

    public static final int VOLUME_SMOOTH_FADE_STEP = 40;

    public static Core getInstance()
    {
        return singleton;
    }

    /**
     * Sends one screen-view hit named after the activity's class, creating a new tracker on each
     * call. The debuggable flag from the manifest switches the analytics instance to dry run, so
     * debug builds do not send hits.
     */
    public static void sendAnalyticsHit(Activity activity)
    {
        Tracker tracker;
        boolean isDebug = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        //dry run in debug builds
        GoogleAnalytics.getInstance(activity).setDryRun(isDebug);

        tracker = GoogleAnalytics.getInstance(activity).newTracker(PROPERTY_ID);
        tracker.setScreenName(activity.getClass().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Follows the same dry-run rule as sendAnalyticsHit but sends an event with the given category
     * and action, for example CATEGORY_APP with ACTION_DIALOG_RATE from DialogRate.
     */
    public static void sendAnalyticsAction(Context context, String sCategory, String sAction)
    {
        Tracker tracker;
        boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        //dry run in debug builds
        GoogleAnalytics.getInstance(context).setDryRun(isDebug);

        tracker = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(sCategory)
                .setAction(sAction)
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Order matters: context and singleton are set before TracksActivePrefs, whose constructor
        // passes this context to MapPrefs, and before setListTracks, which reads that prefs object
        // to restore active flags.
        context = this.getBaseContext();
        singleton = this;

        tracksActivePrefs = new TracksActivePrefs();
        setListTracks();

        // Billing gets the base context; onTerminate later disposes its mHelper.
        this.billing = new Billing(this.context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        Log.d(TAG, "onTerminate");
        // Dispose the billing helper only if it was created, then clear the reference.
        if (null != this.billing.mHelper)
        {
            this.billing.mHelper.dispose();
        }
        this.billing.mHelper = null;
    }

    /**
     * Reads the stored count, which is 0 when absent. Only when it is neither -1 nor at the cap
     * does it add one and write the result back with apply. Returns the value after any increment:
     * 49 becomes 50 and returns 50, 50 stays 50, and -1 stays -1.
     */
    public int incAppSessionCount()
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        int value = settings.getInt(SESSIONS_COUNT, 0);

        if ((RATE_QUIZ_STOP != value) && (value < RATE_QUIZ_APP_SESSIONS))
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(SESSIONS_COUNT, ++value).apply();
        }

        return value;
    }

    /**
     * Resets the counter to 0 so it climbs toward the cap again, unless it has been frozen at -1.
     */
    public void clearAppSessionCount()
    {
        if (RATE_QUIZ_STOP != context.getSharedPreferences(PREFS_NAME, 0).getInt(SESSIONS_COUNT, 0))
        {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putInt(SESSIONS_COUNT, 0).apply();
        }
    }

    /**
     * Freezes the counter by storing -1; no method in this class writes another value over it
     * afterwards.
     */
    public void stopAppSessionCount()
    {
        context.getSharedPreferences(PREFS_NAME, 0).edit().putInt(SESSIONS_COUNT, RATE_QUIZ_STOP).apply();
    }

    /**
     * Builds one Track per sound resource, pairing it with the icon and the localized title at the
     * same index. Each track is marked active when its id is among the stored active ids. Must run
     * after tracksActivePrefs exists.
     */
    private void setListTracks()
    {
        int index = 0;
        Track track;

        for (int item : mediaSounds)
        {
            listTraks.add(new Track(item, mediaIcons[index], context.getResources().getString(mediaTitles[index])));
            // The track just added, so its id can be looked up in the stored active set.
            track = listTraks.get(listTraks.size() - 1); //last
            track.setActive(tracksActivePrefs.hasTrackStored(track));

            index++;
        }
    }

    ArrayList<Track> getTracks()
    {
        return listTraks;
    }

    /**
     * Linear scan returning the first track with a matching id, or null when none matches.
     */
    Track getTrackById(int id)
    {
        Track trackFound = null;
        for (Track track : listTraks)
        {
            if (track.getId() == id)
            {
                trackFound = track;
                break;
            }
        }
        return trackFound;
    }

    /**
     * Relies on Track equality through indexOf; returns -1 when the track is not in the list.
     */
    int getTrackIndex(Track track)
    {
        return listTraks.indexOf(track);
    }

    /**
     * True as soon as one track is active; false when none is or the list is empty.
     */
    boolean isActiveTracksHere()
    {
        boolean here = false;
        for (Track track : listTraks)
        {
            if (track.isActive())
            {
                here = true;
                break;
            }
        }
        return here;
    }

    /**
     * Counts the in-memory active flags, not the ids stored in preferences.
     */
    int getActiveTracksCount()
    {
        int count = 0;
        for (Track track : listTraks)
        {
            if (track.isActive())
            {
                count++;
            }
        }
        return count;
    }

    /**
     * True when at least one track reports that it is playing.
     */
    boolean isPlayingTracksHere()
    {
        boolean here = false;
        for (Track track : listTraks)
        {
            if (track.isPlaying())
            {
                here = true;
                break;
            }
        }
        return here;
    }

    public Billing getBilling()
    {
        return this.billing;
    }

    public TracksActivePrefs getActiveTracksPrefs()
    {
        return tracksActivePrefs;
    }

    /**
     * Persists the active track ids as keys of a map that MapPrefs stores in the same preferences
     * file as the session counter. Only whether a key is present is checked; the value written by
     * saveTrack is never read here. As an inner class it uses Core's context field, so it can only
     * be built after onCreate sets that field.
     */
    class TracksActivePrefs extends MapPrefs
    {
        TracksActivePrefs()
        {
            super(context, PREFS_NAME, TRACKS_ACTIVE);
        }

        //keys are track ids

        void saveTrack(Track track)
        {
            addItem(String.valueOf(track.getId()), "");
        }

        /**
         * Looks up the track's id as a decimal string key; for example, id 7 is checked as "7".
         */
        Boolean hasTrackStored(Track track)
        {
            Map<String, Object> map = getMap();

            if (null == map)
            {
                return false;
            } //null before  map was created

            return getMap().containsKey(String.valueOf(track.getId()));
        }

        int getCount()
        {
            Map<String, Object> map = getMap();

            if (null == map)
            {
                return 0;
            } //null before  map was created

            return getMap().size();
        }

        Set<String> getAllIds()
        {
            return getMap().keySet();
        }

        void removeTrack(Track track)
        {
            removeItem(String.valueOf(track.getId()));
        }

        /**
         * Removes each stored id key one at a time through removeItem.
         */
        void removeAll()
        {
            for (String key : getMap().keySet())
            {
                removeItem(key);
            }
        }
    }
}
