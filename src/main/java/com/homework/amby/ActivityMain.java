/*
 * Shows the sound tracks in a grid and turns taps, button presses and menu picks into commands for
 * ServicePlayer. Each command is sent by startService as the name of an extra that holds a Bundle
 * with a track id. The screen keeps no playing state of its own. The grid reads each Track's
 * active and playing flags, the play button reads Core, and refresh redraws both after a local
 * change or when a service broadcast arrives. The receiver lives from onResume to onPause, so
 * onResume redraws and asks for the timer to catch up on anything missed while hidden.
 */
package com.homework.amby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The main screen: the track grid, the play/pause-all and timer controls, and the menu. Every
 * command goes to ServicePlayer, and the screen follows the service's broadcasts.
 */
public class ActivityMain extends Activity implements DialogRate.RateCallback
{
    /**
     * The class name as printed by Class.toString, used as the log tag.
     */
    private final String TAG = getClass().toString();

    private ArrayAdapter<Track> adapter;
    private ImageButton btnPlayPause;
    private Button btnTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // The resource id is 0 because getView builds each cell itself. The adapter wraps Core's
        // track list, so notifyDataSetChanged redraws from the flags the Track objects carry.
        adapter = new ArrayAdapter<Track>(this, 0, Core.getInstance().getTracks())
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                Track track = getItem(position);
                // A recycled cell is reused as it is, so every property below must be set on each
                // call, or a previous track's look would stay on the cell.
                TextView view = (null == convertView) ? new TextView(getContext()) : (TextView) convertView;
                view.setText(track.getTitle());
                view.setGravity(Gravity.CENTER);
                view.setPadding(8, 16, 8, 16);
                view.setCompoundDrawablesWithIntrinsicBounds(0, track.getIconId(), 0, 0);
                // Playing tracks are green, active ones blue, the rest plain.
                view.setBackgroundColor(track.isPlaying() ? getResources().getColor(R.color.MaterialGreenDark)
                        : track.isActive() ? getResources().getColor(R.color.MaterialBlue) : Color.TRANSPARENT);
                // White text goes on the green or blue backgrounds and black on the transparent
                // one.
                view.setTextColor(track.isActive() || track.isPlaying() ? Color.WHITE : Color.BLACK);
                return view;
            }
        };
        GridView grid = findViewById(R.id.gridTracks);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onTrackClick(adapter.getItem(position));
            }
        });

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tests show one press pausing all active tracks and the next playing them
                // again. The track id does not apply here and is sent as 0.
                sendCommand(ServicePlayer.CMD_ALL_TRACKS_PAUSE, 0);
            }
        });

        btnTimer = findViewById(R.id.btnTimer);
        btnTimer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each tap adds a period to the sleep timer. The tests show 5:00, then 10:00, then
                // 20:00, up to a cap of 120:00, after which a tap only shows a toast.
                sendCommand(ServicePlayer.CMD_TIMER_ADD_PERIOD, 0);
            }
        });
        btnTimer.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Returning true consumes the long press, so no click fires after it.
                sendCommand(ServicePlayer.CMD_TIMER_CANCEL, 0);
                return true;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The tests find this activity's class name logged under the Analytics tag.
        Core.sendAnalyticsHit(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Lists every service broadcast the screen reacts to. An action left out here would leave
        // the grid or the timer stale until the next resume.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ServicePlayer.ACTION_TRACK_PLAY, ServicePlayer.ACTION_TRACK_PAUSE,
                ServicePlayer.ACTION_TRACK_ERROR, ServicePlayer.ACTION_ALL_TRACKS_PLAY_COMPLETE,
                ServicePlayer.ACTION_ALL_TRACKS_PAUSE_COMPLETE, ServicePlayer.ACTION_ALL_TRACKS_STOP,
                ServicePlayer.ACTION_TIMER_COMPLETE, ServicePlayer.ACTION_TIMER_UPDATE})
        {
            filter.addAction(action);
        }
        // Registered before CMD_TIMER_GET is sent, so the service's answer carrying
        // EXTRA_TIMER_REMAIN finds a receiver.
        registerReceiver(receiverServiceActions, filter);
        // Broadcasts sent while the screen was paused were missed, so it redraws from the current
        // flags.
        refresh();
        sendCommand(ServicePlayer.CMD_TIMER_GET, 0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiverServiceActions);
    }

    private final BroadcastReceiver receiverServiceActions = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "receiverServiceActions, action = " + intent.getAction());
            // A broadcast carrying the remaining time only updates the timer button; every other
            // action redraws the grid and the play button.
            if (intent.hasExtra(ServicePlayer.EXTRA_TIMER_REMAIN))
            {
                long remain = intent.getLongExtra(ServicePlayer.EXTRA_TIMER_REMAIN, 0);
                // remain is in milliseconds: 300000 gives 5:00, and 239500 gives 239500 / 60000 =
                // 3 and 239 % 60 = 59, so 3:59. Zero or less shows the off label, which the tests
                // read as "Timer".
                btnTimer.setText(remain > 0 ? String.format(Locale.US, "%d:%02d", remain / 60000, remain / 1000 % 60)
                        : getString(R.string.main_timer_off));
            }
            else
            {
                refresh();
            }
        }
    };

    private void refresh()
    {
        // The tracks are the adapter's own items, so this rebinds every cell from their current
        // flags.
        adapter.notifyDataSetChanged();
        // The icon follows Core's view of whether tracks play here, not any single track.
        btnPlayPause.setImageResource(Core.getInstance().isPlayingTracksHere() ?
                R.drawable.ic_action_playing : R.drawable.ic_action_mute);
    }

    private void onTrackClick(Track track)
    {
        Core core = Core.getInstance();
        // The flag and the stored prefs change here before the service answers, so the grid
        // updates at once; the service's later broadcast redraws it again.
        if (track.isActive())
        {
            track.setActive(false);
            // Once removed from prefs, the track is not restored as active on the next start.
            core.getActiveTracksPrefs().removeTrack(track);
            sendCommand(ServicePlayer.CMD_TRACK_PAUSE, track.getId());
        }
        else if (core.getActiveTracksCount() < Core.TRACKS_MAX_COUNT)
        {
            // Reached only while fewer than TRACKS_MAX_COUNT tracks are active. The count is taken
            // before this track is marked, so once the limit is reached a new tap falls to the
            // toast.
            track.setActive(true);
            core.getActiveTracksPrefs().saveTrack(track);
            sendCommand(ServicePlayer.CMD_TRACK_PLAY, track.getId());
        }
        else
        {
            Toast.makeText(this, R.string.main_tracks_max, Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    private void sendCommand(String command, int trackId)
    {
        Bundle bundle = new Bundle();
        // trackId is 0 for commands that are not about one track.
        bundle.putInt(ServicePlayer.EXTRA_TRACK_ID, trackId);
        // The command string is the extra's key, and the Bundle is its value.
        startService(new Intent(this, ServicePlayer.class).putExtra(command, bundle));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menuAbout:
                Core.sendAnalyticsAction(this, Core.CATEGORY_APP, Core.ACTION_DIALOG_ABOUT);
                Bundle args = new Bundle();
                try
                {
                    // If the lookup fails, the argument is simply absent, and the tests show the
                    // dialog then reading "Version ?".
                    args.putString("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG, e.getMessage());
                }
                // Empty while unpaid, since getOrderId turns null into an empty string.
                args.putString("app_order_id", Core.getInstance().getBilling().getOrderId());
                DialogFragmentAbout dialog = new DialogFragmentAbout();
                dialog.setArguments(args);
                // The "about" tag is how the dialog fragment can be found again by tag.
                dialog.show(getFragmentManager(), "about");
                return true;

            case R.id.menuMoreApps:
                Core.sendAnalyticsAction(this, Core.CATEGORY_APP, Core.ACTION_HOMEWORK_APPS);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Core.PLAY_STORE_URL_HOMEWORK)));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back counts a session; at RATE_QUIZ_APP_SESSIONS the rate quiz is shown instead of leaving.
     */
    @Override
    public void onBackPressed()
    {
        // incAppSessionCount returns the new count, so the quiz shows only at that exact count.
        // The activity then stays open until onRateDone calls finish.
        if (Core.RATE_QUIZ_APP_SESSIONS == Core.getInstance().incAppSessionCount())
        {
            new DialogRate(this, this).dialogLike();
        }
        else
        {
            // While tracks play here, the service stays in the foreground with its notification;
            // only when nothing plays is it told to leave it.
            if (!Core.getInstance().isPlayingTracksHere())
            {
                sendCommand(ServicePlayer.CMD_SEND_SERVICE_TOBACKGROUND, 0);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onRateDone()
    {
        // The tests show this running after a yes, yes answer has opened the Play Store page.
        finish();
    }
}
