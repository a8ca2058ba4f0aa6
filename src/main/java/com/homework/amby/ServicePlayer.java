/*
 * Plays looping ambient tracks in a background Android service driven by intents: onStartCommand
 * checks which CMD_* bundle extra is present and runs play, pause, pause-all, background or
 * sleep-timer actions, and results go back out as ACTION_* broadcasts. Each track id maps to a
 * Playback that chains two MediaPlayer instances for gapless looping and fades their volume in or
 * out on a pool thread through SmoothPlayTask and SmoothPauseTask. Headset unplug, phone calls,
 * the notification button and the end of the PlaybackTimer countdown all go through
 * tracksPauseAll. tracksPauseAll flips every active track between playing and paused, and the
 * waitFor flags track when that flip completes. The foreground notification appears when a fade-in
 * starts and is removed after a delay or when no active track remains.
 */
package com.homework.amby;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.homework.utils.CountDownTimerPausable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ServicePlayer extends Service {

    private final String TAG = this.getClass().toString();

    /**
     * Notification id passed to startForeground; reusing one id makes each foreground call replace
     * the notification already shown.
     */
    private static final int serviceID = 11389265;
    private Context context;
    private Timer timer;
    private TimerTask taskSendServiceBackground;
    /**
     * One countdown shared by commands, receivers and tracksPauseAll; created in onCreate, so
     * commands arriving later can rely on it.
     */
    private PlaybackTimer playbackTimer;

    /**
     * These are bundle-extra keys, not actions: onStartCommand acts only on the first key it finds
     * in its if-chain. CMD_ALL_TRACKS_PAUSE doubles as the broadcast action of the notification
     * button.
     */
    public static final String CMD_TRACK_PLAY = "cmd.track.play";
    public static final String CMD_TRACK_PAUSE = "cmd.track.pause";
    public static final String CMD_ALL_TRACKS_PAUSE = "cmd.tracks.pause";
    public static final String CMD_ALL_TRACKS_STOP = "cmd.tracks.stop";
    public static final String CMD_SEND_SERVICE_TOBACKGROUND = "cmd.service.background";
    public static final String CMD_TIMER_CANCEL = "cmd.timer.cancel";
    public static final String CMD_TIMER_ADD_PERIOD = "cmd.timer.period.add";
    public static final String CMD_TIMER_GET = "cmd.timer.get";

    /**
     * Each broadcast carries EXTRA_TRACK_ID, which is 0 when the event concerns no single track.
     * Timer events also carry EXTRA_TIMER_REMAIN in milliseconds.
     */
    public static final String ACTION_TRACK_PLAY = "com.homework.amby.action.track.play";
    public static final String ACTION_TRACK_PAUSE = "com.homework.amby.action.track.pause";
    public static final String ACTION_TRACK_ERROR = "com.homework.amby.action.track.error";
    public static final String ACTION_ALL_TRACKS_PLAY_COMPLETE = "com.homework.amby.action.tracks.play.complete";
    public static final String ACTION_ALL_TRACKS_PAUSE_COMPLETE = "com.homework.amby.action.tracks.pause.complete";
    public static final String ACTION_ALL_TRACKS_STOP = "com.homework.amby.action.tracks.stop";
    public static final String ACTION_TIMER_COMPLETE = "com.homework.amby.action.timer.complete";
    public static final String ACTION_TIMER_UPDATE = "com.homework.amby.action.timer.update";

    public static final String EXTRA_TRACK_ID = "extra.track.id";
    public static final String EXTRA_TIMER_REMAIN = "extra.timer.remain";

    /**
     * Counts fade-outs finished during a pause-all; SmoothPauseTask.onPostExecute compares it with
     * Core's active track count.
     */
    private volatile int waitForTracksPausedCount;

    /**
     * Keys are the track ids known at creation, in Core's order; values stay null until a track is
     * first played, and containsKey in trackPlay rejects other ids.
     */
    LinkedHashMap<Integer, Playback> players = new LinkedHashMap<>();
    private boolean isInit = false;
    /**
     * Set when tracksPauseAll starts tracks; the first fade-in to finish clears it and broadcasts
     * play-complete.
     */
    private boolean waitForTracksStarted = false;
    /**
     * True from the start of a pause-all until every active track has faded out; while set,
     * further pause-all requests are dropped.
     */
    private boolean waitForTracksPaused = false;
    private boolean isSeviceForeground = false;
    /**
     * Marks a pause caused by a call, so the return to idle resumes only what the call paused.
     */
    private boolean isTempPause = false;

    /**
     * Milliseconds: 120-minute ceiling, 10-minute steps after a first 5-minute step, and a
     * 1-minute delay before the notification is cleared.
     */
    public static final long SERVICE_TIMER_MAX = 60000 * 120;
    public static final long SERVICE_TIMER_STEP = 60000 * 10;
    public static final long SERVICE_TIMER_STEP_FIRST = 60000 * 5;
    public static final long SERVICE_FOREGROUND_CLEAR_DELAY = 60000;

    public ServicePlayer() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        context = getBaseContext();
        // initPlayers returns true once the map is filled, which is what lets onStartCommand act
        // on commands.
        isInit = initPlayers();
        timer = new Timer();
        playbackTimer = new PlaybackTimer();
        // Both registrations are undone in onDestroy; the receiver catches the notification button
        // as well as headset events.
        registerReceiver(receiverSystemActions, ServicePlayer.intentfilterSystemActions());
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Log.d(TAG, "onStartCommand, Intent = " + intent.getAction());
        }
        if (isInit) {
            if (intent == null) {
                Log.d(TAG, "onStartCommand, Intent = null");
            } else {
                if (intent.getBundleExtra(CMD_TRACK_PLAY) != null) {
                    int id = intent.getBundleExtra(CMD_TRACK_PLAY).getInt(EXTRA_TRACK_ID);
                    if (trackPlay(id) == true) {
                        // Resource names look like package:type/entry, so keeping what follows the
                        // last separator leaves the entry name, e.g. raw/rain gives rain, as the
                        // analytics label.
                        String filename = getResources().getResourceName(id);
                        filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
                        Core.sendAnalyticsAction(context, Core.CATEGORY_SOUND, filename);
                    }
                } else if (intent.getBundleExtra(CMD_TRACK_PAUSE) != null) {
                    int id = intent.getBundleExtra(CMD_TRACK_PAUSE).getInt(EXTRA_TRACK_ID);
                    trackPause(id);
                } else if (intent.getBundleExtra(CMD_ALL_TRACKS_PAUSE) != null) {
                    // Ignored while a pause is in progress, as in receiverSystemActions.
                    if (waitForTracksPaused == false) {
                        tracksPauseAll();
                    }
                } else if (intent.getBundleExtra(CMD_ALL_TRACKS_STOP) != null) {
                    // not handled
                } else if (intent.getBundleExtra(CMD_SEND_SERVICE_TOBACKGROUND) != null) {
                    setServiceForeground(false);
                } else if (intent.getBundleExtra(CMD_TIMER_ADD_PERIOD) != null) {
                    // Traced: remain 0 is not above 5 min, so 5 min is added; at 5 min it is still
                    // not above, so the total becomes 10 min; from 10 min on, each step adds 10
                    // min (20, 30 and so on).
                    long step = playbackTimer.getTimeRemain() > SERVICE_TIMER_STEP_FIRST ? SERVICE_TIMER_STEP : SERVICE_TIMER_STEP_FIRST;
                    // addTime refuses a total above 120 minutes, e.g. 115 + 10 = 125, and the user
                    // gets a toast instead.
                    if (playbackTimer.addTime(step) == true) {
                        // The countdown starts only while sound plays; otherwise trackPlay starts
                        // it later.
                        if (isAnyTrackPlaying()) {
                            playbackTimer.setActive(true);
                        }
                        sendAction(ACTION_TIMER_UPDATE);
                        // Redraws the notification so the timer layout appears or disappears,
                        // keeping the current foreground state.
                        setServiceForegroundExtra(isSeviceForeground, isAnyTrackPlaying());
                    } else {
                        String msg = context.getResources().getString(R.string.service_timer_cant_increase);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } else if (intent.getBundleExtra(CMD_TIMER_CANCEL) != null) {
                    // setActive(false) also sets the remaining time to 0, so cancelling discards
                    // the time and the update broadcasts 0.
                    playbackTimer.setActive(false);
                    sendAction(ACTION_TIMER_UPDATE);
                    setServiceForegroundExtra(isSeviceForeground, isAnyTrackPlaying());
                } else if (intent.getBundleExtra(CMD_TIMER_GET) != null) {
                    sendAction(ACTION_TIMER_UPDATE);
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(receiverSystemActions);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Cancelling the Timer also drops any pending delayed notification clear.
        timer.cancel();
        playbackTimer.setActive(false);
        // Null entries are tracks that were never played and hold no players to release.
        for (int id : players.keySet()) {
            Playback pb = players.get(id);
            if (pb != null) {
                pb.release();
                Core.getInstance().getTrackById(id).setPlaying(false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendAction(String actionName) {
        sendAction(actionName, 0);
    }

    private void sendAction(String actionName, int trackID) {
        Log.d(TAG, "sendAction " + actionName);
        // No component is set, so any receiver registered for this action gets the broadcast.
        Intent intent = new Intent(actionName);
        intent.putExtra(EXTRA_TRACK_ID, trackID);

        if (actionName.equals(ACTION_TIMER_UPDATE) || actionName.equals(ACTION_TIMER_COMPLETE)) {
            intent.putExtra(EXTRA_TIMER_REMAIN, playbackTimer.getTimeRemain()); //Send timer data
        }

        sendBroadcast(intent);
    }

    private boolean initPlayers() {
        for (Track t : Core.getInstance().getTracks()) {
            players.put(t.getId(), null);
        }
        return true;
    }

    private boolean isAnyTrackPlaying() {
        for (int id : players.keySet()) {
            if (players.get(id) != null && players.get(id).isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when Playback.play accepts, including when the track is already playing. It
     * returns false for an unknown id or a failed load, and a failed load marks the track inactive
     * so tracksPauseAll skips it.
     */
    private boolean trackPlay(int id) {
        boolean result = false;
        if (players.containsKey(id)) {
            Playback pb = players.get(id);
            if (pb == null) {
                pb = new Playback(id);
                players.put(id, pb);
            }
            if (pb.play()) {
                Core.getInstance().getTrackById(id).setPlaying(true);
                // Time added while nothing played starts counting now.
                playbackTimer.setActive(true);
                sendAction(ACTION_TRACK_PLAY, id);
                result = true;
            } else {
                Log.d(TAG, "Track not playing");
                Core.sendAnalyticsAction(context, Core.CATEGORY_SOUND, Core.ACTION_SOUND_ERROR);
                Core.getInstance().getTrackById(id).setActive(false);
                sendAction(ACTION_TRACK_ERROR, id);
            }
        }
        return result;
    }

    /**
     * Only a currently playing track is handled. The fade-out is asynchronous, so the player can
     * still report playing right after this returns.
     */
    private boolean trackPause(int id) {
        boolean result = false;
        Playback pb = players.get(id);
        if (pb != null && pb.isPlaying()) {
            pb.pause();
            Core.getInstance().getTrackById(id).setPlaying(false);
            sendAction(ACTION_TRACK_PAUSE, id);
            // Drops the notification once Core reports no active tracks.
            if (Core.getInstance().isActiveTracksHere() == false && isSeviceForeground) {
                setServiceForeground(false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Picks one direction from the current state: if anything plays, pause everything; if not,
     * start everything. Each active track is then flipped by its own playing flag.
     */
    private void tracksPauseAll() {
        Log.d(TAG, "tracksPauseAll");
        if (isAnyTrackPlaying()) {
            if (playbackTimer.isActive()) {
                // Stopping the countdown this way also sets its remaining time to 0.
                playbackTimer.setActive(false);
                sendAction(ACTION_TIMER_UPDATE);
            }
            // The notification stays up with the muted icon so the button can resume playback, and
            // it is removed after SERVICE_FOREGROUND_CLEAR_DELAY.
            setServiceForegroundExtra(true, false);
            clearServiceForegroundDelayed();
            Log.d(TAG, "set timer to send service to background");
            waitForTracksPaused = true;
            // Each fade-out started below raises this count until it reaches the active track
            // count.
            waitForTracksPausedCount = 0;
        } else {
            waitForTracksStarted = true;
            // Resumes a countdown that still has time but is stopped.
            if (playbackTimer.getTimeRemain() > 0 && !playbackTimer.isActive()) {
                playbackTimer.setActive(true);
                sendAction(ACTION_TIMER_UPDATE);
            }
        }
        for (Track t : Core.getInstance().getTracks()) {
            if (t.isActive()) {
                if (t.isPlaying()) {
                    trackPause(t.getId());
                } else {
                    trackPlay(t.getId());
                }
            }
        }
    }

    /**
     * The task runs on the Timer thread after 60 s; setServiceForeground cancels the task held in
     * the field before it runs.
     */
    private void clearServiceForegroundDelayed() {
        taskSendServiceBackground = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "clear notif");
                setServiceForeground(false);
            }
        };
        timer.schedule(taskSendServiceBackground, SERVICE_FOREGROUND_CLEAR_DELAY);
    }

    /**
     * Cancelling the pending clear keeps it from removing the notification just shown. The button
     * is drawn as playing.
     */
    private void setServiceForeground(boolean isForeground) {
        if (taskSendServiceBackground != null) {
            taskSendServiceBackground.cancel();
        }
        setServiceForegroundExtra(isForeground, true);
    }

    /**
     * stopForeground(true) also removes the notification. Otherwise the layout depends on whether
     * timer time remains.
     */
    private void setServiceForegroundExtra(boolean isForeground, boolean isPlaying) {
        isSeviceForeground = isForeground;
        if (isForeground == false) {
            stopForeground(true);
        } else {
            Intent notificationIntent = new Intent(this, ActivityMain.class);
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            RemoteViews notifPlayer;
            if (playbackTimer.getTimeRemain() > 0) {
                notifPlayer = new RemoteViews(getPackageName(), R.layout.notification_player_timer);
            } else {
                notifPlayer = new RemoteViews(getPackageName(), R.layout.notification_player);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContent(notifPlayer)
                    .setContentIntent(pendIntent)
                    .setSmallIcon(R.drawable.ic_notification);

            // The button fires a broadcast, not a service intent, so receiverSystemActions handles
            // it instead of onStartCommand.
            Intent intentPause = new Intent(CMD_ALL_TRACKS_PAUSE);
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(this, 0, intentPause, 0);
            notifPlayer.setOnClickPendingIntent(R.id.btnNotifPlayPause, pendingIntentPause);
            // The icon follows the isPlaying argument, not the players' actual state.
            notifPlayer.setImageViewResource(R.id.btnNotifPlayPause, isPlaying ?
                    R.drawable.ic_action_playing : R.drawable.ic_action_mute);

            Notification notification = builder.build();
            startForeground(serviceID, notification);
        }
    }

    private final BroadcastReceiver receiverSystemActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "receiverSystemActions, action = " + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The state extra is 0 when the headset is unplugged and 1 when plugged in; -1 is
                // used if it is missing. Only unplugging is acted on.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0: //headset removed
                        // Plugging back in resumes nothing.
                        if (isAnyTrackPlaying() && waitForTracksPaused == false) {
                            tracksPauseAll();
                        }
                        break;
                }
            } else if (CMD_ALL_TRACKS_PAUSE.equals(action)) {
                if (waitForTracksPaused == false) {
                    tracksPauseAll();
                }
            }
        }
    };

    /**
     * params are both players of one Playback. Volume falls from 1.0 in 0.1 steps, with a
     * VOLUME_SMOOTH_FADE_STEP ms sleep between steps, and then whichever player still runs is
     * paused.
     */
    private class SmoothPauseTask extends AsyncTask<MediaPlayer, MediaPlayer, Void> {
        @Override
        protected Void doInBackground(MediaPlayer... params) {
            float curvol = 1.0f;
            float volume = 0.0f;
            MediaPlayer mp0 = params[0];
            MediaPlayer mp1 = params[1];
            while (curvol > volume) {
                curvol -= 0.1f;
                // The clamp makes the last step exactly 0 and ends the loop despite float
                // rounding.
                if (curvol < volume) {
                    curvol = volume;
                }
                mp0.setVolume(curvol, curvol);
                mp1.setVolume(curvol, curvol);
                try {
                    Thread.sleep(Core.VOLUME_SMOOTH_FADE_STEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mp0.isPlaying()) {
                mp0.pause();
            }
            if (mp1.isPlaying()) {
                mp1.pause();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Runs on the main thread. A fade-out that is not part of a pause-all is not counted;
            // with three active tracks, the third completion broadcasts pause-complete.
            if (waitForTracksPaused) {
                waitForTracksPausedCount++;
                Log.d(TAG, "waitForTracksPausedCount = " + waitForTracksPausedCount);
                if (waitForTracksPausedCount == Core.getInstance().getActiveTracksCount()) {
                    waitForTracksPaused = false;
                    waitForTracksPausedCount = 0;
                    sendAction(ACTION_ALL_TRACKS_PAUSE_COMPLETE);
                }
            }
        }
    }


    /**
     * Starts the current player at volume 0 and raises both players together, so the chained next
     * player takes over at the same level.
     */
    private class SmoothPlayTask extends AsyncTask<MediaPlayer, MediaPlayer, Void> {
        @Override
        protected Void doInBackground(MediaPlayer... params) {
            // Shows the foreground notification with the playing icon before the fade begins.
            setServiceForeground(true);
            float curvol = 0.0f;
            float volume = 1.0f;
            MediaPlayer mpCurrent = params[0];
            MediaPlayer mpNext = params[1];
            mpCurrent.setVolume(curvol, curvol);
            mpNext.setVolume(curvol, curvol);
            mpCurrent.start();
            // About ten steps of VOLUME_SMOOTH_FADE_STEP ms each until the volume reaches 1.0.
            while (curvol < volume) {
                curvol += 0.1f;
                mpCurrent.setVolume(curvol, curvol);
                mpNext.setVolume(curvol, curvol);
                try {
                    Thread.sleep(Core.VOLUME_SMOOTH_FADE_STEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // The first finished fade-in of a play-all sends the event without waiting for the
            // other tracks.
            if (waitForTracksStarted) {
                sendAction(ACTION_ALL_TRACKS_PLAY_COMPLETE);
                waitForTracksStarted = false;
            }
        }
    }

    /**
     * Filter for receiverSystemActions: headset plug changes plus the notification button action.
     */
    private static IntentFilter intentfilterSystemActions() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(CMD_ALL_TRACKS_PAUSE);
        return intentFilter;
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(TAG, "onCallStateChanged " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                // Pauses only if something plays and no pause-all is running. The flag is set only
                // then, so a call during silence does not start playback when it ends.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Not while a pause is already in progress, as for the headset.
                    if(isAnyTrackPlaying() && waitForTracksPaused == false) {
                        tracksPauseAll();
                        isTempPause = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // resume tracks paused by the call
                    if(isTempPause) {
                        // Nothing plays at this point, so tracksPauseAll takes its start-all
                        // branch.
                        tracksPauseAll();
                        isTempPause = false;
                    }
                    break;
            }
        }
    };

    /**
     * remain is milliseconds left; isActive means a countdown is running. setActive(false) cancels
     * the countdown and clears remain.
     */
    private class PlaybackTimer {
        private CountDownTimerPausable countDownTimer;
        private long remain = 0;
        private boolean isActive = false;

        /**
         * Clears state before broadcasting, so listeners read 0 remaining. tracksPauseAll then
         * finds sound playing and pauses it.
         */
        private void timerComplete() {
            Core.sendAnalyticsAction(context, Core.CATEGORY_TIMER, Core.ACTION_TIMER_COMPLETE);
            Log.d(TAG, "timer complete");
            isActive = false;
            remain = 0;
            sendAction(ACTION_TIMER_COMPLETE); //Timer complete event
            if (isAnyTrackPlaying()) {
                tracksPauseAll();
            }
        }

        private void createTask() {
            // Ticks every 500 ms, storing the new remaining time and broadcasting it; the
            // countdown starts from the current remain.
            countDownTimer = new CountDownTimerPausable(remain, 500) {
                public void onTick(long millisUntilFinished) {
                    remain = millisUntilFinished;
                    sendAction(ACTION_TIMER_UPDATE); //Timer update event
                }
                public void onFinish() {
                    timerComplete();
                }
            }.start();
        }

        PlaybackTimer() {
        }

        boolean isActive() {
            return isActive;
        }

        /**
         * Starting is a no-op while running, and with no time left the timer stays inactive.
         */
        void setActive(boolean active) {
            if (active) {
                if (isActive) {
                    return;
                }
                if (remain <= 0) {
                    isActive = false;
                    return;
                }
                createTask();
            } else {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                remain = 0;
            }
            isActive = active;
        }

        /**
         * A running countdown cannot be extended in place, so it is stopped and restarted. remain
         * is assigned after setActive(false) because that call clears it.
         */
        boolean addTime(long period) {
            boolean result = false;
            long t = remain + period;
            if (t <= SERVICE_TIMER_MAX) {
                if (isActive) {
                    setActive(false);
                    remain = t;
                    setActive(true);
                } else {
                    remain = t;
                }
                result = true;
            }
            return result;
        }

        long getTimeRemain() {
            return remain;
        }
    }

    /**
     * Holds two players of the same resource; isCurrent0 selects which one is current and the
     * other is queued as its successor.
     */
    class Playback implements MediaPlayer.OnCompletionListener {
        private volatile MediaPlayer mp0;
        private volatile MediaPlayer mp1;
        private boolean isCurrent0 = true;
        private int id;

        Playback(int id) {
            this.id = id;
        }

        boolean play() {
            boolean result = false;
            // Both players load on the first play; if either fails, play returns false.
            if (getMp() == null) {
                mp0 = loadTrack();
                mp1 = loadTrack();
                if (mp0 == null || mp1 == null) {
                    return false;
                }
                mp0.setNextMediaPlayer(mp1);
            }
            if (isPlaying() == false) {
                // AsyncTask's shared pool lets fades of several tracks run at the same time
                // instead of one after another.
                new SmoothPlayTask().executeOnExecutor(SmoothPlayTask.THREAD_POOL_EXECUTOR, getMp(), getMpNext());
            }
            result = true;
            return result;
        }

        boolean pause() {
            boolean result = false;
            if (getMp() != null) {
                if (isPlaying()) {
                    // Fades both players whichever is current, so the queued one cannot start at
                    // full volume.
                    new SmoothPauseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mp0, mp1);
                }
                result = true;
            }
            return result;
        }

        boolean isPlaying() {
            return getMp() != null && getMp().isPlaying();
        }

        void release() {
            if (mp0 != null) {
                mp0.release();
            }
            if (mp1 != null) {
                mp1.release();
            }
        }

        private MediaPlayer getMp() {
            return isCurrent0 ? mp0 : mp1;
        }

        private MediaPlayer getMpNext() {
            return isCurrent0 ? mp1 : mp0;
        }

        /**
         * Returns null if MediaPlayer.create fails or throws. The completion listener lets
         * onCompletion rebuild the chain.
         */
        private MediaPlayer loadTrack() {
            MediaPlayer mp = null;
            try {
                mp = MediaPlayer.create(context, id);
                mp.setLooping(false);
                mp.setOnCompletionListener(this);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return mp;
        }

        /**
         * Gapless looping: the finished player is released, reloaded and chained behind the one now playing,
         * so mp0 and mp1 take turns as current and next.
         */
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.d(TAG, "onCompletion");
            // Traced: with isCurrent0 true, mp0 finishes, the flag becomes false and mp1 (already
            // started through setNextMediaPlayer) is current, so mp0 is reloaded.
            isCurrent0 = !isCurrent0;
            if (isCurrent0 == false) {
                mp0.release();
                mp0 = null;
                mp0 = loadTrack();
            } else {
                mp1.release();
                mp1 = null;
                mp1 = loadTrack();
            }
            MediaPlayer player = isCurrent0 == false ? mp0 : mp1;
            // Queues the fresh player behind the one now playing, so looping continues without a
            // gap.
            getMp().setNextMediaPlayer(player);
        }
    }

}
