/*
 * Lists the tracks of one playlist and shows a track's details when it is tapped. onStart
 * registers a receiver, then either shows the playlist that Audio94246_PlaylistManager already
 * holds or asks that service to load it. When loading reports no saved playlist, the screen sets a
 * seed and asks the service to expand and save it. A tap stores pendingTrackItem and opens
 * progress dialog 3, whose preparation starts a lookup chosen by track type. The lookup callbacks
 * fill the trackInfo fields and replace dialog 3 with info dialog 2, which updateTrackInfoViews
 * fills; those fields and the scroll offset are kept in the saved state.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows the playlist that Audio94246_PlaylistManager keeps; tapping a track shows its info.
 */
public class Audio94246 extends AndromoActivity implements AudioListAdapter.PlaylistClickListener, AudioListAdapter.PlaylistContextMenuListener {
    /**
     * Given to the service both for loading and for saving after expansion, so an expanded
     * playlist is what the next load finds.
     */
    private static final String PLAYLIST_FILE = "Audio94246_playlist.json";

    /**
     * Compared with a stream's uri in onPrepareDialog, where a match skips the metadata lookup;
     * volatile, so a value written by another thread is seen there.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is opened until OK or cancel; onSaveInstanceState reads the
     * live scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These texts are what dialog 2 shows. A null or empty one hides its section, while an empty
     * title shows track_has_no_title. They are set before showDialog(2) and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Still null when onCreate builds the adapter; the adapter gets the real list from
     * showPlaylist later.
     */
    Playlist playlist;
    /**
     * The track being looked up: set by a tap, cleared by hideTrackProgress, and saved so a
     * recreated screen still knows it.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that cancelling dialog 3 can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Null until dialog 2 is first created; updateTrackInfoViews does nothing before then.
     */
    View trackInfoView;
    /**
     * Offset dialog 2 scrolls to once filled; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted runnables run on the UI thread after the current dialog callback returns.
     */
    final Handler handler = new Handler();

    private AudioListAdapter adapter;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the first name is used, as the target of Up in AndromoActivity.onOptionsItemSelected.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already installed the toolbar as the action bar, so the title lands
        // on it.
        setToolbarTitle(R.string.Audio94246_activity_title);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94246);
        recyclerView.setAdapter(adapter);
        // The bundle exists only after recreation; a missing string comes back null and a missing
        // scroll offset as 0.
        if (savedInstanceState != null) {
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Taken from the live view only while dialog 2 is showing; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Audio94246_PlaylistManager.broadcastPlaylistLoaded);
        filter.addAction(Audio94246_PlaylistManager.broadcastPlaylistNotLoaded);
        filter.addAction(Audio94246_PlaylistManager.broadcastPlaylistExpanded);
        filter.addAction(Audio94246_PlaylistManager.broadcastPlaylistError);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // Registered before the status check below, so a load that finishes in between still
        // reaches showPlaylist or expandPlaylist.
        AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
        // After a failed expansion the current playlist is only the empty seed, so it is loaded again.
        if (Audio94246_PlaylistManager.getCurrentPlaylist() != null
                && Audio94246_PlaylistManager.readStatus(this) != PlaylistStatus.ERROR_EXPANDING) {
            showPlaylist();
        } else if (!Audio94246_PlaylistManager.isLoading(this)) {
            Intent intent = new Intent(Audio94246_PlaylistManager.actionLoad, null, this, Audio94246_PlaylistManager.class);
            intent.putExtra(Audio94246_PlaylistManager.extraFileName, PLAYLIST_FILE);
            intent.putExtra(Audio94246_PlaylistManager.extraMaxAge, Audio94246_PlaylistManager.defaultMaxAgeMillis);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts only arrive between onStart and
        // onStop.
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    private void showPlaylist() {
        // This can be the seed that expandPlaylist set, until the expanded broadcast replaces it.
        playlist = Audio94246_PlaylistManager.getCurrentPlaylist();
        adapter.setPlaylist(playlist);
    }

    /**
     * A playlist that can't be loaded is built from the track arrays, then saved.
     */
    private void expandPlaylist() {
        // The seed becomes the current playlist at once, before the service expands it, so
        // getCurrentPlaylist is never null while expansion runs; onStart uses the ERROR_EXPANDING
        // status to tell a failed seed from a finished list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio94246/playlist";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        Audio94246_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resources supply the tracks' files, titles, descriptions and types; with
        // saving on, the result is written under PLAYLIST_FILE so the next load succeeds.
        Intent intent = new Intent(Audio94246_PlaylistManager.actionExpand, null, this, Audio94246_PlaylistManager.class);
        intent.putExtra(Audio94246_PlaylistManager.extraFilesResId, R.array.Audio94246_track_files);
        intent.putExtra(Audio94246_PlaylistManager.extraTitlesResId, R.array.Audio94246_track_titles);
        intent.putExtra(Audio94246_PlaylistManager.extraDescriptionsResId, R.array.Audio94246_track_descriptions);
        intent.putExtra(Audio94246_PlaylistManager.extraTrackTypesResId, R.array.Audio94246_track_types);
        intent.putExtra(Audio94246_PlaylistManager.extraFileName, PLAYLIST_FILE);
        intent.putExtra(Audio94246_PlaylistManager.extraSaveAfterExpanding, true);
        startService(intent);
    }

    /**
     * Loaded and expanded both end in showPlaylist, and not-loaded starts an expansion; any other
     * action does nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio94246_PlaylistManager.broadcastPlaylistLoaded.equals(action)
                    || Audio94246_PlaylistManager.broadcastPlaylistExpanded.equals(action)) {
                showPlaylist();
            } else if (Audio94246_PlaylistManager.broadcastPlaylistNotLoaded.equals(action)) {
                expandPlaylist();
            }
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        pendingTrackItem = playlist.getItem(position);
        // A null item opens no dialog.
        if (pendingTrackItem != null) {
            // onPrepareDialog(3) starts the lookup for pendingTrackItem; the callbacks later swap
            // this dialog for dialog 2.
            showDialog(3);
        }
    }

    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position) {
    }

    /**
     * Shows the item with what its lookup found: for a stream, the song title and the server's
     * status.
     */
    void onMetadataExtracted(AudioItem item, MediaInfo info) {
        // The progress dialog goes away first, and hideTrackProgress drops the finished task and
        // pending item so a later tap starts clean.
        removeDialog(3);
        hideTrackProgress();
        String divider = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Reference comparison: the MediaInfo.empty() passed on the lastBadHtml path leaves only
        // the item's title and a blank stream section.
        if (info != MediaInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                // For an item titled Radio playing Song, the title becomes Radio, a blank line,
                // then Song, built with the platform line separator.
                trackInfoTitle = item.title + divider + divider + info.getSongTitle();
            }
            // A serverStatus of 0 reads as offline and any other value as online; the lines follow
            // in a fixed order: status, current with unique listeners, peak, max and bitrate.
            trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + divider + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + divider + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + divider + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + divider + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // A stream has no tags, so these are cleared to keep an earlier track's values out of the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // A new result always opens dialog 2 at its top.
        switchMainContainerVisibility();
        showingTrackInfo = true;
        showDialog(2);
    }

    void hideTrackProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void switchMainContainerVisibility() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the fields; a section with an empty field is hidden.
     */
    void updateTrackInfoViews() {
        // Dialog 2 is inflated only in onCreateDialog, so there is nothing to fill before it
        // exists.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // The scroll is posted so it runs after the pending layout pass; before layout the
        // ScrollView has no content height to scroll into.
        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // The heading, its line and the text share one visibility, so an empty field leaves no
        // heading standing alone.
        int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated once: this class never removes dialog 2, so later showings reuse this
                // view and only onPrepareDialog refills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // reading this dialog's scroll view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Built afresh for each lookup, because every path that ends a lookup calls
                // removeDialog(3).
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, if any, and
                        // forgets the pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        hideTrackProgress();
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 3 starts the lookup of the pending item through its helper class.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, unlike onCreateDialog, so each tap starts its
        // own lookup here.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            // Without a pending item, the failure runnable is posted instead of a lookup.
            if (item == null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            } else if (item.trackType.isLiveStream()) {
                // A stream whose uri equals lastBadHtml is not queried again.
                if (!item.uri.equals(lastBadHtml)) {
                    // The callback carries the item, so the result is shown for the track that was
                    // tapped.
                    trackInfoTask = new IcecastMetadataTask(new MetadataCallback(this, item));
                    trackInfoTask.execute(item.uri);
                } else {
                    // Posted, so that dialog 3 is shown before it is removed.
                    final AudioItem stream = item;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            onMetadataExtracted(stream, MediaInfo.empty());
                        }
                    });
                }
            } else if (item.isAsset()) {
                try {
                    // The asset path joins the playlist's audio folder and the uri: folder audio
                    // with uri a.mp3 opens audio/a.mp3, and a null or empty folder opens a.mp3.
                    String folder = playlist.audioFolder;
                    trackInfoTask = new AssetTrackInfoTask(new TrackInfoLoadListener(this, item));
                    trackInfoTask.execute(getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri));
                } catch (IOException e) {
                    // If openFd fails, the pending state is cleared and the item goes to
                    // EmptyTrackInfoRunnable, posted for the same reason as the stream case above.
                    hideTrackProgress();
                    handler.post(new EmptyTrackInfoRunnable(this, item));
                }
            } else {
                // With ASSET and LIVE_STREAM handled above, this branch gets FILE tracks, which
                // are looked up by their uri.
                trackInfoTask = new RemoteTrackInfoTask(new TrackInfoLoadListener(this, item));
                trackInfoTask.execute(item.uri);
            }
        }
    }
}
