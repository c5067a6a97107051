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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio94243 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistClickListener, AudioListAdapter.PlaylistContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the label has not been looked up yet; onCreate fills it from DisplayHelper, and the
     * share actions use that label when a track yields no text.
     */
    int defaultLabelId = -1;

    private int toolbarColor;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index parked while a
     * permission prompt or the settings screen is open; -1 in both means nothing is pending, and
     * each answer path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated once by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * Vertical scroll offset of the info dialog; captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog; showTrackInfo sets artist, album and year to empty
     * strings, so after a lookup onPrepareDialog hides those three rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in flight; the task callbacks check that it is still non-null
     * before showing results, so clearing it drops a late answer.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup task now running; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose metadata lookup failed; onPrepareDialog skips the network
     * lookup for that same URI and shows the dialog without stream details.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate from the track resource arrays; when true the playlist comes from the
     * manager service, the refresh action is offered, onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0; onCreate clears
     * it.
     */
    private boolean playlistNeedsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;

    private CacheMonitor cacheMonitor;
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * serviceBound is set once onServiceConnected runs, while serviceBindRequested is set as soon
     * as bindService is called; onStart checks both so a pending bind is not repeated, and onStop
     * unbinds whenever a bind was requested.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound;
    private boolean serviceBindRequested;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the current time label while playback is paused; started and stopped by the
     * connection callback and the state broadcasts.
     */
    private BlinkTimer titleBlinker;
    private boolean titleVisible;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * All menu features start enabled; these flags gate the context menu entries and the share
     * action in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the last instead of
     * queueing another toast.
     */
    private Toast toast;

    /**
     * iconColor tints the transport buttons and time labels and marks shuffle or repeat as on;
     * activeIconColor, a secondary shade taken from the toolbar theme, marks them as off. Both
     * start as the same mostly opaque white until applyColorTheme runs.
     */
    private int iconColor;
    private int activeIconColor;

    /**
     * Created with the activity, so it is bound to the main thread's looper; task callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds the blinker and the two service connections up front, so they exist before onStart
     * binds and before any state broadcast starts the blinker.
     */
    public Audio94243() {
        currentTimeView = null;
        totalTimeView = null;
        playButton = null;
        pauseButton = null;
        // Each tick shows or hides the current time label and flips titleVisible, so a paused
        // position flashes on and off.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        titleVisible = false;
        trackTitleView = null;
        seekBar = null;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        toast = null;

        iconColor = 0xdfffffff;
        activeIconColor = 0xdfffffff;

        serviceBound = false;
        serviceBindRequested = false;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is a ServiceBinder whose reference yields the running AudioService
                // instance.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // The seek bar is redrawn now because calls made before the connection found no
                // service.
                updateSeekBar();
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // Reconciles playlists: a service with no playlist or an empty one gets ours
                // without autostart; a service already holding the same playlist is trusted
                // instead, and its instance replaces ours so index and state match what is
                // playing. A service holding another playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        // The adapter must point at the adopted instance as well, or rows would
                        // show the stale copy's current track.
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A start deferred until the service existed is carried out now, from the
                    // first track.
                    if (playlistNeedsRefresh) {
                        playlistNeedsRefresh = false;
                        playTrack(0);
                    }
                }
                // Icons are redrawn after connecting because loadShuffleMode and loadRepeatMode
                // can fall back to the service's modes.
                updateShuffleIcon(loadShuffleMode());
                updateRepeatIcon(loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheServiceBound = false;
        // Connection for the download cache service; it switches the service to this screen's own
        // cache file once bound.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.switchCache("Audio94243_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // The cache monitor belongs to the service that just went away, so it is dropped
                // with it.
                cacheMonitor = null;
            }
        };
        cacheSyncTask = null;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", followed by the URI when the item has a shareable one. Without a title,
     * the URI alone is used, or an empty string when there is no URI either. A non-empty result is
     * wrapped in the listening_to string; an empty one is returned as it is, so callers can fall
     * back to the label.
     */
    private String describeTrack(AudioItem item) {
        String trackWhat;
        if (item != null && item.title != null && item.title.length() > 0) {
            trackWhat = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                trackWhat = trackWhat + " (";
                if (hasArtist) {
                    trackWhat = trackWhat + artist;
                    if (hasAlbum) {
                        trackWhat = trackWhat + ", " + album;
                    }
                    if (hasYear) {
                        trackWhat = trackWhat + ", " + year;
                    }
                } else if (hasAlbum) {
                    trackWhat = trackWhat + album;
                    if (hasYear) {
                        trackWhat = trackWhat + ", " + year;
                    }
                } else if (hasYear) {
                    trackWhat = trackWhat + year;
                }
                trackWhat = trackWhat + ")";
            }
            if (item.hasShareableUri()) {
                if (trackWhat.length() > 0) {
                    trackWhat = trackWhat + " ";
                }
                trackWhat = trackWhat + item.uri;
            }
        } else if (item == null || item.uri == null || item.uri.length() <= 0) {
            trackWhat = "";
        } else {
            // Without a title, artist, album and year are ignored and the bare URI is shared.
            trackWhat = item.uri;
        }
        // Example: trackWhat "Song (A, 1999)" becomes the listening_to string with that text
        // filled in.
        return trackWhat.length() == 0 ? "" : getString(R.string.listening_to, trackWhat);
    }

    /**
     * Parks the request and index first, because the system answers later in
     * onRequestPermissionsResult, which has only the request code to go on.
     */
    private void requestStoragePermissionFor(int request, int index) {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user is first told why storage access is needed; OK asks
            // the system, Cancel or back clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The parked request code doubles as the permission request code,
                                // so onRequestPermissionsResult can map 1, 2 or 3 back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio94243.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // First request or a permanent denial goes straight to the system prompt.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Permission is already granted, so the action runs now. Request codes 1, 2 and 3 map
            // to the ringtone, notification and alarm types, the only values getRingtoneTypeName
            // accepts.
            switch (request) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action ran at once, so nothing stays parked.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.LOAD", null, this, Audio94243_PlaylistManager.class);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", "Audio94243_playlist.json");
        // onCreate passes 0 when the info dialog is to be shown again and 86400000 ms, one day,
        // otherwise; onRestart also passes one day.
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * False for a null URI and for the URI that last failed. Example: lastBadHtml "x" and uri "x"
     * give false, so the metadata lookup for "x" is skipped.
     */
    private boolean isNotLastBadUri(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Takes a finished lookup and shows dialog 2. The fields are cleared at once, so the progress
     * dialog's cancel finds no task, while the UI work is posted to the handler and runs on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null info or the MediaInfo.empty() object both mean no stream details:
                    // only the item title is shown and the stream section is blanked.
                    if (info == null || info == MediaInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Platform line separator between the item title, the song title and each
                        // stream line.
                        String divider = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "News" give "Radio", a
                            // blank line, then "News".
                            trackInfoTitle = item.title + divider + divider + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online; listeners, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + divider + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + divider + getString(R.string.metadata_peak_listeners, info.peakListeners) + divider + getString(R.string.metadata_max_listeners, info.maxListeners) + divider + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it iconColor to show it is on; SEQUENTIAL and
     * any other value reset the drawable and tint it activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored preference, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local playlist immediately; switching back only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it does not already share the local order,
            // so one instance held by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Same preferences file that loadShuffleMode reads, so the next toggle in onClick sees
        // this value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                sharedPreferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted iconColor as on,
     * OFF and any other value activeIconColor as off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service is told first so the current track's end is handled with the new mode; the local
     * playlist, the icon and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // loadRepeatMode reads this key, so the repeat cycle in onClick depends on this write.
        SharedPreferences sharedPreferences = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both OK and Cancel, so it must branch on the button id; back or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and only when the service holds this screen's playlist.
     * Example: the service playing another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains the need and then opens the system screen where the user can let this app change
     * system settings; request code 50 brings the user back to onActivityResult.
     */
    private void requestWriteSettingsPermissionFor(int request, int index) {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.alnolor.abuchaarwitutnnet"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, carrying over the current track position.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with a service but no service
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When servicePlaylist.isSameAs(playlist) holds, no index is carried over;
                // otherwise a service playlist that fails isSamePlaylist against the new one is
                // left alone and the method returns.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service reports as current; otherwise that item is searched in the new
                    // playlist.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrackIndex = newPlaylist.indexOfItem(serviceItem);
                            if (currentTrackIndex == -1) {
                                // Matching by URI is the fallback when the item itself is not
                                // found. Example: indexOfItem gives -1 and indexOfUri gives 4, so
                                // index 4 is used.
                                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's player state so its rows show the right
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever a service and a new playlist exist, except for the early return
            // above, so the service plays from the fresh copy.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int titleTextColor) {
        int themeId;
        // -1 means no title color was supplied, so the icon color comes from the toolbar_theme
        // attribute; when that attribute is missing too, iconColor keeps its previous value.
        if (titleTextColor == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            this.iconColor = titleTextColor;
        }
        // activeIconColor falls back to iconColor when no toolbar theme is set.
        this.activeIconColor = this.iconColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), this.iconColor);
        }
        // Each control is tinted only if its view exists in the inflated layout.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.iconColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    /**
     * Refuses live streams, and refuses when external storage is not mounted. A ringtone also
     * needs a device with a phone radio. Notification and alarm sounds do not.
     */
    private void setRingtoneFromTrack(int pos, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, item found, not a live
        // stream, and phone radio for the ringtone type; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    // The live-stream toast names the requested type through getRingtoneTypeName,
                    // so ringtoneType must be one of the three accepted values.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work from the item and the playlist's audio
                        // folder; its result comes back as RINGTONE_SET or ERROR broadcasts, for
                        // which onStart registers a receiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes pos the current track, hands the playlist to the service and asks it to play that
     * index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            // The index is set even when no service is bound, so the list still marks the chosen
            // row.
            playlist.setCurrentIndex(pos);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so pos must be valid for the list shown; no item means
        // nothing is sent.
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(pos);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            // Play request sent as an intent to the service's own class, with the index as an
            // extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title afresh from the
            // service.
            trackTitleView = null;
            // If the connection is not up yet, the same intent binds it and onServiceConnected
            // refreshes the seek bar later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager to expand the track resources and save the result; the reply is a
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94243_PlaylistManager.class);
        // The expander carries the playlist id, the stored shuffle and repeat modes and this class
        // name as owner.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio94243/playlist_527819_550641_94243";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The manager picks the playlist up from a static slot rather than from the intent.
        Audio94243_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four resource arrays are passed by id; the manager reads them itself.
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94243_track_files);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94243_track_titles);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94243_track_descriptions);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94243_track_types);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", "Audio94243_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylistToService.
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until hideRefreshProgress runs on PLAYLIST_EXPANDED, ERROR_EXPANDING
        // or onStop.
        showRefreshProgress();
    }

    /**
     * Keeps the text even when the view is missing, so onSaveInstanceState can store it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row and carries out a deferred
     * start.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            AudioListAdapter audioListAdapter;
            // The first call creates the adapter; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94243));
            } else {
                audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            // listIndex comes from savePlaylistState in the activity's own preferences; 0 when
            // never saved.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlistNeedsRefresh && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another playlist; a
                // paused service on this playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                playlistNeedsRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins; with nothing stored the default name "OFF" gives OFF. The
     * stored name must match a RepeatMode constant for valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same preferences file that setRepeatMode writes.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored PLAYLIST_MODE name wins; with nothing stored the default gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same preferences file that setShuffleMode writes.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the list's scroll row plus the playlist's player state and current index; called
     * from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Activity-private preferences, not the shared file that holds the shuffle and repeat
            // modes.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        sharedPreferencesEditor.putString("playerState", playlist.playerState.name());
                        sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its player state; the name does
     * not check for actual playback.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with canWrite;
        // earlier versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no phone radio, as on a tablet without one.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise records the request so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Clears both the action view and any pending request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled while no service is bound or the service plays another playlist, so the
            // user cannot seek someone else's track.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int seekPosition;
                // The maximum is the track duration, so progress values are positions in the same
                // unit the service reports.
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getCurrentPosition();
                // -1 from the service means no position yet; the bar and label then read 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTotalTimeText("0:00");
                }
                // While playing, progressUpdater ticks once a second; it reschedules itself as
                // long as the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it holds this playlist; the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons are updated only when the seek bar exists in the layout.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * One-second tick that copies the service position to the bar and label and reposts itself
     * while the service plays, so it stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // ProgressBar clamps negative progress to 0, so -1 shows the bar at its start.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to the
     * playlist file; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.SAVE", null, this, Audio94243_PlaylistManager.class);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", "Audio94243_playlist.json");
        Audio94243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indices, such as a row that is no longer bound, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row has an item, and reuses that item's
                // title as header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen; a grant there continues to the
     * storage permission step with the parked values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // The result code is not used; the grant is read back directly with canWriteSettings.
            if (canWriteSettings()) {
                // Both parked values must be set, so a return after a cancel does nothing.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the two mode indicators; other views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                // Play hands the current playlist to the service and plays its current index, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The list is redrawn so the highlighted row follows the moved index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it matches the
                // indicator and menu.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onPlaylistContextMenu, and -1 means no track.
        // Unknown groups go to the superclass.
        int index = item.getItemId();
        boolean handled;
        // A real track index leads to one of the group cases below; every group handled there
        // returns true.
        if (index != -1) {
            AudioItem audioItem;
            boolean isCurrentTrack;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound; write-settings access
                // is checked first, then storage access, so either step can pause for the user.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermissionFor(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermissionFor(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermissionFor(3, index);
                        }
                    }
                    break;
                // Sharing sends plain text built by describeTrack, falling back to the screen
                // label when the track gives no text.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                // An empty description means no title and no URI on the item.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, DisplayHelper.getTitle(this, defaultLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info parks the item and shows the progress dialog; onPrepareDialog then
                // starts the lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, with autoplay on for
                // 11 and off for 12.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())) {
                            // Without a bound cache service the request is sent as an intent,
                            // which starts the service if needed.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", true);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (!(playlist == null || audioCacheService == null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        // Example: the service plays another playlist, so isCurrentTrack is false
                        // and nothing is sent.
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restart rewinds the service to 0 if this is the current track, and resets the
                // cache position to 0 when the cache service is bound.
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                            }
                        } else {
                            // isCurrentTrack is reused here as a flag that something changed, so
                            // the list is redrawn only after a cache reset.
                            isCurrentTrack = false;
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached copy directly or through an intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up controls, the list and restored state, then gets a playlist either from the manager
     * service or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio94243_activity_title);
        // The music controls are inflated from a stub into the screen layout before any of their
        // buttons are looked up.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button gets this activity as click listener; onClick tells them apart by id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Local flag, separate from the field, that decides whether the playlist load below
        // ignores any age limit.
        boolean showingTrackInfo = false;
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not change the list's own size, so RecyclerView can skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label is looked up only once per instance.
        if (defaultLabelId == -1) {
            defaultLabelId = DisplayHelper.getDefaultLabelId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight before recreation counts as showing info, so the
            // playlist is loaded with no age limit.
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is put back at once, before any service broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A spinner request from before recreation is replayed by onCreateOptionsMenu.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.playlistNeedsRefresh = false;
        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist.
        if (Audio94243_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is still unknown, so it is computed here
                // even while the manager is busy.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio94243_track_types, R.array.Audio94243_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio94243_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Not busy: an expandable playlist is loaded through the manager, anything else is
            // built from resources right away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio94243_track_types, R.array.Audio94243_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The restored field feeds the local flag, so a reopened info dialog forces a full
                // reload.
                if (this.showingTrackInfo) {
                    showingTrackInfo = true;
                }
                // Age 0 when info is being shown, otherwise one day, 86400000 ms.
                if (showingTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // The non-expandable path builds the playlist in place from the four resource
                // arrays, with the stored modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio94243/playlist_527819_550641_94243";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio94243_track_files, R.array.Audio94243_track_titles, R.array.Audio94243_track_descriptions, R.array.Audio94243_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                // The list is filled immediately; no manager broadcast follows on this path.
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A banner is loaded into the content ad layout.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies colors of its own.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown during the lookup; other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the info dialog as closed, so it is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate progress for the lookup; cancelling it cancels the task.
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled; removeDialog discards the dialog so
                        // the next showDialog(3) builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share action or removes it, and keeps the refresh item only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered here, so showRefreshProgress can set its spinner later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh item, later spinner requests are only recorded in refreshSpinning.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops work that would touch this dead activity: the lookup task, the pending item and the
     * blinker; the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.titleBlinker.stop();
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list returns to the same
            // row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Share text comes from the service's now-playing text when a track is loaded,
            // otherwise from the playlist's current item.
            case R.id.share:
                String detail = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are not shared; the URI alone may
                    // still follow.
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        detail = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // Example: now-playing text T and a shareable URI U give the listening_to
                    // string for T, a space, then U.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (detail.length() > 0) {
                            detail = detail + " ";
                        }
                        detail = detail + audioItem.uri;
                    }
                } else if (this.playlist != null) {
                    // -1 means the playlist has no current track, so the fallback label is used.
                    int i = this.playlist.getCurrentIndex();
                    if (i != -1) {
                        detail = describeTrack(this.playlist.getCurrentItem());
                    }
                }
                // Nothing to share from either source gives the listening_to string with the
                // screen's title.
                if (detail.length() == 0) {
                    detail = getString(R.string.listening_to, DisplayHelper.getTitle(this, this.defaultLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detail);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent to the service only while it is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // This screen has no current-track navigation; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll row and playback state every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Called on every showDialog: for 2 it fills the info rows, for 3 it starts the lookup that
     * will replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the inflated view there is nothing to fill; the dialog shows whatever it
            // held before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank row.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                // Each optional section hides its heading, divider and text together when its
                // value is null or empty.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only for the description, the
                        // section that can be long.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Local copy captured by the callbacks, because the field is cleared when a lookup
            // ends.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams ask the stream for its metadata; other tracks read their own tags
                // from an asset or a remote file.
                if (pendingTrackItem.trackType.isLiveStream()) {
                    // A stream that failed last time is not asked again; the dialog opens with the
                    // title and description only.
                    if (isNotLastBadUri(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        // The callbacks may arrive away from the main thread, so UI work goes
                        // through the handler.
                        IcecastMetadataTask icecastMetadataTask = new IcecastMetadataTask(new TrackInfoTaskCallbacks() {
                            @Override
                            public final void onMetadataError(String error, int errorType) {
                                // Clearing both fields first stops onDoneGettingTrackInfo from
                                // showing a late result.
                                currentTask = null;
                                Audio94243.this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio94243.this, R.string.error_could_not_get_media_info, Toast.LENGTH_LONG).show();
                                            // The failing URI is remembered so reopening info for
                                            // the same stream skips the network.
                                            if (!(pendingTrackItem == null || pendingTrackItem.uri == null || pendingTrackItem.uri.length() <= 0)) {
                                                lastBadHtml = pendingTrackItem.uri;
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onDoneGettingTrackInfo(int updateId, MediaInfo info) {
                                // A failed lookup has already cleared the pending item.
                                if (Audio94243.this.pendingTrackItem != null) {
                                    // Uses the captured item, since showTrackInfo clears the
                                    // field.
                                    showTrackInfo(pendingTrackItem, info);
                                }
                            }

                            @Override
                            public final void onTaskStarted() {
                            }
                        });
                        // The task is recorded so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        this.currentTask = icecastMetadataTask;
                        icecastMetadataTask.execute(pendingTrackItem.uri);
                    } else {
                        showTrackInfo(pendingTrackItem, MediaInfo.empty());
                    }
                } else {
                    // Re-stores the item the callbacks check before showing a result.
                    this.pendingTrackItem = pendingTrackItem;
                    TrackInfoTaskCallbacks callbacks = new TrackInfoTaskCallbacks() {
                        @Override
                        public final void onMetadataError(String error, int errorType) {
                            // On error a track without a title still gets the dialog, showing its
                            // description; a titled track gets an error toast instead.
                            if (TextUtils.isEmpty(pendingTrackItem.title)) {
                                showTrackInfo(pendingTrackItem, MediaInfo.empty());
                            } else {
                                currentTask = null;
                                Audio94243.this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio94243.this, getString(R.string.error_could_not_get_media_info), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public final void onDoneGettingTrackInfo(int updateId, MediaInfo info) {
                            if (Audio94243.this.pendingTrackItem != null) {
                                Audio94243.this.showTrackInfo(pendingTrackItem, info);
                            }
                        }

                        @Override
                        public final void onTaskStarted() {
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets;
                    // everything else goes to the remote task below.
                    if (pendingTrackItem.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callbacks);
                        currentTask = trackInfoTask;
                        try {
                            String filename = pendingTrackItem.uri;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String audioFolder = playlist.audioFolder;
                            if (!(audioFolder == null || "".equals(audioFolder))) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or compressed,
                            // which lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoTask.execute(afd);
                            // Returns so the remote task below is not started as well.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup ends here: fields cleared, progress dialog
                            // removed, toast shown.
                            currentTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio94243.this, getString(R.string.error_could_not_get_media_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Remote tracks are looked up by URI.
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callbacks);
                    this.currentTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(pendingTrackItem.uri);
                    return;
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio94243.this, R.string.error_could_not_get_media_info_for_unknown_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleMenuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = submenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int repeatMenuItemId;
                // OFF and any unknown value both check the off entry.
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = submenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests parked by
     * requestStoragePermissionFor; the track index comes from the parked field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage granted, so the ringtone action runs for the parked track.
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, granted or not, so a stale index cannot be reused.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist reloads it from the manager, since it may have changed
     * while the screen was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            // EXPANDED expands again; SAVED loads the saved file with a one-day age limit; other
            // states start nothing.
            PlaylistStatus playlistStatus = Audio94243_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog, the title and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in flight is saved; onCreate treats its presence as a reason for a full
        // reload.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The key names match those read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the player service and registers the three receivers; each is created only when not
     * already present.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind is requested once; onServiceConnected then completes the setup.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE starts the service if it is not running, and the START action with
            // player type 0 is given to it in the bind intent.
            Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Registration goes through AudioCacheService.registerAppReceiver; onStop unregisters
            // with unregisterReceiver.
            if (this.audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.playlistManagerReceiver, managerFilter);
            }
        }
        // The seek bar is redrawn now; if the service is not bound yet it is disabled until the
        // connection arrives.
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds and unregisters, so nothing reaches this
     * screen while it is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since expanding
        // saves by itself.
        if (this.playlistExpandable && !Audio94243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        // The sync task is cancelled and dropped; its loop checks isCancelled per track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A requested binding is released too, whether or not it has connected.
        if (this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Receivers are set to null after unregistering, so onStart creates and registers fresh
        // ones.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is cleared because the manager broadcast that would end it can no longer
        // arrive here.
        hideRefreshProgress();
    }

    /**
     * Applies colors taken from the toolbar's image swatch; -1 means a color was not found.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        // Without a background color the music controls keep their layout background.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The title color is passed on as it came, so -1 makes applyColorTheme fall back to the
        // theme.
        applyColorTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each track's cache entry in line with the player: queued
     * downloads resume, stale PLAYING or STREAMING marks become STOPPED, and the current track
     * gets its live status. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio94243 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;
            // Without a playlist or a bound cache service the task does nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // CachePolicy decides whether cached files are checked on disk and whether queued
                // downloads are resumed.
                boolean checkCacheFiles = CachePolicy.verifyCachedFiles();
                boolean checkQueued = CachePolicy.resumeQueuedDownloads();
                int i;
                AudioItem audioItem;
                String itemURI;
                CacheItem.CacheStatus status;
                // With a player service, statuses are compared with what it is playing; without
                // one, only cached file checks run.
                if (activity.audioService != null) {
                    boolean playlistsArePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item stands in, so no track
                    // here counts as playing.
                    AudioItem currentAudioItem = playlistsArePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The cancel check runs before each track, so onStop can end a long pass
                    // early.
                    for (i = 0; i < n && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            itemURI = audioItem.uri;
                            boolean playingThisItem = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.hasItem(itemURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                                if (!(!cacheItem.finished || (checkCacheFiles && activity.audioCacheService != null && itemURI != null && itemURI.length() > 0 && new File(activity.audioCacheService.getFilePath(itemURI)).exists()))) {
                                    activity.audioCacheService.setFinished(itemURI, false);
                                    cacheChanged = true;
                                }
                                status = cacheItem.status;
                                // A queued entry is restarted only when resuming is on and the
                                // track is a downloadable non-live file; autoplay is off.
                                if (checkQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (!(status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.STREAMING || (playlistsArePlaying && playingThisItem))) {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The track now playing gets STREAMING or PLAYING from the service
                            // state, or PAUSED; a stopped player changes nothing here.
                            if (playlistsArePlaying && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemURI, CacheItem.CacheStatus.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemURI, CacheItem.CacheStatus.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only cached file checks run, with no status changes.
                    int n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            itemURI = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemURI) && activity.audioCacheService.getItem(itemURI).finished && !(checkCacheFiles && activity.audioCacheService != null && itemURI != null && itemURI.length() > 0 && new File(activity.audioCacheService.getFilePath(itemURI)).exists())) {
                                activity.audioCacheService.setFinished(itemURI, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task leaves the list as it is, even if entries changed.
            if (!isCancelled() && cacheChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns player broadcasts into screen updates; all of them are ignored while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying is true for any state of this playlist, so stopped and paused
            // broadcasts get through as well.
            if (isPlaylistPlaying()) {
                int seekPosition;
                if ("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.STATE");
                    // The state extra is an enum name; valueOf throws if it matches no PlayerState
                    // constant.
                    switch (AudioService.PlayerState.valueOf(stateText)) {
                        // Stopped resets bar and time, shows play, stops the blinker with the time
                        // visible, and blanks the title unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's text and the pause button before
                        // playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing redraws the bar, which also restarts the one-second ticker.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blinker, so the frozen time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar is not looked up yet.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string; a new text while stopped clears
                    // the title, unless the title already reads no_track.
                    String title = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlayerState() != AudioService.PlayerState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if (!"com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alnolor.abuchaarwitutnnet.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Takes playlists from the manager service and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds the same one as the screen.
                boolean playlistIsPlaying = true;
                // Example: no service gives false; a service with no playlist gives true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not the intent,
                // and takes the stored modes.
                Playlist loadedPlaylist = Audio94243_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first moves the current track index from the service into the new
                    // copy before the list is drawn.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The reconciled playlist is saved back through the manager so the file
                    // matches it.
                    savePlaylistToService();
                    // A service that was on this playlist switches to the new copy, starting with
                    // a resume position of 0.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // If the service was already paused on this playlist, the blinker starts
                    // again.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, so the resources are expanded from scratch.
                expandPlaylist();
            } else if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, since expanding was asked to save.
                boolean playlistIsPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio94243_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner ends once expansion is done, even if no playlist was handed over.
                hideRefreshProgress();
            } else if (!"com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action.
                String status = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A failed expansion only stops the spinner; the old playlist stays on screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
