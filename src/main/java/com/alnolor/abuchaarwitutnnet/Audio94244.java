/*
 * Shows one playlist of tracks in a list, with play, pause, skip, seek, shuffle and repeat
 * controls that drive a bound AudioService through start-service intents. The service reports back
 * through broadcasts, which update the controls only while the service holds this activity's
 * playlist. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded and expanded by Audio94244_PlaylistManager, which returns the result through a static
 * holder and a broadcast; the result is then synced into the service. Shuffle and repeat modes
 * persist in shared preferences, and context menu actions fetch track info, set a track as a
 * system sound after permission prompts, share it, or manage its cached download. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcast handling runs only between those two calls.
 */
package com.alnolor.abuchaarwitutnnet;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolor.abuchaarwitutnnet.AudioService.PlayerState;
import com.alnolor.abuchaarwitutnnet.Playlist.ShuffleMode;
import com.alnolor.abuchaarwitutnnet.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio94244 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.PlaylistClickListener, AudioListAdapter.PlaylistContextMenuListener
{
    /**
     * Set as the playlistId of every playlist this activity builds, both from resources in
     * onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio94244/playlist_527819_550641_94244";

    /**
     * Handed to audioCacheService.switchCache as soon as the cache service connects.
     */
    private static final String CACHE_FILE = "Audio94244_cache.dat";
    /**
     * Sent as the FILENAME extra with every save, expand and load request to the playlist manager.
     */
    private static final String PLAYLIST_FILE = "Audio94244_playlist.json";

    /**
     * Public name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from
     * the activity-private preferences used for the list scroll position.
     */
    public static final String PREFS_NAME = "com.alnolor.abuchaarwitutnnet.AudioActivity";

    // Request codes for the sound a track is being set as
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are also the permission request codes and the values of pendingPermissionType,
     * so they must stay distinct from -1, which means nothing pending, and from the 50 used for
     * the write-settings screen.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reacts to player broadcasts only when isPlayingPlaylist holds, so news about a different
     * playlist in the service leaves this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.STATE");
                    // The STATE extra must be present and spell a PlayerState constant; valueOf
                    // throws on null or on any other name.
                    PlayerState state = PlayerState.valueOf(stateName);

                    // Paused shows the play button and starts the blinking time; Playing, Stopped
                    // and Preparing stop the blink and force the time label visible, since a blink
                    // tick may have left it hidden.
                    switch (state)
                    {
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                        break;

                        case Playing:
                        {
                            // updateSeekBar re-reads duration and position and restarts the
                            // one-second progress updates when the service reports it is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                        case Stopped:
                        {
                            // onStop sets seekBar to null, so it may need to be looked up again
                            // before being reset to zero.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null)
                            {
                                // The title is cleared on stop unless it currently shows the
                                // no_track message, which is left in place.
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button, so the user can pause
                            // before the track starts; position and time are reset to zero for the
                            // new track.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    }
                    // After any state change every row is rebound so the list reflects the new
                    // state; recyclerView is set in onCreate and used here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration, and the label shows it through
                        // TimeFormatter.
                        int position = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track message; a non-empty text is
                    // blanked when the player is stopped and the status is not already no_track,
                    // so a stopped player shows an empty title.
                    if ( (text != null) && (text.length() > 0) )
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlayerState() == PlayerState.Stopped)
                            {
                                if (statusText != null)
                                {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                    {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.alnolor.abuchaarwitutnnet.broadcast.ERROR".equals(action))
                {
                    // An error broadcast replaces the title with its message; one without a
                    // message changes nothing.
                    String message = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop the same way as the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests sent by loadPlaylistFile,
     * expandPlaylist and savePlaylist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playerAttached is worked out before playlist is replaced: it is true when the
                // service has no playlist or holds the one shown here, so the service is switched
                // to the new list only if it was not busy with another one.
                boolean playerAttached = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playerAttached = ( (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)) );
                }

                // Modes read from preferences override whatever the loaded playlist carried, so a
                // saved file cannot bring back an older shuffle or repeat setting.
                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded playlist travels through the manager's static holder, not through the
                // intent; a null result leaves the current playlist in place.
                Playlist loadedPlaylist = Audio94244_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh so the new list already
                    // carries the service's current track index and player state when rows are
                    // bound.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The freshly loaded list is written back through savePlaylist, with the
                    // preference modes applied.
                    savePlaylist();

                    if (playerAttached)
                    {
                        // audioService cannot be null here, since playerAttached only becomes true
                        // inside the non-null check above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            if (audioService.getPlayerState() == PlayerState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file cannot be used the list is rebuilt by expansion, which also
                // shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is hidden whether or not a playlist arrived.
                boolean playerAttached = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playerAttached = ( (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)) );
                }

                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio94244_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playerAttached)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, hiding the refresh spinner so it does not spin
                // forever.
                String statusValue = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ids for showDialog; showing CUSTOM_DIALOG_PROGRESS is what starts a track info fetch, in
     * onPrepareDialog.
     */
    private static final int CUSTOM_DIALOG_PROGRESS = 3;
    private static final int CUSTOM_DIALOG_TRACKINFO = 2;

    /**
     * True while the track info dialog is meant to be open; saved in the bundle and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time the info dialog is created and read by onPrepareDialog to fill it and by
     * onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with state and reapplied after layout; showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved in the bundle, and rendered by
     * onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stays -1 until onCreate resolves the default label id.
     */
    int defaultLabelId = -1;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, cleared when
     * results or a failure arrive, and saved so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
     * shown again after recreation.
     */
    private String statusText;

    /**
     * -1 means no pending request. The type is a REQUEST_* code and the track index is the
     * playlist position.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily the first time they are needed and kept afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    /**
     * updateSeekBar looks this up again on every call, and onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is reused so quick repeated mode changes replace the visible message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * May be replaced by the service's own instance when the service connects, or by the manager's
     * instance when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheMonitor cacheMonitor;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Decides whether the refresh item stays in the options menu; it becomes true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu item existed, so
     * onCreateOptionsMenu can show it later; saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    /**
     * Used until applyToolbarColors derives the real colors from the toolbar theme or the swatch.
     */
    private int defaultIconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound is set when the connection arrives and serviceBinding when bindService is
     * requested; onStop unbinds whenever serviceBinding is true and resets both so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Chooses between manager-driven loading and direct building in onCreate, and gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Visibility the next blink tick will apply to the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted from task callbacks runs
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    private int displayRotation = -1;

    /**
     * Set on connection and cleared in onDestroy; many methods check it for null because they can
     * run before the bind completes.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service instance through serviceReference, and the activity
            // then calls the service's methods directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the activity connects gets the blinking time
            // straight away.
            if (audioService.getPlayerState() == PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's instance so both share one index and order; if the service
            // holds nothing or an empty list, the local playlist is handed over with autostart
            // off. A non-empty different playlist in the service is left alone.
            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons are drawn from preferences here because the adopted service playlist may carry
            // different modes.
            updateShuffleIcon( loadShuffleMode() );
            updateRepeatIcon( loadRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's cache file as soon as it is reachable.
            audioCacheService.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible so the time of a paused track
     * flashes; every handler that resumes or stops playback stops the timer and forces the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Reads the service position, moves the bar and label, and reposts itself 1000 ms later only
     * while the service reports playing, so the chain ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // Move the seek bar and display the current time position
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to setProgress, which ProgressBar clamps to
                        // its minimum of 0, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls, restores saved state, then either asks the manager for the saved
     * playlist, builds the playlist directly from resources, or, if the manager is already busy,
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio94244_activity_title);

        // Inflate our music controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // NO_ID keeps the id from the inflated layout, so R.id.music_controls then refers to
            // the inflated LinearLayout that onToolbarSwatchReady colors.
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);

            // A stub whose inflate returns nothing is hidden so the empty area takes no space.
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Wire up the playback control buttons
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; several methods use recyclerView without checking
        // it for null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; DisplayHelper.getTitle uses it as the fallback share title.
        if (defaultLabelId == -1)
        {
            defaultLabelId = DisplayHelper.getDefaultLabelId(this);
        }

        // A saved pending track item means the activity was recreated while a track info fetch was
        // in progress.
        boolean mightBeRotating = false;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                mightBeRotating = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restoring statusText also writes it into the title view so the last message survives
            // recreation.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // Only an idle manager is sent a new request; otherwise its pending broadcast will deliver
        // the playlist.
        if ( !Audio94244_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio94244_track_types,
                                            R.array.Audio94244_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a recreated activity that was showing or fetching track
                // info sends 0 instead, as the load's MAX_AGE_MILLISECS.
                long maxAge = ( (showingTrackInfo) || (mightBeRotating) ) ? 0  : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else
            {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with modes from preferences, so no manager round trip is needed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = PLAYLIST_NAME;
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                                   R.array.Audio94244_track_files,
                                   R.array.Audio94244_track_titles,
                                   R.array.Audio94244_track_descriptions,
                                   R.array.Audio94244_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the flags are recomputed; with saved state the restored values
            // stand.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio94244_track_types,
                                                R.array.Audio94244_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the adapter's refresh item does not exist yet, showRefreshProgress only sets
            // progressActive and the spinner appears once the menu is built.
            if ( Audio94244_PlaylistManager.isExpanding(this) )
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            // Cancelling the fetch keeps its callback from touching a destroyed activity, though
            // the callbacks also hold it only weakly.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position, player state and current track index so
        // refreshPlaylistView can scroll back to them.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with a 24 hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio94244_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item is stored only when a fetch is pending; onCreate treats a missing key as no
        // fetch.
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown, otherwise the last
        // stored value is saved.
        if ( (showingTrackInfo) && (trackInfoView != null) )
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService call while the first bind is still waiting for
        // its connection.
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent i = new Intent("com.alnolor.abuchaarwitutnnet.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop clears
        // the field after unregistering, so every start and stop cycle registers each receiver
        // once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar, times and buttons back in line with the service after the activity
        // becomes visible.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when leaving the screen unless the manager is already
        // saving or expanding it.
        if (playlistExpandable)
        {
            if ( !Audio94244_PlaylistManager.isSavingOrExpanding(this) )
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is released too, whether or not it has connected.
        if (serviceBinding)
        {
            unbindService(audioServiceConnection);

            // This allows a healthy re-bind
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both are looked up again later; a null titleView also makes updateSeekBar rewrite the
        // title from the service.
        titleView = null;
        seekBar = null;

        // Also resets progressActive, so a spinner never carries over to the next start.
        hideRefreshProgress();
    }

    /**
     * The share item is pinned with its icon or removed; the refresh item is kept only when
     * needRefreshAction is true, and a spinner requested earlier through progressActive is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        boolean handledHere = false;

        int itemId = mi.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                // The share text comes from the service when a track is loaded, else from the
                // playlist's current item, else from the app title. From the service, "Song" with
                // a shareable uri gives listening_to("Song") followed by a space and the uri.
                String nowPlaying = "";

                if ( (audioService != null) && (audioService.isTrackLoaded()) )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals( getString(R.string.no_track) ) )
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && (audioItem.hasShareableUri()) )
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    // Without a loaded track, the playlist's current item is used through
                    // buildNowPlayingText, which places the uri inside the listening_to text.
                    if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                    {
                        nowPlaying = buildNowPlayingText( playlist.getCurrentItem() );
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, DisplayHelper.getTitle(this, defaultLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handledHere = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handledHere = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackPosition();

                expandPlaylist();
                handledHere = true;
            }
            break;

            // The shuffle items leave handledHere false, so the menu event is also passed on to
            // the superclass after the mode changes.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Repeat changes are made only with a playlist; without one the item falls through to
            // the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    handledHere = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    handledHere = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    handledHere = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledHere = true;
            }
            break;
        }

        if (!handledHere)
        {
            handledHere = super.onOptionsItemSelected(mi);
        }

        return handledHere;
    }

    /**
     * Each time the menu opens, the submenu item matching the stored shuffle and repeat mode is
     * checked; an unmatched repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem subMenuItem = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode repeatMode = loadRepeatMode();

                int foundItem = -1;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        foundItem = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        foundItem = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        foundItem = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                    {
                        foundItem = R.id.repeat_mode_off;
                    }
                    break;
                }

                MenuItem subMenuItem = repeatMenu.findItem(foundItem);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The info dialog is built around a freshly inflated view, and the progress dialog cancels the
     * running fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case CUSTOM_DIALOG_TRACKINFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                            .setView(trackInfoView)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id)
                                                    {
                                                        // OK and cancel both clear the flag, so saved state
                                                        // no longer reports the dialog as open.
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                }).create();
            }
            break;

            case CUSTOM_DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling drops the task and the pending item and removes the
                            // dialog, so the next show builds it anew and onPrepareDialog starts a
                            // new fetch.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(CUSTOM_DIALOG_PROGRESS);
                            }
                        }
                    });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown; for the progress dialog this is where the fetch for
     * pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case CUSTOM_DIALOG_TRACKINFO:
            {
                // Each section below shows its heading, rule and text only when its value is
                // non-empty, and otherwise sets all three to GONE.
                if ( (showingTrackInfo) && (trackInfoView != null) )
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title falls back to the track_has_no_title string, so the title
                        // line never shows blank.
                        if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText( getString(R.string.track_has_no_title) );
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posting the scroll lets it run after layout, when the content height
                            // is known; the restore happens only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case CUSTOM_DIALOG_PROGRESS:
            {
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        // A live stream is queried only when its uri is non-null and differs from
                        // lastBadHtml; otherwise its info is shown at once without stream metadata.
                        if (isNotLastBadUri(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;

                            // The callback holds the activity weakly and calls showTrackInfo when
                            // the metadata arrives.
                            StreamMetadataCallback metadataCallback = new StreamMetadataCallback(this, audioItem);
                            IcecastMetadataTask metadataTask = new IcecastMetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // Display it right away
                            showTrackInfo(audioItem, MediaInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoReadyCallback trackInfoReadyCallback = new TrackInfoReadyCallback(this, audioItem);
                        // Bundled assets are read through an asset file descriptor and other
                        // tracks by uri, both reporting to the same callback.
                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoReadyCallback);
                            trackInfoTask = assetTask;
                            try
                            {
                                // With audioFolder "audio" and uri "a.mp3" the asset path is
                                // "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                                String playlistFolder = audioItem.uri;
                                if (playlist != null)
                                {
                                    String folder = playlist.audioFolder;
                                    if ( (folder != null) && (!"".equals(folder)) )
                                    {
                                        playlistFolder = folder + "/" + playlistFolder;
                                    }
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(playlistFolder);
                                assetTask.execute(afd);
                            }
                            catch (IOException ioe)
                            {
                                // On failure the task state is cleared and the info is shown
                                // without metadata, posted so it runs after this dialog callback
                                // returns.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post( new TrackFallbackRunnable(this, audioItem) );
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoReadyCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item an error toast is posted instead of starting a fetch.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist position given in
     * onPlaylistContextMenu; a listed group returns true even when its feature switch is off, and
     * an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handledHere = true;

        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch ( item.getGroupId() )
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs the system settings write grant first; with it the
                        // flow goes on to the storage permission, without it the user is sent to
                        // the settings screen and onActivityResult resumes the flow.
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSave(REQUEST_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSave(REQUEST_RINGTONE, itemIndex);
                        }
                    }
                }
                break;

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSave(REQUEST_NOTIFICATION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSave(REQUEST_NOTIFICATION, itemIndex);
                        }
                    }
                }
                break;

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSave(REQUEST_ALARM, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSave(REQUEST_ALARM, itemIndex);
                        }
                    }
                }
                break;

                case 4:
                {
                    // Sharing builds text for the chosen row, falling back to the app title when
                    // buildNowPlayingText returns empty, and shows a toast when the playlist or
                    // item is missing.
                    if (shareContextEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                                           DisplayHelper.getTitle(this, defaultLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(CUSTOM_DIALOG_PROGRESS);
                        }
                    }
                }
                break;

                // Live streams and items that are not downloadable are skipped; with the cache
                // service unreachable the same download is requested by intent, and here both the
                // third download argument and the AUTOPLAY extra are true.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ( (audioItem != null) && (audioItem.isDownloadable() ) && (!audioItem.trackType.isLiveStream()) )
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent i = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                }
                break;

                // Same as group 11, except that the third download argument and the AUTOPLAY extra
                // are false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ( (audioItem != null) && (audioItem.isDownloadable() ) && (!audioItem.trackType.isLiveStream()) )
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent i = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;

                // Cancelling a download needs the cache service instance; there is no intent
                // fallback.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case 14:
                {
                    playTrackAt(itemIndex);
                }
                break;

                case 15:
                {
                    playTrackAt(itemIndex);
                }
                break;

                // Pause is sent only when the chosen row is the current track of the playlist the
                // service holds.
                case 16:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playing = ( (playlist.isSamePlaylist(servicePlaylist)) && (playlist.isCurrentIndex(itemIndex) ) );
                            if (playing)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                }
                break;

                // Stop follows the same rule as pause: only the current track of the service's
                // playlist can be stopped from its row.
                case 17:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playing = ( (playlist.isSamePlaylist(servicePlaylist)) && (playlist.isCurrentIndex(itemIndex)) );
                            if (playing)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                }
                break;

                // For the track now playing, the service seeks to 0 and the cached index is reset;
                // for any other track only the cached index is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                case 18:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean changed = false;

                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playing = ( (playlist.isSamePlaylist(servicePlaylist)) && (playlist.isCurrentIndex(itemIndex)) );
                            if (playing)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                changed = true;

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setIndex(playlist.getUri(itemIndex), 0);
                                }
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setIndex(playlist.getUri(itemIndex), 0);
                                    changed = true;
                                }
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

                // Deleting uses the cache service directly when reachable, otherwise an intent to
                // AudioCacheService.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DELETE", null,
                                                      getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;

                default:
                    handledHere = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handledHere = super.onContextItemSelected(item);
        }

        return handledHere;
    }

    /**
     * The request code is the REQUEST_* type and the playlist position waits in pendingTrackIndex;
     * a grant sets the sound, a denial does nothing, and both pending values are cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
            }
            break;

            case REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
            }
            break;

            case REQUEST_ALARM:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen; the result code is
        // not read, the grant is checked again instead.
        if (requestCode == 50)
        {
            boolean canSaveNow = canWriteSettings();
            if ( (canSaveNow) )
            {
                if ( (pendingPermissionType != -1) && (pendingTrackIndex != -1) )
                {
                    requestStoragePermissionForSave(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null)
                {
                    // The whole playlist goes to the service, which starts at the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev)
            {
               // While the service plays this playlist the skip goes to the service; otherwise
               // only the local index moves and rows are redrawn, without starting playback.
               if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
                ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off) );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Group ids here must match those in onContextItemSelected, and each item id is the row
     * position; the ringtone entry also needs telephony, while the info entry needs a non-null
     * item.
     */
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int position)
    {
        if ( (playlist != null) && (playlist.isValidIndex(position) ) )
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( (ringtoneEnabled) && (hasTelephony() ) )
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the playlist to the audio service and starts playing the track at the given index
     */
    private void playTrackAt(int index) {

        // The playlist index moves even when nothing ends up playing because the adapter has no
        // item or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (listAdapter != null) ? listAdapter.getItem(index) : null;


        if ( (audioItem != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing titleView makes the next updateSeekBar write the new track's title.
            titleView = null;
            // The service object can still be set while unbound, after a disconnect or after
            // onStop, so the play intent is also used to bind again.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Re-finds the seek bar each call and, only when this playlist is in the service, sets its
     * range, position, times, title and buttons, hooks user seeking and restarts the one-second
     * updates; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && (isPlayingPlaylist() ) )
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The bar's maximum is the duration, in the same units as getCurrentPosition,
                    // so progress and max stay comparable.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null)
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // Move the seek bar and display the current time position
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Display the Total Time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the progressUpdater chain, which keeps reposting itself while
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only if it still holds this playlist, while the time
                // label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if ( isPlayingPlaylist() )
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs through the playlist off the main thread, reconciling cache records with files on disk
     * and with the player's current track, and returns whether any record changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * A plain reference, so the task keeps the activity alive until it finishes or is
         * cancelled.
         */
        Audio94244 activity;

        CacheSyncTask(Audio94244 activity)
        {
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(String... params)
        {
            boolean playlistChanged = false;

            if ( (activity.playlist != null) && (activity.audioCacheService != null) )
            {
                // Whether cached files are to be trusted and whether queued downloads are resumed
                // come from CachePolicy once per run.
                boolean cacheEnabled = CachePolicy.verifyCachedFiles();
                boolean rebuildQueue = CachePolicy.resumeQueuedDownloads();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // When the service holds another playlist, an empty item is compared instead,
                    // so no row matches as the current track.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cacheIndex;
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    for (cacheIndex = 0; (cacheIndex < size) && (!isCancelled() ); cacheIndex++)
                    {
                        AudioItem playItem = activity.playlist.getItem(cacheIndex);
                        if (playItem != null)
                        {
                            String uri = playItem.uri;
                            boolean sameTrack = playItem.isSameTrack(currentItem);

                            // If the file is in the cache...
                            if ( activity.audioCacheService.hasItem(uri) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded item stays only while caching is on and its file exists
                                if ( (cacheItem.finished) && !( (cacheEnabled) && (activity.cachedFileExists(uri)) ) )
                                {
                                    activity.audioCacheService.setFinished(uri, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // A queued entry is restarted only when rebuilding the queue is
                                // allowed, the item is downloadable and it is not a live stream.
                                if ( (rebuildQueue) && (status == CacheItem.CacheStatus.QUEUED) )
                                {
                                    // Resume queued downloads
                                    if (playItem.isDownloadable())
                                    {
                                        if (!playItem.trackType.isLiveStream())
                                        {
                                            activity.audioCacheService.download(playItem.uri, false, false);
                                        }
                                    }
                                }
                                else if ( (status == CacheItem.CacheStatus.PLAYING) ||
                                            (status == CacheItem.CacheStatus.STREAMING) )
                                {
                                    boolean playingMusic = ( (playingPlaylist) && (sameTrack) );
                                    if (!playingMusic)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track of this playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused;
                            // this runs whether or not the track had a cache entry.
                            if ( (playingPlaylist) )
                            {
                                if (sameTrack)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                            playlistChanged = true;
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                            playlistChanged = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int cacheIndex;
                    int size = activity.playlist.size();
                    for (cacheIndex = 0; (cacheIndex < size) && (!isCancelled() ); cacheIndex++)
                    {
                        AudioItem playItem = activity.playlist.getItem(cacheIndex);
                        if (playItem != null)
                        {
                            String uri = playItem.uri;

                            // If the file is in the cache...
                            if ( activity.audioCacheService.hasItem(uri) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ( (cacheItem.finished) && !( (cacheEnabled) && (activity.cachedFileExists(uri)) ) )
                                {
                                    activity.audioCacheService.setFinished(uri, false);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged)
        {
            // A cancelled task changes nothing; otherwise rows are redrawn only when a cache
            // record changed.
            if (!isCancelled())
            {
                if ( (playlistChanged) && (activity.recyclerView != null) )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a null or empty uri or when the cache service is not connected; otherwise the file
     * at the service's path for the uri must exist.
     */
    private boolean cachedFileExists(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File( audioCacheService.getFilePath(uri) ).exists();
    }

    /**
     * Exactly one of play and pause is visible, and "playing" counts only while the service holds
     * this playlist, so a service busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = ( (playing) && (isPlayingPlaylist() ) );

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The gate for broadcasts and controls: true only with a connected service, a local playlist,
     * and isSamePlaylist matching the service's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return ( (audioService != null) &&
                 (playlist != null) &&
                 (playlist.isSamePlaylist( audioService.getPlaylist() ) ) );
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving even when the
     * view is not available.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Updates the UI display for the current track position
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the UI display for the total track time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, then
     * the list scrolls to the listIndex saved by savePlaybackPosition, with 0 when none is stored.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94244));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            if ( (pendingPlaylistRefresh) && (playlist != null) && (audioService != null) )
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist.
                if ( (audioService.isStopped() ) || (audioService.isPaused() ) && (!playingPlaylist) )
                {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and player
     * state; it returns without any change when the service holds a playlist that is neither
     * isSameAs the shown one nor isSamePlaylist with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the track the service is on over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service index is valid and points at the service's current item, that
                    // index is used as is. Otherwise the item is searched in the new list, first
                    // as an item, then by uri. Example: service at index 3 whose item is not the
                    // current one, current item found at 5, so the new list is set to 5; when
                    // nothing is found, -1 leaves its index unchanged.
                    if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state whenever the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // Choosing SHUFFLE reshuffles the local list each time, even when it was already
            // shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when it does not already have the same order
                // as the local one, or when there is no local playlist.
                boolean shuffleService = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null)
            {
                // commit writes synchronously, so loadShuffleMode sees the new value straight
                // away.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name() );
                prefsEditor.commit();
            }
        }

        // Only a non-empty message is shown; the options-menu paths pass null and stay silent.
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // The stored name must be a RepeatMode constant or valueOf throws; the fallbacks below
            // apply only when preferences are unavailable.
            repeatMode = RepeatMode.valueOf( sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()) );
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // The stored name must be a ShuffleMode constant or valueOf throws; the fallbacks
            // below apply only when preferences are unavailable.
            shuffleMode = ShuffleMode.valueOf( sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()) );
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), into the activity's
     * own preferences, plus the playlist's player state and current index when a playlist exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Stores the pending request, then explains why the settings screen is needed; OK opens this
     * package's write-settings page with request code 50, and cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsForSave(int requestType, int index)
    {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        showPermissionDialog( getString(R.string.write_settings_permission_request),
                                new Dialog.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // One listener serves both buttons, so the button id
                                            // decides between opening settings and dropping the
                                            // request.
                                            switch (id)
                                            {
                                                case Dialog.BUTTON_POSITIVE:
                                                {
                                                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    settingsIntent.setData(Uri.parse("package:com.alnolor.abuchaarwitutnnet"));
                                                    startActivityForResult(settingsIntent, 50);
                                                }
                                                break;

                                                default:
                                                {
                                                    pendingPermissionType = -1;
                                                    pendingTrackIndex = -1;
                                                }
                                                break;
                                            }
                                        }
                                    },
                                new Dialog.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            pendingPermissionType = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
    }

    /**
     * Stores the pending request; if storage writing is not yet granted it shows a rationale
     * dialog or asks directly, and if it is already granted it sets the sound at once and clears
     * the pending request.
     */
    private void requestStoragePermissionForSave(int requestType, final int index)
    {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                     permission);
            if (shouldShow)
            {
                showPermissionDialog( getString(R.string.file_save_permission_request),
                                        new Dialog.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    switch (id)
                                                    {
                                                        case Dialog.BUTTON_POSITIVE:
                                                        {
                                                            // The request code is read from
                                                            // pendingPermissionType when OK is pressed, so it is
                                                            // still the REQUEST_* type stored above.
                                                            ActivityCompat.requestPermissions(Audio94244.this,
                                                                                               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                               pendingPermissionType);
                                                        }
                                                        break;

                                                        default:
                                                        {
                                                            pendingPermissionType = -1;
                                                            pendingTrackIndex = -1;
                                                        }
                                                        break;
                                                    }
                                                }
                                            },
                                        new Dialog.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    pendingPermissionType = -1;
                                                    pendingTrackIndex = -1;
                                                }
                                            });
            }
            else
            {
                // The request code is the REQUEST_* type, so onRequestPermissionsResult can route
                // it; the playlist position waits in pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case REQUEST_RINGTONE:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case REQUEST_NOTIFICATION:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case REQUEST_ALARM:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, Dialog.OnClickListener listener,
                                        Dialog.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canSave = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSave = Settings.System.canWrite(this);
        }

        return canSave;
    }

    /**
     * With -1 the icon color comes from the toolbar theme's text color, otherwise the given color
     * is used; the shuffle and repeat icons get the theme's secondary text color, falling back to
     * the icon color, and all other controls get the icon color.
     */
    private void applyToolbarColors(int toolbarIconColor)
    {
        if (toolbarIconColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else
        {
            defaultIconColor = toolbarIconColor;
        }
        accentColor = defaultIconColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), defaultIconColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(defaultIconColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(defaultIconColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(defaultIconColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the icon color is applied in either
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarIconColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controlsArea = findViewById(R.id.music_controls);
            if (controlsArea != null)
            {
                controlsArea.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarIconColor);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * and that the item is not a live stream, then starts SetRingtoneService with the item, folder
     * and type; a ringtone also needs telephony, and every failure shows a toast.
     */
    private void setItemAsSound(int position, int soundType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if ( (Environment.MEDIA_MOUNTED.equals(externalStorageState) ) )
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex(position) )
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel(soundType));
                        Toast.makeText(this, message,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ( (hasTelephony() ) || (soundType != RingtoneManager.TYPE_RINGTONE) )
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            i.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have labels; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Only the file name travels in the intent, so the playlist is handed to the manager's static
     * holder before the service starts.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.SAVE", null, this,
                                Audio94244_PlaylistManager.class);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio94244_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's id, modes and owner, passes the
     * four resource array ids, asks for a save once expansion finishes, and shows the refresh
     * spinner until the EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.EXPAND", null,
                                getApplicationContext(), Audio94244_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = PLAYLIST_NAME;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio94244_PlaylistManager.setPlaylist(playlistBuilder.build());

        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID",
                     R.array.Audio94244_track_files);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID",
                     R.array.Audio94244_track_titles);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     R.array.Audio94244_track_descriptions);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                     R.array.Audio94244_track_types);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent i = new Intent("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.LOAD", null,
                                this, Audio94244_PlaylistManager.class);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * With the menu item present the spinner replaces it now; otherwise progressActive remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * SEQUENTIAL, like any unlisted mode, shows the shuffle icon in the accent color; SHUFFLE
     * keeps the current drawable and tints it with the icon color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageView playlistModeIndicator = findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    playlistModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    playlistModeIndicator.setColorFilter(defaultIconColor,
                                                         PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    playlistModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF and unlisted modes use the accent color, while ONE_TRACK and ALL_TRACKS use the icon
     * color with their own drawables; for ALL_TRACKS the later setColorFilter call decides the
     * final tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView playlistModeIndicator = findViewById(R.id.indicator_repeat);
        if (playlistModeIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    playlistModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    playlistModeIndicator.setColorFilter(defaultIconColor,
                                                         PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    playlistModeIndicator.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
                    playlistModeIndicator.setColorFilter(defaultIconColor,
                                                         PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    playlistModeIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    playlistModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Updates the service, the local playlist, the icon and the REPEAT_MODE preference in turn,
     * then shows the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name() );
                prefsEditor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    /**
     * The toast is created once with an empty text and then reused, its text replaced on each
     * call.
     */
    private void showToast(String text)
    {
        if ( (text != null) && (text.length() > 0) )
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Counts as having telephony when no TelephonyManager is returned or the phone type is
     * anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * volatile so that a write from any thread is seen by isNotLastBadUri.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value different from lastBadHtml, which this class sets only when
     * restoring state.
     */
    private boolean isNotLastBadUri(final String uri)
    {
        return ( (uri != null) && (!uri.equals(lastBadHtml) ) );
    }

    /**
     * The running fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Example: title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)", followed by the
     * uri when it is shareable, all wrapped in listening_to. With neither title nor uri the text
     * stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        String trackTitle = "";

        if (audioItem != null)
        {
            trackTitle = audioItem.title;
            if ( (trackTitle != null) && (trackTitle.length() > 0) )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ( (album != null) && (album.length() > 0) );
                boolean haveArtist = ( (artist != null) && (artist.length() > 0) );
                boolean haveDate = ( (year != null) && (year.length() > 0) );
                // Further examples: artist "B" and year "Y" only give "T (B, Y)", year alone gives
                // "T (Y)", and with none of the three the title stays bare.
                if ((haveAlbum) || (haveArtist) || (haveDate))
                {
                    trackTitle += " (";
                    if (haveAlbum)
                    {
                        trackTitle += album;

                        if (haveArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (haveDate)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            trackTitle += artist;

                            if (haveDate)
                            {
                                trackTitle += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveDate)
                            {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else
            {
                // An item without a title falls back to its uri, or to an empty string, which
                // makes the method return an empty text.
                trackTitle = audioItem.uri;
                if ( (trackTitle != null) && (trackTitle.length() > 0) )
                {
                    trackTitle = audioItem.uri;
                }
                else
                {
                    trackTitle = "";
                }
            }
        }

        if (trackTitle.length() > 0)
        {
            nowPlaying = getString(R.string.listening_to, trackTitle);
        }

        return nowPlaying;
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaInfo mediaInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(CUSTOM_DIALOG_PROGRESS);

                        // MediaInfo.empty() is compared by reference, so only that exact object
                        // counts as no metadata.
                        if ( (mediaInfo != null) && (mediaInfo != MediaInfo.empty() ) )
                        {
                            String cr = System.getProperty("line.separator");

                            String title = mediaInfo.getSongTitle();
                            // getSongTitle() must not return null. A non-empty stream title goes
                            // after the item title and two line separators, e.g. "Radio" + cr + cr
                            // + "Song".
                            if (title.length() > 0)
                            {
                                trackInfoTitle = audioItem.title + cr + cr + title;
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }

                            String shoutcast = "";
                            // A non-zero serverStatus is shown as online, zero as offline,
                            // followed by listener counts and the bitrate, one per line.
                            if (mediaInfo.serverStatus != 0)
                            {
                                shoutcast += getString(R.string.metadata_status_online) + cr;
                            }
                            else
                            {
                                shoutcast += getString(R.string.metadata_status_offline) + cr;
                            }
                            shoutcast += getString(R.string.metadata_current_listeners,
                                                     mediaInfo.currentListeners,
                                                     mediaInfo.uniqueListeners) + cr;
                            shoutcast += getString(R.string.metadata_peak_listeners,
                                                     mediaInfo.peakListeners) + cr;
                            shoutcast += getString(R.string.metadata_max_listeners,
                                                     mediaInfo.maxListeners) + cr;
                            shoutcast += getString(R.string.metadata_bitrate,
                                                     mediaInfo.bitrate);
                            trackInfoShoutcast = shoutcast;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always cleared here, so those sections stay
                        // hidden in the dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(CUSTOM_DIALOG_TRACKINFO);

                        isNotLastBadUri(audioItem.uri);
                    }
                });
        }
    }

    /**
     * Holds the activity through a WeakReference so a fetch still running does not keep a
     * destroyed activity alive; a collected activity simply drops the result.
     */
    private static final class StreamMetadataCallback
        implements TrackInfoTaskCallbacks
    {
        private WeakReference<Audio94244> weakActivity;
        private AudioItem audioItem;

        StreamMetadataCallback(Audio94244 activity, AudioItem audioItem)
        {
            weakActivity = new WeakReference<Audio94244>(activity);
            this.audioItem = audioItem;
        }

        public void onDoneGettingTrackInfo(int updateId, MediaInfo mediaInfo)
        {
            Audio94244 activity = weakActivity.get();
            if (activity != null)
            {
                activity.showTrackInfo(audioItem, mediaInfo);
            }
        }
    }

    /**
     * Same behaviour as StreamMetadataCallback, used for asset and remote file tracks.
     */
    private static final class TrackInfoReadyCallback
        implements TrackInfoTaskCallbacks
    {
        private WeakReference<Audio94244> weakActivity;
        private AudioItem audioItem;

        TrackInfoReadyCallback(Audio94244 activity, AudioItem audioItem)
        {
            weakActivity = new WeakReference<Audio94244>(activity);
            this.audioItem = audioItem;
        }

        public void onDoneGettingTrackInfo(int updateId, MediaInfo mediaInfo)
        {
            Audio94244 activity = weakActivity.get();
            if (activity != null)
            {
                activity.showTrackInfo(audioItem, mediaInfo);
            }
        }
    }

    /**
     * Used when the asset cannot be opened: it shows the info without metadata, first removing the
     * progress dialog when the info flag is set.
     */
    private static final class TrackFallbackRunnable
        implements Runnable
    {
        private WeakReference<Audio94244> weakActivity;
        private AudioItem audioItem;

        TrackFallbackRunnable(Audio94244 activity, AudioItem audioItem)
        {
            weakActivity = new WeakReference<Audio94244>(activity);
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            Audio94244 activity = weakActivity.get();
            if (activity != null)
            {
                if (activity.showingTrackInfo)
                {
                    activity.removeDialog(CUSTOM_DIALOG_PROGRESS);
                }
                activity.showTrackInfo(audioItem, MediaInfo.empty());
            }
        }
    }

    /**
     * Used when the progress dialog is prepared with no pending item: it removes that dialog when
     * the info flag is set and shows an invalid-item toast.
     */
    private static final class TrackInfoErrorRunnable
        implements Runnable
    {
        private WeakReference<Audio94244> weakActivity;

        TrackInfoErrorRunnable(Audio94244 activity)
        {
            weakActivity = new WeakReference<Audio94244>(activity);
        }

        @Override
        public void run()
        {
            Audio94244 activity = weakActivity.get();
            if (activity != null)
            {
                if (activity.showingTrackInfo)
                {
                    activity.removeDialog(CUSTOM_DIALOG_PROGRESS);
                }
                Toast.makeText(activity, R.string.error_invalid_audio_item, Toast.LENGTH_LONG).show();
            }
        }
    }
}
