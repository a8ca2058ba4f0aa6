/*
 * Drives ActivityMain end to end under Robolectric, with Core's singleton, a ServicePlayer built
 * by the test, and shadowed media, telephony, clipboard and dialogs. Every user action goes
 * through tap, click and deliver. The screen's startService intents are taken from the shadow
 * application and started on one ServiceController, then the main looper is idled so broadcasts
 * and posted work land before the assertions. Tests that need to hold work back swap the AsyncTask
 * executor for a list and run its entries later. broadcasts reads every intent sent through the
 * application, including ones the test sends itself.
 */
package com.homework.amby;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs, run the way a user runs them: ActivityMain on top of Core, each command handed to
 * ServicePlayer as the intent the screen recorded. The host's part: each sound but the last gets
 * media info (the last can't load), and fades run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest
{
    private Application app;
    private ActivityMain activity;
    /**
     * Null until the first command arrives, and reset to null by a test that destroys the service,
     * so that deliver builds a new one.
     */
    private ServiceController<ServicePlayer> service;
    private List<Track> tracks;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread unless a test overrides the executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tracks = Core.getInstance().getTracks();
        // The last track gets no media info, so loading it fails;
        // aSoundThatCantLoadIsShownInactive relies on this being track 14.
        for (Track track : tracks.subList(0, tracks.size() - 1))
        {
            // The data source must match the android.resource URI built from the package name and
            // the raw id. The duration is 3 * 3600 * 1000 = 10800000 ms, three hours, longer than
            // any test runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + track.getId()),
                    new ShadowMediaPlayer.MediaInfo(3 * 3600 * 1000, 0));
        }
        // setup runs create, start and resume, so onResume's CMD_TIMER_GET is already queued, and
        // deliver hands it over.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        deliver();
    }

    /** Hands every command the screen sent to the service, then runs what is due on the main thread. */
    private void deliver()
    {
        Intent intent;
        // Drains every queued startService intent in order.
        while (null != (intent = shadowOf(app).getNextStartedService()))
        {
            if (null == service)
            {
                // The first intent builds and creates the service, and later ones reuse it, so
                // state carries across commands as in one running service.
                service = Robolectric.buildService(ServicePlayer.class, intent).create();
            }
            // Every intent is started with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs posted work and broadcasts that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position)
    {
        shadowOf((GridView) activity.findViewById(R.id.gridTracks)).performItemClick(position);
        deliver();
    }

    private void click(int viewId)
    {
        activity.findViewById(viewId).performClick();
        deliver();
    }

    private List<String> broadcasts()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private int playButtonImage()
    {
        // The resource id the button's drawable was created from, to compare with
        // ic_action_playing or ic_action_mute.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private boolean logged(String text)
    {
        // Matches substrings of messages logged under the Analytics tag.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains(text));
    }

    private Core newCore()
    {
        // A second Core beside the singleton is attached by reflection, because attachBaseContext
        // is protected. It is then started with onCreate, so it loads state from the same
        // preferences.
        Core core = new Core();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, core, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        core.onCreate();
        return core;
    }

    private TextView openAbout()
    {
        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        return aboutPurchaseLine();
    }

    /** The purchase line of the About dialog just shown. */
    private TextView aboutPurchaseLine()
    {
        // show only commits a fragment transaction; executing it and idling creates the dialog, so
        // its views can be searched.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("about")).getDialog()
                .findViewById(R.id.textPurchaseInfo);
    }

    private void clickDialog(int button)
    {
        // Clicks a button on the alert dialog shown last, then idles so the next dialog of a chain
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheTracksAndRestoresTheActiveOnes()
    {
        // Fifteen tracks, with the first and last checked by title.
        assertEquals(15, tracks.size());
        assertEquals("Thunder Rain", tracks.get(0).getTitle());
        assertEquals("Warm Kitty", tracks.get(14).getTitle());
        assertEquals(15, ((GridView) activity.findViewById(R.id.gridTracks)).getAdapter().getCount());
        assertTrue(logged(ActivityMain.class.toString()));

        // Stored through the singleton's prefs and read back by a fresh Core, which must mark that
        // one track active.
        Core.getInstance().getActiveTracksPrefs().saveTrack(tracks.get(3));
        Core core = newCore();
        assertTrue(core.getTracks().get(3).isActive());
        assertEquals(1, core.getActiveTracksCount());
    }

    @Test
    public void tapPlaysAndSavesThenPausesAndForgets()
    {
        // The first tap activates track 0, sends play, saves it to prefs and turns the play button
        // to playing.
        tap(0);
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_TRACK_PLAY));
        assertTrue(tracks.get(0).isPlaying());
        assertTrue(service.get().players.get(tracks.get(0).getId()).isPlaying());
        assertTrue(Core.getInstance().getActiveTracksPrefs().hasTrackStored(tracks.get(0)));
        assertTrue(logged("track_thunder_rain_192_stereo"));
        assertEquals(R.drawable.ic_action_playing, playButtonImage());

        // A second tap on the same track pauses it and forgets it.
        tap(0);
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_TRACK_PAUSE));
        assertFalse(tracks.get(0).isActive());
        assertFalse(service.get().players.get(tracks.get(0).getId()).isPlaying());
        assertFalse(Core.getInstance().getActiveTracksPrefs().hasTrackStored(tracks.get(0)));

        // A player that played to the end is released when the next one takes over.
        tap(0);
        // mp0 is read by reflection from the service's player for track 0.
        MediaPlayer finished = ReflectionHelpers.getField(service.get().players.get(tracks.get(0).getId()), "mp0");
        shadowOf(finished).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    @Test
    public void aFifthTrackIsRefused()
    {
        // Taps TRACKS_MAX_COUNT + 1 tracks in turn; the last finds the limit reached and is
        // refused with a toast.
        for (int i = 0; i < Core.TRACKS_MAX_COUNT + 1; i++)
        {
            tap(i);
        }
        assertEquals("No more than four sounds at a time", ShadowToast.getTextOfLatestToast());
        assertFalse(tracks.get(4).isActive());
        assertEquals(Core.TRACKS_MAX_COUNT, Core.getInstance().getActiveTracksCount());
    }

    @Test
    public void aSoundThatCantLoadIsShownInactive()
    {
        // Track 14 has no media info, so the service reports an error and the screen shows it
        // neither active nor playing.
        tap(14);
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_TRACK_ERROR));
        assertFalse(tracks.get(14).isActive());
        assertFalse(tracks.get(14).isPlaying());
    }

    @Test
    public void playPauseAllTogglesTheActiveTracks()
    {
        tap(0);
        tap(1);
        // Pause all stops the tracks but keeps them active, so the next press plays the same set
        // again.
        click(R.id.btnPlayPause);
        assertFalse(Core.getInstance().isPlayingTracksHere());
        assertTrue(tracks.get(1).isActive());
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_ALL_TRACKS_PAUSE_COMPLETE));
        assertEquals(R.drawable.ic_action_mute, playButtonImage());

        click(R.id.btnPlayPause);
        assertTrue(tracks.get(0).isPlaying() && tracks.get(1).isPlaying());
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_ALL_TRACKS_PLAY_COMPLETE));
        assertEquals(R.drawable.ic_action_playing, playButtonImage());

        // A second press while the tracks fade out is ignored.
        List<Runnable> fades = new ArrayList<>();
        // Fade tasks are now queued instead of run, so both presses below arrive while the first
        // fade is still pending.
        ShadowPausedAsyncTask.overrideExecutor(fades::add);
        click(R.id.btnPlayPause);
        click(R.id.btnPlayPause);
        // Running the held fades and then idling must leave everything paused.
        fades.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Core.getInstance().isPlayingTracksHere());
        assertFalse(service.get().players.get(tracks.get(0).getId()).isPlaying());
    }

    @Test
    public void destroyedServiceStopsEverythingAndANewOnePlays()
    {
        tap(0);
        click(R.id.btnTimer);
        MediaPlayer player = ReflectionHelpers.getField(service.get().players.get(tracks.get(0).getId()), "mp0");
        // Destroying the service must release the player it held.
        service.destroy();
        service = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // The test's own sendBroadcast adds exactly one intent. Any reply from the destroyed
        // service to the pause command, to the ringing call, or to the timer set above over ten
        // idle minutes would raise the count further.
        int sent = broadcasts().size();
        app.sendBroadcast(new Intent(ServicePlayer.CMD_ALL_TRACKS_PAUSE));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(sent + 1, broadcasts().size());

        // This click builds a new service, which must play the track that is still active.
        click(R.id.btnPlayPause);
        assertTrue(tracks.get(0).isPlaying());
        assertTrue(service.get().players.get(tracks.get(0).getId()).isPlaying());
    }

    @Test
    public void notificationWhilePlayingPausesAndIsCleared()
    {
        tap(0);
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // CMD_ALL_TRACKS_PAUSE also works as a broadcast action, not only as a startService extra.
        app.sendBroadcast(new Intent(ServicePlayer.CMD_ALL_TRACKS_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracks.get(0).isPlaying());

        // Back with nothing playing sends CMD_SEND_SERVICE_TOBACKGROUND. The session count is far
        // from the quiz here, so back proceeds normally.
        activity.onBackPressed();
        deliver();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void headsetUnpluggedPauses()
    {
        tap(0);
        // A state extra of 1 means plugged in and leaves playback alone; 0 means unplugged and
        // pauses.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracks.get(0).isPlaying());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracks.get(0).isPlaying());
    }

    @Test
    public void callPausesAndIdleResumes()
    {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        tap(0);
        // Ringing pauses, and idle then resumes what the call paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracks.get(0).isPlaying());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracks.get(0).isPlaying());

        // Idle after a pause that no call made resumes nothing.
        click(R.id.btnPlayPause);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Core.getInstance().isPlayingTracksHere());

        // A call that rings while a pause still fades out leaves the tracks paused, then and after.
        click(R.id.btnPlayPause);
        List<Runnable> fades = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fades::add);
        click(R.id.btnPlayPause);
        // The ringing arrives between the pause press and the end of its fade.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        fades.forEach(Runnable::run);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Core.getInstance().isPlayingTracksHere());
        assertFalse(service.get().players.get(tracks.get(0).getId()).isPlaying());
    }

    @Test
    public void timerStepsLimitCancelAndCountdown()
    {
        Button timer = activity.findViewById(R.id.btnTimer);
        // The first three taps give 5, 10 and 20 minutes; ten more reach the 120-minute cap.
        for (String expected : new String[]{"5:00", "10:00", "20:00"})
        {
            click(R.id.btnTimer);
            assertEquals(expected, timer.getText().toString());
        }
        for (int i = 0; i < 10; i++)
        {
            click(R.id.btnTimer);
        }
        assertEquals("120:00", timer.getText().toString());
        click(R.id.btnTimer);
        assertEquals("The sleep timer can't go past 120 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals("120:00", timer.getText().toString());

        // The long press cancels, and the text returns to the off label "Timer".
        timer.performLongClick();
        deliver();
        assertEquals("Timer", timer.getText().toString());

        click(R.id.btnTimer);
        // With no track playing, a minute passes and the timer still reads 5:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("5:00", timer.getText().toString());

        tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Once a track plays, the countdown runs; after a minute the text is 4:00 or 3:xx,
        // depending on where the tick falls.
        assertTrue(timer.getText().toString().startsWith("3:") || timer.getText().toString().equals("4:00"));

        // Five more minutes pass the end: the timer completes, and the track stops playing but
        // stays active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(broadcasts().contains(ServicePlayer.ACTION_TIMER_COMPLETE));
        assertEquals("Timer", timer.getText().toString());
        assertFalse(tracks.get(0).isPlaying());
        assertTrue(tracks.get(0).isActive());
    }

    @Test
    public void rateQuizAtTheFiftiethSessionLeadsToThePlayStore()
    {
        // Brings the count to RATE_QUIZ_APP_SESSIONS - 1, so the back press below reaches it
        // exactly and shows the quiz.
        for (int i = 1; i < Core.RATE_QUIZ_APP_SESSIONS; i++)
        {
            Core.getInstance().incAppSessionCount();
        }
        activity.onBackPressed();
        assertEquals("Enjoying Ambient Sounds?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Yes to liking the app, then yes to rating it, opens the Play Store page, finishes the
        // activity and stops the count.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Core.PLAY_STORE_URL_APP, store.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(Core.RATE_QUIZ_STOP, Core.getInstance().incAppSessionCount());
    }

    @Test
    public void rateQuizNoResetsCancelKeepsFeedbackStops()
    {
        Core core = Core.getInstance();
        // The loop plus the asserting call below bring the count to RATE_QUIZ_APP_SESSIONS - 1.
        for (int i = 1; i < Core.RATE_QUIZ_APP_SESSIONS - 1; i++)
        {
            core.incAppSessionCount();
        }
        assertEquals(Core.RATE_QUIZ_APP_SESSIONS - 1, core.incAppSessionCount());

        // Like: no, feedback: no resets the count.
        activity.onBackPressed();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, core.incAppSessionCount());

        // Rate cancelled keeps it at 50.
        for (int i = 2; i < Core.RATE_QUIZ_APP_SESSIONS; i++)
        {
            // The loop starts at 2 because the count already restarted at 1, and it ends at
            // RATE_QUIZ_APP_SESSIONS - 1 again.
            core.incAppSessionCount();
        }
        activity.onBackPressed();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Cancelling the rating dialog makes no choice. The next increment returns
        // RATE_QUIZ_APP_SESSIONS again, so the following back press shows the quiz once more.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(Core.RATE_QUIZ_APP_SESSIONS, core.incAppSessionCount());

        // Feedback: yes opens the mail chooser and stops the count, which "no" can't reset.
        activity.onBackPressed();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:" + Core.APP_EMAIL, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Even after clearing, the count stays stopped.
        core.clearAppSessionCount();
        assertEquals(Core.RATE_QUIZ_STOP, core.incAppSessionCount());
    }

    @Test
    public void aboutUnpaidShowsVersionAndPurchaseLine()
    {
        TextView purchase = openAbout();
        TextView version = purchase.getRootView().findViewById(R.id.textDialogAboutVersion);
        assertEquals("Version 1.0", version.getText().toString());
        assertEquals("Buy all features", purchase.getText().toString());
        assertTrue(logged(Core.ACTION_DIALOG_ABOUT));

        // The purchase flow in this setup reports not paid, so a toast shows and the order id
        // stays empty.
        purchase.performClick();
        assertEquals("The purchase did not complete", ShadowToast.getTextOfLatestToast());
        assertEquals("", Core.getInstance().getBilling().getOrderId());
    }

    @Test
    public void aboutPaidShowsOrderIdAndCopiesIt()
    {
        // BillingHelper.OWNED is static, so it is cleared in finally, or later tests would see the
        // purchase.
        BillingHelper.OWNED.put(Billing.SKU_ALL_FEATURES, "GPA.1234-5678");
        try
        {
            // Started after OWNED is filled, because Billing reads the order id only in its
            // constructor.
            newCore();
            activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            TextView purchase = openAbout();
            assertEquals("All features purchased: tap to copy the order id", purchase.getText().toString());
            assertEquals(app.getResources().getColor(R.color.MaterialGreenDark), purchase.getCurrentTextColor());

            purchase.performClick();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // Tapping the paid line copies the order id to the clipboard.
            assertEquals("GPA.1234-5678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        finally
        {
            BillingHelper.OWNED.clear();
        }
    }

    @Test
    public void aboutWithoutArgumentsShowsUnknownVersionAndPurchaseLine()
    {
        // Shown with no arguments at all, as when the version lookup fails and no order id is
        // passed.
        new DialogFragmentAbout().show(activity.getFragmentManager(), "about");
        TextView purchase = aboutPurchaseLine();
        assertEquals("Version ?", ((TextView) purchase.getRootView().findViewById(R.id.textDialogAboutVersion)).getText().toString());
        assertEquals("Buy all features", purchase.getText().toString());
    }

    @Test
    public void moreAppsOpensTheMakersPage()
    {
        shadowOf(activity).clickMenuItem(R.id.menuMoreApps);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Core.PLAY_STORE_URL_HOMEWORK, intent.getDataString());
    }

    @Test
    public void mapPrefsKeepsOnlyListedKeysAndSurvivesANewInstance()
    {
        Core core = Core.getInstance();
        Core.TracksActivePrefs prefs = core.getActiveTracksPrefs();
        for (Track track : tracks.subList(0, 3))
        {
            prefs.saveTrack(track);
        }
        prefs.removeTrack(tracks.get(1));
        // A new prefs object sees the removal, so the change is persisted, not only held in
        // memory.
        assertEquals(2, core.new TracksActivePrefs().getCount());

        // "no such key" is not stored; of the listed keys, only the one that exists stays.
        prefs.clearMap(Arrays.asList(String.valueOf(tracks.get(2).getId()), "no such key"));
        assertEquals(Arrays.asList(String.valueOf(tracks.get(2).getId())), new ArrayList<>(core.new TracksActivePrefs().getAllIds()));
    }

    @Test
    public void getTrackByIdWithAnUnknownIdIsNull()
    {
        assertNull(Core.getInstance().getTrackById(-1));
    }
}
