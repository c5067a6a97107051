/*
 * Runs one playlist screen of an audio player. It lists the tracks in a RecyclerView, drives an
 * AudioService through start intents and a bound reference, and reflects the service's broadcasts
 * in the seek bar, time labels, play/pause buttons and status line. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio94245_PlaylistManager, which answers through PlaylistManagerReceiver broadcasts. Shuffle
 * and repeat modes live in shared preferences and are copied into both the local playlist and the
 * service's playlist. A row's context menu offers track info, sharing, downloads and setting the
 * track as a system sound. The sound option runs through a write-settings step and then a
 * storage-permission step, and it keeps its arguments in pendingRequestCode and
 * pendingTrackPosition between the steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity implements all three listener roles itself, so one instance receives button clicks,
 * row clicks and row context-menu creation from the adapter that refreshList installs.
 */
public class Audio94245 extends AndromoActivity 
	implements 
		View.OnClickListener, 
		AudioListAdapter.PlaylistClickListener,
		AudioListAdapter.PlaylistContextMenuListener
{
	/**
	 * Shared-preferences file that holds the shuffle mode under PLAYLIST_MODE and the repeat mode
	 * under REPEAT_MODE. getRepeatMode, getShuffleMode and setRepeatMode spell the same name out
	 * as a literal, so a change here must be made there too.
	 */
	protected static final String PREF_FILENAME           = "com.alnolor.abuchaarwitutnnet.AudioActivity";
	/**
	 * File name that the playlist manager saves to and loads from. It is sent as the FILENAME
	 * extra of every LOAD, EXPAND and SAVE request this activity makes.
	 */
	private static final String PLAYLIST_FILENAME         = "Audio94245_playlist.json";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Each value must be
	 * read under the same key it was written under.
	 */
	private static final String SAVE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_TRACK_INFO           = "GettingTrackInfo";
	private static final String SAVE_IS_START_PROGRESS     = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION   = "NeedRefreshAction";
	private static final String SAVE_NOW_PLAYING_TEXT      = "StatusText";
	private static final String SAVE_TRACK_INFO_TITLE      = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM      = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST     = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR       = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLL_Y   = "TrackInfoScrollY";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_LAST_BAD_7_HTML       = "LastBad7Html";
	/**
	 * Starting value of both activeColor and inactiveColor. It is used only until
	 * applyToolbarColors replaces them, which first happens at the end of onCreate.
	 */
	private static final int DEFAULT_ICON_COLOR           = 0xDFFFFFFF;
	/**
	 * Sound types sent to SetRingtoneService as RINGTONE_TYPE and accepted by getSoundTypeName.
	 * Alarm is 4 here, while the context-menu group for alarm is 3 and its permission request code
	 * is also 3, so the three numbering schemes must not be mixed.
	 */
	private static final int REQUEST_TYPE_RINGTONE        = 1;
	private static final int REQUEST_TYPE_NOTIFICATION    = 2;
	private static final int REQUEST_TYPE_ALARM           = 4;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share values
	 * with the request-type constants but belong to a separate id space.
	 */
	private static final int DIALOG_TRACK_INFO            = 2;
	private static final int DIALOG_GETTING_TRACK_INFO    = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * the sound request that is waiting.
	 */
	private static final int REQUEST_WRITE_SETTINGS       = 50;
	/**
	 * Permission request codes, also stored as pendingRequestCode. requestStorageAndSet and
	 * onRequestPermissionsResult translate them into sound types: 1 becomes ringtone (1), 2
	 * becomes notification (2) and 3 becomes alarm (4).
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_CONFIG_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_CONFIG_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_CONFIG_ALARM = 3;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun       = true;
	/**
	 * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
	 * when this is set, onSaveInstanceState reads the dialog's scroll offset only when it is set,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	// Basic activity state
	protected RecyclerView recyclerView;               // view to hold playlist entries
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	// Label id for the share fallback
	int defaultLabelId = -1;
	// permissions
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingTrackPosition hold a sound request that is waiting on a
	 * dialog, the settings screen or a permission result; -1 in either means nothing is waiting.
	 * requestStorageAndSet and requestWriteSettings set both, and each path that finishes or
	 * abandons the request puts both back to -1.
	 */
	private int pendingTrackPosition = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Shows the currently playing track
	private TextView titleView;
	/**
	 * Last text given to setStatusText. It is kept even when the title view cannot be found, so it
	 * can be saved in the bundle and shown again after recreation.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast is reused. showToast replaces its text, so quick successive messages overwrite one
	 * another instead of queuing.
	 */
	private Toast toast = null;
	private int swatchColor;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Refresh action of the options menu. It is null before the menu is created and whenever the
	 * refresh item was removed, and showRefreshProgress then only records the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it whenever the
	 * playlist is expandable, and it survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Service reference obtained in playlistConnection. It is null before the first connection and
	 * after onDestroy, so every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * Cache service set by cacheConnection. While it is null, the download and delete actions fall
	 * back to sending intents to AudioCacheService, and cancel and reset skip their cache step.
	 */
	private AudioCacheService cacheService;
	private CacheMonitor cacheMonitor;
	/**
	 * Playlist shown in the list. It is replaced by the service's copy on connection when both
	 * describe the same playlist, and by the manager's playlist on a LOADED or EXPANDED broadcast.
	 */
	private Playlist currentPlaylist;
	// Start playing the first track once the playlist and service are ready
	private boolean pendingPlayback;
	// manage MediaPlayer state
	private boolean bindRequested         = false;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so their null state tells whether they are registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * bindRequested is set as soon as bindService is called, while serviceBound is set only once
	 * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds whenever
	 * bindRequested is set and then clears both.
	 */
	private boolean serviceBound          = false;
	/**
	 * Background pass that brings the cache flags in line with playback. onStop cancels it.
	 */
	private CacheStateTask cacheStateTask;
	private boolean cacheBound;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread.
	 * The track info callbacks use it to get back from task results to dialog work.
	 */
	private final Handler handler         = new Handler();
	// colors
	private int activeColor               = DEFAULT_ICON_COLOR;
	/**
	 * activeColor tints the transport buttons and time labels, and inactiveColor tints the shuffle
	 * and repeat indicators when their mode is off. applyToolbarColors recomputes both.
	 */
	private int inactiveColor             = DEFAULT_ICON_COLOR;
	// special configurations
	private boolean ringtoneEnabled       = true;
	/**
	 * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the
	 * context-menu entries and their handling. shareActionEnabled decides whether the toolbar
	 * share action is shown at all.
	 */
	private boolean notificationEnabled   = true;
	private boolean alarmEnabled          = true;
	private boolean shareEnabled          = true;
	private boolean shareActionEnabled    = true;
	// Start showing the refresh progress once the refresh action exists
	private boolean startProgressWhenReady;
	// Blink for the paused indicator
	private boolean blinkVisible          = false;
	// A timer that toggles the visibility of the current time
	private BlinkTimer blinkTimer  = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label. blinkVisible starts false, so the first tick
			// hides the label, the next shows it, and so on; stopBlink ends the cycle with the
			// label visible.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// TRACK INFO
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState while the dialog
	 * is showing, reapplied after layout in onPrepareDialog, and set back to 0 for every new
	 * dialog.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the track info dialog. setTrackInfoText sets them and the bundle preserves
	 * them, and a null or empty value hides that row's heading, line and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched. The Info context item sets it, the bundle saves it as a
	 * parcelable so a recreated activity restarts the lookup, and it is cleared when the lookup
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup. It is cancelled by the progress dialog's cancel handler and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared in isNotLastBadUri. A live stream whose URI equals this value gets the info
	 * dialog with empty metadata instead of a metadata lookup. It is kept across recreation
	 * through the bundle.
	 */
	volatile String lastBadHtml;
	
	// ------------
	// OVERRIDDEN METHODS
	// ------------
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Specify the array resource which holds the class name of the parent
	 * activity and optional additional hierarchy levels between it and the
	 * main menu activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * True if the action bar itself is enabled
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen, access is checked again with canWriteSettings
		// instead of reading resultCode. The waiting request resumes only when both pending values
		// are set, and on refusal both are dropped.
		if ( requestCode == REQUEST_WRITE_SETTINGS) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackPosition != -1) {
					requestStorageAndSet(pendingRequestCode, pendingTrackPosition);
				}
			}
			else {
				// User did not grant permission; bail out
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		// Every result, including REQUEST_WRITE_SETTINGS, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handle taps on the playback buttons
	 */
	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id, and a null view is ignored.
		if ( v != null) {
			int id = v.getId();
			
			// Play hands the service this playlist and asks it to start at the playlist's current
			// index, or at 0 when there is no playlist. resumePosition is reset to 0 here, as on
			// most paths that hand the service a playlist.
			if (id == R.id.play) {
				if ( audioService != null ) {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", (currentPlaylist != null) ? 
							currentPlaylist.getCurrentIndex() : 0);
					// The START intent in onStart sends the same PLAYER_TYPE value of 0.
					intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop act on whatever playlist the service holds, even when it is not
				// this screen's list.
				if ( audioService != null ) {
					startService(new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this list, the service moves to the previous track.
				// Otherwise only the local playlist index moves and the adapter redraws to mark
				// the new current row, without starting playback. With no playlist at all, a toast
				// says so.
				if ( isPlayingCurrentPlaylist() ) {
					startService(new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass()));
				}
				else if ( currentPlaylist != null ) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged ();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			}
			else if (id == R.id.next) {
				if ( isPlayingCurrentPlaylist() ) {
					startService(new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass()));
				}
				else if ( currentPlaylist != null ) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged ();
					}
				}
				else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			}
			else if ( id == R.id.indicator_shuffle ) {
				// Shuffle on/off
				Playlist.ShuffleMode newMode;
				
				// Any mode other than SEQUENTIAL counts as on, so one tap from a shuffled mode
				// always returns to SEQUENTIAL.
				if ( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					this.setShuffleMode(newMode, 
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					this.setShuffleMode(newMode,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Turns repeat mode from off to repeat single track, then
				// repeat all tracks, then back to off
				Playlist.RepeatMode newMode = this.getRepeatMode();
				// Worked cycle: OFF goes to ONE_TRACK, ONE_TRACK goes to ALL_TRACKS, and
				// ALL_TRACKS goes back to OFF. Each step saves the preference, updates the
				// indicator and shows a toast.
				switch ( newMode ) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(newMode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(newMode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(newMode,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// onPlaylistContextMenu adds each entry with the row position as item id and the action as
		// group id. getItemId therefore gives the track index and getGroupId picks the action; for
		// example, Alarm on row 5 arrives as group 3 with id 5.
		int index = item.getItemId();
		if ( index != -1) {
			// Use group because menu starts out empty and all items accept
			// the context menu item ID
			switch (item.getGroupId()) {
			// A sound request first needs write-settings access, which is always granted below
			// Android M. With that access the storage step runs at once; without it the
			// write-settings dialog holds the request. The choice counts as handled even when the
			// feature is switched off.
			case REQUEST_TYPE_RINGTONE:
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() ) {
						requestStorageAndSet(REQUEST_EXTERNAL_STORAGE_CONFIG_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_CONFIG_RINGTONE, index);
					}
				}
				handled = true;
				break;
			case REQUEST_TYPE_NOTIFICATION:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestStorageAndSet(REQUEST_EXTERNAL_STORAGE_CONFIG_NOTIFICATION, index);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_CONFIG_NOTIFICATION, index);
					}
				}
				handled = true;
				break;
			case 3:
				// "Alarm sound" option
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestStorageAndSet(REQUEST_EXTERNAL_STORAGE_CONFIG_ALARM, index);
					} else {
						requestWriteSettings(REQUEST_EXTERNAL_STORAGE_CONFIG_ALARM, index);
					}
				}
				handled = true;
				break;
			case 4:
				// "Share" option
				if ( shareEnabled ) {
					Intent intent;
					if ( currentPlaylist != null ) {
						AudioItem shareItem = currentPlaylist.getItem(index);
						if ( shareItem != null ) {
							String listeningText = buildListeningText(shareItem);
							// An empty result from buildListeningText (an item with neither title
							// nor URI) falls back to the listening_to text built from the activity
							// label.
							String text = listeningText.length() == 0 ?
								getString(R.string.listening_to, 
									DisplayHelper.getTitle(this, defaultLabelId)) :
								listeningText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, 
								R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Info stores the chosen item in pendingTrackItem and shows the progress dialog. The
			// lookup itself starts in onPrepareDialog for that dialog, which lets it restart after
			// recreation.
			case 6:
				// "Info" option
				if ( currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if ( audioItem != null ) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			// Download-and-play and download-only (group 12) differ only in the last download flag
			// and the AUTOPLAY extra. Live streams and items that are not downloadable are
			// skipped. Without a bound cache service the request is sent as a DOWNLOAD intent
			// carrying the URI instead.
			case 11:
				// Download and play
				if ( currentPlaylist != null ) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if ( audioItem != null ) {
						if ( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								// Ask the service
								Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				// Download only
				if ( currentPlaylist != null ) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if ( audioItem != null ) {
						if ( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								// Ask the service
								Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it the choice is consumed and
			// nothing changes.
			case 13:
				// Cancel download
				if ( currentPlaylist != null && 
					cacheService != null ) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if ( audioItem != null ) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			// Both Play Now and Play Next start the chosen row at once through playTrack.
			case 14:
				// "Play Now" option
				playTrack(index);
				handled = true;
				break;
			case 15:
				// "Play Next" option
				playTrack(index);
				handled = true;
				break;
			// Pause acts only when the chosen row is the current index of the playlist the service
			// holds. Auto start is turned off and resumePosition reset before the pause action is
			// sent.
			case 16:
				// "Pause Now" option
				if ( audioService != null && currentPlaylist != null) {
					boolean inPlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					if ( inPlaylist && currentPlaylist.isCurrentIndex(index) ) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			case 17:
				// "Stop Now" option
				if ( audioService != null && currentPlaylist != null) {
					boolean inPlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					if ( inPlaylist && currentPlaylist.isCurrentIndex(index) ) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			// Reset rewinds the chosen row. For the track the service is playing, the service also
			// seeks to 0 and stops auto start. For any other row only the cache index is reset,
			// which needs the cache service. The list redraws only when one of these happened.
			case 18:
				// "Reset Now" option
				if ( audioService != null && currentPlaylist != null) {
					boolean inPlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					boolean changed = false;
					if ( inPlaylist && currentPlaylist.isCurrentIndex(index) ) {
						
						// Item is the playing track: seek to the beginning
						// and stop auto start
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if ( cacheService != null ) {
							cacheService.setIndex(currentPlaylist.getUri(index), 0);
						}
						changed = true;
					}
					else if ( cacheService != null ) {
						cacheService.setIndex(currentPlaylist.getUri(index), 0);
						changed = true;
					}
					
					if ( changed ) {
						// Notify the current list adapter to get the new
						// state
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged ();
						}
					}
				}
				handled = true;
				break;
			// Delete removes the cached copy through the bound cache service, or through a DELETE
			// intent carrying the URI when the service is not bound.
			case 19:
				// "Delete" option
				if ( currentPlaylist != null ) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if ( audioItem != null ) {
						if ( cacheService != null ) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							// Ask the service
							Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				// An unknown group returns the superclass result directly. The outer else covers
				// an item id of -1.
				return super.onContextItemSelected(item);
			}		
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * When the audio view is created, it checks to see whether it
	 * has an existing playlist. If so, the playlist will be displayed and
	 * reused.
	 * 
	 * If not, a new playlist will be created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Audio94245_activity_title);
		
   		// The transport controls are inflated into the stub. NO_ID leaves the inflated root with
   		// the id from its own layout, and a null inflate result hides the stub.
   		ViewStub viewStub = findViewById(R.id.music_controls);
		if ( viewStub != null ) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			if ( viewStub.inflate() == null )
				viewStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not already cached. updatePlayPauseButtons reads and
		// fills the same fields.
		if ( playButton == null) {
	    	playButton = findViewById(R.id.play);
	    }
	    if ( playButton != null ) {
	    	playButton.setOnClickListener(this);
	    }
	    if ( pauseButton == null) {
	    	pauseButton = findViewById(R.id.pause);
	    }
	    if ( pauseButton != null ) {
	    	pauseButton.setOnClickListener(this);
	    }
		
		ImageButton prevButton = findViewById(R.id.prev);
	    if ( prevButton != null ) {
	    	prevButton.setOnClickListener(this);
	    }
	    ImageButton nextButton = findViewById(R.id.next);
	    if ( nextButton != null ) {
	    	nextButton.setOnClickListener(this);
	    }
	    
	    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
	    if ( shuffleButton != null ) {
	    	shuffleButton.setOnClickListener(this);
	    }
	    
	    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
	    if ( repeatButton != null ) {
	    	repeatButton.setOnClickListener(this);
	    }
	    
		// Lookup the RecyclerView in the layout
		this.recyclerView = findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the label id has not been looked up yet. The share paths use it to build the
		// fallback listening text.
		if ( defaultLabelId == -1 ) {
		    defaultLabelId = DisplayHelper.getDefaultLabelId(this);
		}
		
		// determine whether the track info dialog is, or is about to be, shown
		boolean initialShowTrackInfo = false;
		// Track info and status state are restored from the bundle. A saved pendingTrackItem means
		// a lookup was running, so the dialog counts as about to show even when showingTrackInfo
		// was false.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_IS_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(SAVE_TRACK_INFO);
			if ( pendingTrackItem != null ) {
				initialShowTrackInfo = true;
			}
			else {
				// True if the track info dialog is visible
				initialShowTrackInfo = showingTrackInfo;
			}
			trackTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_NOW_PLAYING_TEXT);
			// A restored status text goes straight to the title view so the status line reappears
			// before the service reconnects.
			if ( statusText != null ) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_IS_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}
		
		pendingPlayback = false;
		
		// When the manager is idle, the playlist is either requested from it or built here. When
		// the manager is busy, the playlist arrives later through PlaylistManagerReceiver, and
		// only the UI flags are restored.
		if ( !Audio94245_PlaylistManager.isLoadingOrExpanding(this) ) {
			
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio94245_track_types, 
					R.array.Audio94245_track_files);
			if( playlistExpandable ) {
				// Load the saved playlist; it is expanded again if it is
				// older than the check interval
				needRefreshAction = true;
				// The maximum age sent to the manager is one day, 24 * 60 * 60 * 1000 = 86,400,000
				// ms. While track info is showing or about to show it is 0 instead.
				long updateCheckInterval;
				if ( showingTrackInfo || initialShowTrackInfo ) {
					updateCheckInterval = 0L; // No throttling
				}
				else {
					updateCheckInterval = 24L * 60L * 60L * 1000L;
				}
				startPlaylistLoad(updateCheckInterval);
			}
			else {
				// build the playlist now from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The id and mode setup match those in expandPlaylist, so a list built here and
				// one expanded by the manager carry the same id.
				expander.playlistId = "Audio94245/playlist_527819_550641_94245";
				expander = expander.fromResources(this, 
    					R.array.Audio94245_track_files,
    					R.array.Audio94245_track_titles,
    					R.array.Audio94245_track_descriptions,
						R.array.Audio94245_track_types);
				// The modes come from preferences, so a rebuilt list keeps the user's shuffle and
				// repeat choices.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				// The list is ready synchronously here, so refreshList can install the adapter at
				// once.
				currentPlaylist = expander.build();
				refreshList();
			}
		}
		else {
			// The manager is already working; just restore the UI
			if ( savedInstanceState == null ) {
				// Only on a fresh start. After recreation, playlistExpandable and
				// needRefreshAction were already restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio94245_track_types, 
						R.array.Audio94245_track_files);
				needRefreshAction = playlistExpandable;
			}
			// At this point the options menu usually does not exist yet, so showRefreshProgress
			// only sets startProgressWhenReady, and onCreateOptionsMenu starts the animation
			// later.
			if ( Audio94245_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
   		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

    	// The display can be null, in which case rotation stays -1.
    	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if ( display != null ) {
    		rotation = display.getRotation();
    	}
		
		// -1 asks applyToolbarColors to take the active color from the toolbar theme.
		// onToolbarSwatchReady later repeats the call with the swatch's foreground color.
		this.applyToolbarColors(-1);
    }
	
	/**
	 * Create a dialog based on the state of this activity
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog is called.
		// onPrepareDialog fills them on every show.
		Dialog dialog;
		
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its text fields and scroll view.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			// Specify the view contained within the dialog
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Dismissing with OK or cancel clears showingTrackInfo, so onPrepareDialog
						// and onSaveInstanceState treat the dialog as closed from then on.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
	        dialog = pd;
	        pd.setMessage(getString(R.string.getting_track_info));
	        pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup and drops the
					// waiting item. removeDialog makes the next Info request build a fresh dialog.
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
		        		pendingTrackItem = null;
		        		removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, the share item is forced into the toolbar with its icon; otherwise it is
		// removed from the menu.
		if ( shareActionEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// refreshItem is captured here for showRefreshProgress and hideRefreshProgress. A progress
		// request made before the menu existed is carried out now through startProgressWhenReady.
		if ( needRefreshAction ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A lookup still running is cancelled and dropped, the blink timer stops, and audioService
		// is cleared so later uses see no service.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// The share text is chosen in order. First comes the service's now-playing text,
			// ignored when empty or equal to no_track, plus the current item's URI when it is
			// shareable. Next comes the playlist's current item through buildListeningText, and
			// last the activity label. Example: now playing "Song X" with a shareable URI gives
			// the listening_to text for "Song X", then a space and the URI.
			String listeningText = "";
			if ( audioService != null && audioService.isTrackLoaded() ) {
				String trackName = audioService.getNowPlayingText();
				if ( trackName != null && 
					trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track)) ) {
					listeningText = getString(R.string.listening_to, trackName);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if ( currentItem != null && currentItem.hasShareableUri() ) {
					if ( listeningText.length() > 0 ) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			}
			else if ( currentPlaylist != null && 
				currentPlaylist.getCurrentIndex() != -1 ) {
				// Get text that indicates what track the user is listening to
				AudioItem playlistItem = currentPlaylist.getCurrentItem();
				listeningText = buildListeningText(playlistItem);
			}

			if ( listeningText.length() == 0 ) {
    			listeningText = getString(R.string.listening_to, 
    					DisplayHelper.getTitle(this, defaultLabelId));
    		}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(i);
			handled = true;
			break;

		case R.id.stop:
			if ( audioService != null ) {
				// Stop whatever playlist the service was playing, even if
				// it was not really playing (paused or stopped)
				startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position and playlist state are saved before the manager starts a new
			// expansion.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;

		// The shuffle items leave handled false, so the returned value comes from the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat choices need a loaded playlist. Without one nothing changes and the
		// superclass decides the result.
		case R.id.repeat_mode_off:
			if ( currentPlaylist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( currentPlaylist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if ( currentPlaylist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// Not enabled; just show a message saying so
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		
		// The list position and playlist state are written each time the activity leaves the
		// foreground, so refreshList can scroll back later.
		savePreferences();
        
        retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if ( id == DIALOG_TRACK_INFO ) {
			// Each optional field follows the same pattern: a non-empty value shows its heading,
			// divider line and text, and an empty value hides all three. The title is the
			// exception and shows a placeholder instead of hiding.
			if ( showingTrackInfo && trackInfoView != null ) {
				// Update variable content
				TextView textView;
				View heading;
				View line;
				
				textView = trackInfoView.findViewById(R.id.title_text);
				if ( textView != null ) {
					if ( trackTitle != null && trackTitle.length() > 0 ) {
						textView.setText(trackTitle);
					}
					else {
						textView.setText(
								getString(R.string.track_has_no_title));
					}
				}
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ( trackArtist != null && trackArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ( trackAlbum != null && trackAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ( trackYear != null && trackYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ( trackDescription != null && trackDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scrollView = trackInfoView.findViewById(
								R.id.scrollview);
				        if ( scrollView != null ) {
				        	scrollView.post(new Runnable() {
				        		@Override
				        		public final void run() {
				        			scrollView.scrollTo(0,
				        				trackInfoScrollY);
				        		}
				        	});
				        }
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO ) {
			// A restored progress dialog with no item left to look up is removed through the
			// handler, after the current prepare pass has finished.
			if ( pendingTrackItem == null ) {
				// Nothing to look up; close the progress dialog
				if ( handler != null ) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			else {
				// A live stream fetches Icecast metadata unless its URI equals lastBadHtml. In
				// that case the info dialog opens at once with empty metadata.
				if ( pendingTrackItem.trackType.isLiveStream() ) {
					if ( isNotLastBadUri(pendingTrackItem.uri) ) {
						final AudioItem callbackItem = pendingTrackItem;
						pendingTrackItem = callbackItem;
						
						TrackInfoTaskCallbacks callback = new TrackInfoTaskCallbacks() {
							@Override
							public final void onDoneGettingTrackInfo(int updateId,
									final MediaInfo info) {
								showTrackInfo(callbackItem, info);
							}
						};
						IcecastMetadataTask task = new IcecastMetadataTask(
								callback);
						trackInfoTask = task;
						task.execute(callbackItem.uri);
					}
					else {
						showTrackInfo(pendingTrackItem, MediaInfo.empty());
					}
				}
				else {
					// Other tracks read their tags: assets through AssetTrackInfoTask on an asset
					// file descriptor, anything else through RemoteTrackInfoTask on the URI.
					final AudioItem callbackItem = pendingTrackItem;
					pendingTrackItem = callbackItem;
					
					// Create a callback used to show dialog box
					TrackInfoTaskCallbacks callback = new TrackInfoTaskCallbacks() {
						@Override
						public final void onDoneGettingTrackInfo(int updateId,
								final MediaInfo info) {
							// These are the same steps as showTrackInfo. The task state is cleared
							// at once, and the dialog swap is posted to the handler.
							trackInfoTask = null;
							pendingTrackItem = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
								    @Override
								    public final void run() {
								    	removeDialog(DIALOG_GETTING_TRACK_INFO);
								    	setTrackInfoText(callbackItem, info);
								    	trackInfoScrollY = 0;
								    	showingTrackInfo = true;
							            showDialog(DIALOG_TRACK_INFO);
								        isNotLastBadUri(callbackItem.uri);
								    }
								});
						    }
				        }
					};
					
					if ( callbackItem.isAsset() ) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								callback);
						trackInfoTask = task;
						try {
							String uri = callbackItem.uri;
							// Asset paths are relative to the playlist's audio folder when it has
							// one. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String parentPlaylistDirString = currentPlaylist.audioFolder;
							if ( parentPlaylistDirString != null && !"".equals(parentPlaylistDirString) ) {
								uri = parentPlaylistDirString + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						}
						catch (IOException e) {
							// Failing to open the asset ends the lookup like a cancel, and a toast
							// reports it through the handler.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
								    @Override
								    public final void run() {
								    	removeDialog(DIALOG_GETTING_TRACK_INFO);
								    	Toast.makeText(Audio94245.this,
							    				R.string.unable_to_get_track_info, 
							    				Toast.LENGTH_LONG).show();
								    }
								});
						    }
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								callback);
						trackInfoTask = task;
						
						task.execute(callbackItem.uri);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode (or the default if there is no
		// current playlist)
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		// The check marks are recomputed every time the menu opens, from the same getters that
		// read the saved preferences.
		if ( shuffleMenu != null ) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if ( subMenu != null ) {
				int checkId;
				if ( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					checkId = R.id.shuffle_mode_off;
				}
				else {
					checkId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(checkId);
				if ( item != null )
					item.setChecked(true);
			}
		}

		// Check the current repeat mode (or the default if there is no
		// current playlist)
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if ( repeatMenu != null ) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if ( subMenu != null ) {
				int checkId;
				switch ( this.getRepeatMode() ) {
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				default:
					checkId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(checkId);
				if ( item != null )
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Get results of permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch ( requestCode ) {
		case REQUEST_EXTERNAL_STORAGE_CONFIG_RINGTONE:
			// An empty result array counts as a denial. The track comes from pendingTrackPosition,
			// which was set before the permission was requested.
			if ( grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound(pendingTrackPosition, REQUEST_TYPE_RINGTONE);
			}
			break;
		case REQUEST_EXTERNAL_STORAGE_CONFIG_NOTIFICATION:
			if ( grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound(pendingTrackPosition, REQUEST_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_EXTERNAL_STORAGE_CONFIG_ALARM:
			if ( grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound(pendingTrackPosition, REQUEST_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
			break;
		}
		
		// The waiting request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}
	
	/**
	 * Called after onStop when a stopped activity is restarted
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Returning from the background brings an expandable playlist back in step with the
		// manager's last status. EXPANDED triggers a new expansion and SAVED a load with a one-day
		// maximum age of 86,400,000 ms. Any other status leaves the list as it is.
		if ( playlistExpandable ) {
			AdManager.reset();

			// Expand again or reload the saved playlist, depending on what
			// the manager did last
			PlaylistStatus status = Audio94245_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				startPlaylistLoad(86400000L);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle ss) {
		super.onSaveInstanceState(ss);
		
		// The pending item is stored only while a lookup runs, and onCreate uses its presence to
		// restart the lookup.
		if ( pendingTrackItem != null ) {
			ss.putParcelable(SAVE_TRACK_INFO, pendingTrackItem);
		}
		
		ss.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);
		ss.putBoolean(SAVE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written, and onCreate reads the default of 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View sv = trackInfoView.findViewById(
					R.id.scrollview);
			if ( sv != null ) {
				trackInfoScrollY = sv.getScrollY();
				ss.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		ss.putString(SAVE_TRACK_INFO_TITLE, trackTitle);
		ss.putString(SAVE_TRACK_INFO_ALBUM, trackAlbum);
		ss.putString(SAVE_TRACK_INFO_ARTIST, trackArtist);
		ss.putString(SAVE_TRACK_INFO_YEAR, trackYear);
		ss.putString(SAVE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		ss.putString(SAVE_TRACK_INFO_DESCRIPTION, trackDescription);
		
		// Action bar/progress wheel info
		ss.putBoolean(SAVE_IS_START_PROGRESS, startProgressWhenReady);
		ss.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
		ss.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		ss.putString(SAVE_NOW_PLAYING_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start the service now
		if ( !serviceBound && !bindRequested ) {
			// bindRequested is set before binding, so a second onStart before the connection
			// arrives does not bind again. The START action and PLAYER_TYPE 0 travel in the
			// binding intent.
			bindRequested = true;
			Intent startIntent = new Intent("com.alnolor.abuchaarwitutnnet.audio.action.START", 
					null, 
					this, AudioService.class);
			startIntent.putExtra("com.alnolor.abuchaarwitutnnet.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playlistConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls all three, so registrations pair one-to-one across start and stop cycles.
		if ( audioServiceReceiver == null ) {
			IntentFilter iFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, iFilter);
			}
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter iFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, iFilter);
			}
		}
		
		if ( playlistManagerReceiver == null ) {
			IntentFilter iFilter = new IntentFilter("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, iFilter);
			}
		}

		// When audioService is still null this leaves the seek bar disabled; onServiceConnected
		// calls it again once the service is there.
		updatePlaybackUi();
	}

	@Override
    protected void onStop() {
		super.onStop();
		
		// Save the playlist unless the manager is already saving or
		// expanding it
		if ( playlistExpandable && !Audio94245_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		
		// The cache pass is cancelled. Its loops check isCancelled on each item, and onPostExecute
		// skips the redraw.
		if ( cacheStateTask != null ) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// A requested binding is released too, whether or not it has connected.
		if ( bindRequested ) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release UI objects
		titleView = null;
		// The cached views are dropped so setStatusText and updatePlaybackUi look them up again. A
		// null titleView also makes the next updatePlaybackUi reload the status text from the
		// service.
		seekBar = null;

		// Stop progress
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, 
			int foregroundColor) {
		// -1 means there is no background swatch. The controls panel keeps its color, but the
		// foreground color is still applied.
		if ( backgroundColor != -1 ) {
			swatchColor = backgroundColor;
			
			LinearLayout mcp = findViewById(R.id.music_controls);
			if ( mcp != null ) {
				mcp.setBackgroundColor(
						swatchColor);
			}
		}
		
		applyToolbarColors(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	// ---------------
	// MY PROTECTED/PUBLIC METHODS
	// ---------------

	/**
	 * Set the layout file for the content view
	 */
	@Override
	protected void setContentView() {
		// Create the view hierarchy
    	setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Neither the success nor the error broadcast is acted on here
			String action = intent.getAction();
			if ( !"com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.alnolor.abuchaarwitutnnet.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// list's playback does not move this screen's controls.
			String action = intent.getAction();
			
			if ( !isPlayingCurrentPlaylist() ) {
			}
			else if ( "com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED".equals(action) ) {
				String stateText = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.STATE");
				// The STATE extra must be an exact PlayerState name, because Enum.valueOf throws
				// for anything else.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				
				switch (state) {
				// On Stopped the time and seek bar go to zero, Play shows, blinking ends, and the
				// status line is emptied unless it already reads no_track.
				case Stopped:
					resetPlaybackDisplay();
					updatePlayPauseButtons(false);
					stopBlink();
					
					// Clear the status text unless it already says "no track"
					if ( statusText != null &&
						!statusText.equals(getString(
							R.string.no_track)) ) {
						
						setStatusText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// Paused keeps the shown position and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				// Preparing shows the new title and the Pause button right away and zeroes the
				// position before the track starts.
				case Preparing:
					if ( audioService != null ) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// The adapter redraws after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged ();
				}
			}
			else if ( "com.alnolor.abuchaarwitutnnet.broadcast.POSITION_CHANGED".equals(action) ) {
				// Position changed, update the play time and seek bar
				if ( seekBar != null ) {
					// SEEK_POSITION is compared against the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration. A missing extra reads as 0.
					int newPosition = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			}
			else if ( "com.alnolor.abuchaarwitutnnet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Show "no track" for empty text, and keep the status cleared
				// while the service is stopped
				String nowPlayingText = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.NOW_PLAYING_TEXT");
				// Worked cases: empty text shows no_track. Non-empty text while the service is
				// stopped becomes empty, unless the status is null or already reads no_track. In
				// every other case the text is shown as sent.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped ) {
					if ( statusText != null && 
						!statusText.equals(getString(R.string.no_track)) ) {
						nowPlayingText = "";
					}
				}
				setStatusText(nowPlayingText);
			}
			else if ( "com.alnolor.abuchaarwitutnnet.broadcast.TRACK_CHANGED".equals(action) ) {
				// Nothing to update
			}
			else if ( "com.alnolor.abuchaarwitutnnet.broadcast.ERROR".equals(action) ) {
				// Error text replaces the status line, and a missing message leaves it unchanged.
				String errorText = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE");
				if ( errorText != null ) {
					setStatusText(errorText);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// sameList is computed before currentPlaylist is replaced. Because && binds tighter
			// than ||, it is false when there is no service, or when the service holds a
			// different, non-null playlist. A service with no playlist counts as the same list.
			if ( "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean sameList = true;
				
				if ( audioService == null || 
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist) ) {
					sameList = false;
				}
				
				// Keep the user's mode settings on the loaded playlist
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				
				Playlist xList = Audio94245_PlaylistManager.getCurrentPlaylist();
				if ( xList != null ) {
					currentPlaylist = xList;
					currentPlaylist.repeatMode = newRepeatMode;
					currentPlaylist.shuffleMode = newShuffleMode;
					// syncPlaylistWithService carries the service's current track and player state
					// onto the new list when both describe the same playlist.
					syncPlaylistWithService(currentPlaylist);
					
					refreshList();
					applyModeIndicators();
					
					// A loaded list is sent back to the manager for saving at once. The EXPANDED
					// branch sends no SAVE request.
					savePlaylist();
					
					// When the service held the old list or none, it is handed the new object
					// directly, with resumePosition reset.
					if ( sameList ) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					
					updatePlaybackUi();
					// A paused player gets its blinking restarted, because updatePlaybackUi only
					// updates the seek bar and buttons.
					if ( audioService != null && 
						isPlayingCurrentPlaylist() && 
						audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
						startBlink();
					}
				}
			}
			else if ( "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// The saved playlist could not be loaded, so expand it again
				expandPlaylist();
			}
			else if ( "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean sameList = true;
				
				if ( audioService == null || 
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist) ) {
					sameList = false;
				}
				
				// Keep the user's mode settings on the expanded playlist
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();

				Playlist xList = Audio94245_PlaylistManager.getCurrentPlaylist();
				if ( xList != null ) {
					currentPlaylist = xList;
					currentPlaylist.repeatMode = newRepeatMode;
					currentPlaylist.shuffleMode = newShuffleMode;
					syncPlaylistWithService(currentPlaylist);
					
					refreshList();
					applyModeIndicators();
					
					if ( sameList ) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}
				// The refresh animation stops on every EXPANDED broadcast, even when the manager
				// has no playlist to hand over.
				hideRefreshProgress();
			}
			else if ( "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Nothing to do once saved
			}
			else if ( "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// STATUS carries a PlaylistStatus name that must match exactly for valueOf. Only
				// ERROR_EXPANDING stops the refresh animation; other errors leave the UI alone.
				String errorText = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS");
				if ( errorText != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch ( status ) {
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
	
	// ---------------
	// MY PRIVATE METHODS
	// ---------------
	
	private String buildListeningText(AudioItem anItem) {
		// Builds the share text for one item. Worked example: title "Song", no album, artist
		// "Band" and year "1999" give "Song (Band, 1999)". A shareable URI is then appended after
		// a space, and the whole is wrapped in the listening_to string.
		String trailer = "";
		
		if ( anItem != null ) {
			trailer = anItem.title;
			if ( trailer != null && trailer.length() > 0 ) {
				String album = anItem.album;
				String artist = anItem.artist;
				String year = anItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parenthesis lists whichever of album, artist and year are present, in that
				// order and comma separated. With none of them, no parenthesis is added.
				if (( hasAlbum || hasArtist || hasYear )) {
					trailer += " (";
					if ( hasAlbum ) {
						trailer += album;
						if ( hasArtist ) {
							trailer += ", " + artist;
						}
						if ( hasYear ) {
							trailer += ", " + year;
						}
					}
					else if ( hasArtist ) {
						trailer += artist;
						if ( hasYear ) {
							trailer += ", " + year;
						}
					}
					else if ( hasYear ) {
						trailer += year;
					}
					
					trailer += ")";
				}

				if ( anItem.hasShareableUri() ) {
					if ( trailer.length() > 0 ) {
						trailer += " ";
					}
					trailer += anItem.uri;
				}
			}
			else {
				// Without a title the URI alone is used, and the shareable check is not applied.
				String uri = anItem.uri;
				if ( uri != null && uri.length() > 0 ) {
					trailer = anItem.uri;
				}
				else {
					trailer = "";
				}
			}
		}
		// With neither title nor URI the text stays empty, so callers fall back to the label.
		return trailer.length() == 0 ? "" : getString(R.string.listening_to, 
			trailer);
	}
	
	private void requestStorageAndSet(int requestCode, int aPosition) {
		// The request is stored first, because both the rationale dialog and the permission result
		// read it back from the fields rather than from these arguments.
		pendingRequestCode = requestCode;
		pendingTrackPosition = aPosition;
		
		if ( ContextCompat.checkSelfPermission(this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED ) {
			// When the system suggests a rationale, a confirm dialog asks first. OK requests the
			// permission with the stored code, and Cancel, Back or touching outside drops the
			// request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Make a request
								ActivityCompat.requestPermissions(Audio94245.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							
								break;
							default:
								// No thanks, continue
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				
				// The result arrives in onRequestPermissionsResult
			}
		}
		
		// If permissions already exist, go ahead
		else {
			// With storage already granted, the stored values are used at once and then cleared.
			// For example, request code 3 becomes REQUEST_TYPE_ALARM, which is 4.
			switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_CONFIG_RINGTONE:
				setTrackAsSound(aPosition, REQUEST_TYPE_RINGTONE);
				break;
			case REQUEST_EXTERNAL_STORAGE_CONFIG_NOTIFICATION:
				setTrackAsSound(aPosition, REQUEST_TYPE_NOTIFICATION);
				break;
			case REQUEST_EXTERNAL_STORAGE_CONFIG_ALARM:
				setTrackAsSound(aPosition, REQUEST_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}
	
	/**
	 * Ask the user to allow changing system settings, then retry in
	 * onActivityResult
	 */
	private void requestWriteSettings(int requestCode, int aPosition) {
		// OK opens the system screen for this package's write-settings access. The answer returns
		// through onActivityResult with REQUEST_WRITE_SETTINGS, which then continues with
		// requestStorageAndSet; any other choice drops the request.
		pendingRequestCode = requestCode;
		pendingTrackPosition = aPosition;
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alnolor.abuchaarwitutnnet"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
			});
	}
    
    private void startPlaylistLoad(long aCheckThresholdMillisecs) {
        // Asks the manager to load the saved playlist file, passing the maximum age in
        // milliseconds. Its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the second one triggers expandPlaylist.
        Intent intent = new Intent(
        	"com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.action.LOAD", 
            null, this, 
            Audio94245_PlaylistManager.class);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS", aCheckThresholdMillisecs);
        startService(intent);
    }
    
    /**
     * Ask the playlist manager to expand the playlist from the resources and
     * save it
     */
    private void expandPlaylist() {
    	Intent intent = new Intent(
    		"com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.action.EXPAND",
    		null, getApplicationContext(),
    		Audio94245_PlaylistManager.class);
    	
    	// The manager is given a playlist with this screen's id and modes, built without the
    	// resource arrays. The arrays go to the manager as resource-id extras for the expansion.
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.playlistId = "Audio94245/playlist_527819_550641_94245";
    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	Audio94245_PlaylistManager.setCurrentPlaylist(expander.build());
    	
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID",
    		R.array.Audio94245_track_files);
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID",
    		R.array.Audio94245_track_titles);
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    		R.array.Audio94245_track_descriptions);
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    		R.array.Audio94245_track_types);
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	// SAVE_AFTER_EXPANDING is sent with the same PLAYLIST_FILENAME used for loading and
    	// saving.
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	
    	// The progress starts now, or once the refresh item exists. A PLAYLIST_EXPANDED or
    	// ERROR_EXPANDING broadcast stops it.
    	showRefreshProgress();
    }
	
	private void setTrackInfoText(AudioItem anItem,
			MediaInfo info) {
        // Metadata is used only when info is neither null nor the MediaInfo.empty() value,
        // compared by reference. The song title is then appended after two line separators; for
        // example "Station" and "Song" give "Station", a blank line, then "Song". The server
        // status and listener figures fill the shoutcast section.
        if ( info != null && info != MediaInfo.empty() ) {
        	String eol = System.getProperty("line.separator");
        	
        	String title = info.getSongTitle();
			if ( title.length() > 0 ) {
				trackTitle = anItem.title + eol + eol + title;
			}
			else {
				trackTitle = anItem.title;
			}
        	
        	trackShoutcast = 
        		(info.serverStatus != 0 ? 
        			getString(R.string.metadata_status_online) :
        			getString(R.string.metadata_status_offline)) +
        		eol + 
        		getString(R.string.metadata_current_listeners, 
        			info.currentListeners, 
        			info.uniqueListeners) + 
        		eol +
        		getString(R.string.metadata_peak_listeners, 
        			info.peakListeners) +
        		eol + 
        		getString(R.string.metadata_max_listeners, 
        			info.maxListeners) + 
        		eol +
        		getString(R.string.metadata_bitrate, 
        			info.bitrate);
        }
        else {
        	trackTitle = anItem.title;
        	trackShoutcast = "";
        }
        
        // Artist, album and year are cleared, so those rows stay hidden in onPrepareDialog. The
        // description comes from the item.
        trackArtist = "";
    	trackAlbum = "";
    	trackYear = "";
        trackDescription = anItem.description;
	}
	
	/**
	 * Ends a lookup. The task and pending item are cleared at once. Then, on the handler's thread,
	 * the progress dialog is removed, the texts are set, the scroll is reset and the info dialog
	 * is shown.
	 */
	void showTrackInfo(final AudioItem anItem, final MediaInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
			    @Override
			    public final void run() {
			    	removeDialog(DIALOG_GETTING_TRACK_INFO);
			    	setTrackInfoText(anItem, info);
			    	trackInfoScrollY = 0;
			    	showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);
			        isNotLastBadUri(anItem.uri);
			    }
			});
	    }
	}
	
	/**
	 * Give the service the new playlist, keeping the playing track and the
	 * player state if the service is already playing an equivalent list
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		// Nothing happens without a service or a playlist, and the service's playlist is replaced
		// only at the end.
		if ( audioService != null && playlist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.logState();
				// When the service's list differs from currentPlaylist, a list that is not the
				// same playlist as the new one ends the method here, and the service keeps its
				// own. For the same playlist the track index carries over. It is the service's
				// index if that still points at the playing item, else the playing item's position
				// in the new list, found by item and then by URI.
				if ( !servicePlaylist.isSameAs(currentPlaylist) ) {
					if ( !servicePlaylist.isSamePlaylist(playlist) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || 
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem playingItem = audioService.getCurrentItem();
						if ( playingItem != null ) {
							index = playlist.indexOfItem(playingItem);
							if ( index == -1 ) {
								index = playlist.indexOfUri(playingItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new list's own current
					// index.
					if ( playlist.isValidIndex(index) ) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, including when
				// the lists were already the same.
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * SHUFFLE only recolors with activeColor and keeps the current drawable. The other modes reset
	 * the shuffle icon and color it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if ( indicator != null ) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default: // shuffle off
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Duplicate the playlist shuffle mode into the current playlist and the
	 * playing playlist in the service. Then, save it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		// Switching to SHUFFLE reorders currentPlaylist right away. The service's list is
		// reordered only when hasSameOrder reports that it differs from currentPlaylist, and
		// always when there is no currentPlaylist.
		if ( currentPlaylist != null ) {
			currentPlaylist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playingPlaylist = null;
		if ( audioService != null ) {
			playingPlaylist = audioService.getPlaylist();
		}
		if ( playingPlaylist != null ) {
			playingPlaylist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean inSync = currentPlaylist != null ? 
					playingPlaylist.hasSameOrder(currentPlaylist) :
					false;
				if ( !inSync ) {
					playingPlaylist.shuffle();
				}
			}
		}
	
		updateShuffleIndicator(newMode);
		
		// Save preference
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, 
				MODE_PRIVATE);
		if ( prefs != null ) {
			// save shuffle mode as string
			SharedPreferences.Editor prefEditor = prefs.edit();
			if ( prefEditor != null ) {
				prefEditor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes the preference before returning, and getShuffleMode reads it back
				// on every call.
				prefEditor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK is the only mode with the repeat-one icon. OFF uses inactiveColor, and ONE_TRACK
	 * and ALL_TRACKS use activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if ( indicator != null ) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
            }
		}
	}
	
	/**
	 * Duplicate the playlist repeat mode into the current playlist and the
	 * playing playlist in the service. Then, save it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		// Set in audio service
		if ( audioService != null ) {
			// The service is told through setRepeatMode and the local playlist through its field.
			// Both are set before the preference is saved.
			audioService.setRepeatMode(newMode);
		}
		// Set in current playlist
		if ( currentPlaylist != null ) {
			currentPlaylist.repeatMode = newMode;
		}
		
		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if ( prefEditor != null ) {
				prefEditor.putString("REPEAT_MODE", newMode.name());
				prefEditor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel, so callers switch on which. Dismissing with
	 * Back or by touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener clickCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(clickCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// A pause request is honored only when the service holds this screen's list. Afterwards
		// exactly one of Play and Pause is visible, provided both views exist.
		boolean isPlaying = showPause && isPlayingCurrentPlaylist();
    		
		if ( this.playButton == null ) {
			this.playButton = findViewById(R.id.play);
		}
    	if ( this.playButton != null ) {
    		if ( isPlaying ) {
    			this.playButton.setVisibility(View.GONE);
    		}
    		else {
    			this.playButton.setVisibility(View.VISIBLE);
    		}
    	}
		if ( this.pauseButton == null ) {
			this.pauseButton = findViewById(R.id.pause);
		}
    	if ( this.pauseButton != null ) {
    		if ( isPlaying ) {
    			this.pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			this.pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * Returns true if the last track that was flagged as having no ICY
	 * metadata, is different than the track at the specified URI
	 */
	private boolean isNotLastBadUri(String uri) {
		// A null URI returns false, which for a live stream means no metadata lookup.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			// The toast is created once with empty text; later calls only change its text and show
			// it again.
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Color the playback controls; -1 takes the color from the toolbar theme
	 */
	private void applyToolbarColors(int newColor) {
		// Example: newColor -1 with a toolbar theme makes the theme's text color activeColor and
		// its secondary text color inactiveColor. Without a theme, both end up as the previous
		// activeColor.
		if ( newColor == -1 ) {
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( styleId != 0 ) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleId));
			}
		} else {
			activeColor = newColor;
		}
		inactiveColor = activeColor;

		int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if ( styleId != 0 ) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, styleId), activeColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The inactive color is used unless the mode is actually enabled
		imageView = findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Resolves the cache path for the URI and checks whether that file exists. It returns false
	 * without a cache service or for a null or empty URI, and CacheStateTask calls it from its
	 * background thread.
	 */
	private boolean isCachedOnDisk(String uri) {
		File file = null;
		if ( cacheService != null ) {
			String filepath;
			if ( uri != null && uri.length() > 0) {
				filepath = cacheService.getFilePath(uri);
				file = new File(filepath);
			}
		}
		return file != null && file.exists();
	}
	
	/**
	 * True if the app may change system settings
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Write-settings access is a separate user grant from Android M (API 23) on, and older
		// versions always allow it.
		if ( Build.VERSION.SDK_INT 
			>= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Decides whether the ringtone option is offered and whether a ringtone can be set. A device
	 * without a telephony service counts as cellular here.
	 */
	private boolean isCellular() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// If there is no TelephonyManager, go ahead and allow cellular
		// settings.
		return manager == null || 
			manager.getPhoneType() != 
				TelephonyManager.PHONE_TYPE_NONE  ;
	}
	
	/**
	 * The first call installs the adapter with this activity as click and context-menu listener.
	 * Later calls hand the existing adapter the new playlist.
	 */
	private void refreshList() {
		if ( recyclerView != null ) {
			if ( this.recyclerView.getAdapter() == null ) {
				// Specify an adapter
				recyclerView.setAdapter(new AudioListAdapter(this, 
					this, // onClick listener
					this, // onContextMenu listener
					this.currentPlaylist, 
					R.layout.audio_list_row_audio94245));
			}
			else {
				AudioListAdapter adapter = 
					(AudioListAdapter)recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			
			// Scroll to the position of the last displayed list item
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				// listIndex is the first fully visible row saved by savePreferences, or 0 when
				// nothing has been saved yet.
				int listIndex = prefs.getInt("listIndex", 0);
				if ( layoutManager != null ) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if ( pendingPlayback && currentPlaylist != null && 
					audioService != null ) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(
						audioService.getPlaylist());
				// Pending playback starts track 0 when the service is stopped, or when it is
				// paused on a different list. A paused same list stays paused, and the flag is
				// cleared either way.
				if ( audioService.isStopped() || 
						( audioService.isPaused() && !samePlaylist ) ) {
					// start playing whatever is new, or the new list is
					// different than the paused one
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}
	
	/**
	 * The saved preference decides, and with nothing saved the default OFF name is read. The
	 * stored string must be an exact RepeatMode name, as setRepeatMode writes it with name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			String prefString = prefs.getString("REPEAT_MODE", 
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(prefString);
		}
		if ( repeatMode == null ) {
			if ( currentPlaylist != null ) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE, which setShuffleMode writes with name(), and defaults to SEQUENTIAL
	 * when nothing is saved. The stored string must be an exact ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		if ( shuffleMode == null ) {
			if ( currentPlaylist != null ) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the list position in the activity's own preferences, not in PREF_FILENAME. A -1 from
	 * the layout manager, meaning no fully visible row, is stored as 0. The player state and
	 * current index are added when a playlist exists.
	 */
	private void savePreferences() {
		if ( layoutManager != null ) {
			// Save position in the list
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( visibleIndex == -1 ) {
				visibleIndex = 0;
			}

			// Save preference
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if ( prefEditor != null ) {
					// Display status
					prefEditor.putInt("listIndex", visibleIndex);
					
					// Save playlist state
					if ( currentPlaylist != null ) {
						prefEditor.putString("playerState", 
							currentPlaylist.playerState.name());
						prefEditor.putInt("currentTrack", 
							currentPlaylist.getCurrentIndex());
					}
					
					prefEditor.commit();	// Save preferences
				}
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist as this screen, whatever its player state.
	 * Most UI updates and every broadcast handled by AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return this.audioService != null &&
    		this.currentPlaylist != null &&
    		this.currentPlaylist.isSamePlaylist(
    			this.audioService.getPlaylist());
	}
	
	/**
	 * Show the progress animation on the refresh action, or remember to do
	 * so once the action exists
	 */
	private void showRefreshProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView(refreshItem, 
					R.layout.actionbar_indeterminate_progress);
			// The flag is cleared once the animation is shown, so onCreateOptionsMenu does not
			// start it again.
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Stop blinking and leave the current time visible
	 */
	private void stopBlink() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Remove the progress animation from the refresh action
	 */
	private void hideRefreshProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// The flag is cleared even without a refresh item, which cancels any deferred start.
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the controls in line with the service. The seek bar is enabled only while the service
	 * holds this list. Its maximum is the track duration, a position of -1 shows 0:00, and while
	 * playing progressUpdater is scheduled one second later. A new seek listener passes the user's
	 * drags to the service.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null) {
			if ( this.audioService != null &&
				isPlayingCurrentPlaylist() ) {

				seekBar.setEnabled(true);

				if ( this.audioService.isTrackLoaded() ) {
					seekBar.setMax(audioService.getDuration());

					if ( titleView == null ) {
						setStatusText(audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if ( this.audioService.isPlaying() ) {
						// postDelayed on the seek bar runs on the UI thread, and progressUpdater
						// reschedules itself every 1000 ms while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
						// Only the user's drags seek. setProgress calls from broadcasts and the
						// updater pass pFromUser as false and do not feed back into the service.
						if ( pFromUser && audioService != null ) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(pProgress);
							}
							setCurrentTime(TimeFormatter.format(pProgress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar pSeekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar pSeekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// No audio is playing
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reset seek bar and time to zero
	 */
	private void resetPlaybackDisplay() {
		// The seek bar is looked up again when onStop has released it.
		if ( seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if ( seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void savePlaylist() {
		// Ask the manager to save the current playlist
    	Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.action.SAVE",
    		null, this, Audio94245_PlaylistManager.class);
    	intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", 
    		PLAYLIST_FILENAME);
    	
    	// The playlist is handed to the manager through its static setter before the SAVE request,
    	// which carries only the file name.
    	Audio94245_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    	
		startService(intent);
	}
	
	/**
	 * Update the seek bar and current time every second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
		public final void run() {
	    	// Rescheduling stops as soon as the service is not playing, or once onStop has
	    	// released the seek bar.
	    	if ( audioService != null && seekBar != null ) {
	    		int position = audioService.getCurrentPosition();
				if ( position != -1 ) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
		    	
		    	if ( audioService.isPlaying() ) {
		    		seekBar.postDelayed(progressUpdater, 1000);
		    	}
	    	}
	    }
	};
	
	private void startBlink() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Get mode settings from the service or current playlist and apply them
	 * to the indicators.
	 */
	private void applyModeIndicators() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}
	
	// -------------------------
	// LISTENER IMPLEMENTATION METHODS
	// -------------------------
	
	/**
	 * Receives playlist clicks from the list
	 */
	@Override
	public final void onPlaylistItemClick(int position) {
		// A negative position means no row and is ignored; any other position is played at once.
		if ( position >= 0 ) {
			playTrack(position);
		}
	}
	
	/**
	 * Receives context menu creation events from the playlist list items
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position) {
		// Every entry gets the row position as its id and its action as its group, which
		// onContextItemSelected reads back. Info appears only when the row has an item, and the
		// ringtone entry also needs isCellular.
		if ( currentPlaylist != null && 
			currentPlaylist.isValidIndex(position) ) {
			AudioItem anItem = currentPlaylist.getItem(position);
			if ( anItem != null ) {
				menu.setHeaderTitle(anItem.title);
				menu.add(
					6, position, 0, 
					R.string.audio_context_menu_track_info);
			}
			else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if ( ringtoneEnabled && isCellular() ) {
				menu.add(
					REQUEST_TYPE_RINGTONE, position, 0, 
					R.string.audio_context_menu_ringtone);
    		}
			if ( notificationEnabled ) {
				menu.add(
					REQUEST_TYPE_NOTIFICATION, position, 0, 
					R.string.audio_context_menu_notification_sound);
    		}
			if ( alarmEnabled ) {
				menu.add(
					3, position, 0,
					R.string.audio_context_menu_alarm_sound);
    		}
			if ( shareEnabled ) {
				menu.add(
					4, position, 0, 
					R.string.audio_context_menu_share);
			}
		}
	}
	
	// -------------------------
	// PRIVATE METHODS
	// -------------------------

	private void setTotalTime(String durationString) {
    	// The label is looked up lazily and kept for later calls.
    	if ( this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
    	if ( this.totalTimeView != null) {
    		this.totalTimeView.setText(durationString);
    	}
	}

	/**
	 * Moves the playlist to the index, then plays only when the adapter has an item there and the
	 * service exists. titleView is cleared so the next updatePlaybackUi reloads the status text.
	 * Without a binding, the play intent also serves as the binding intent.
	 */
	private void playTrack(int index) {
		if ( currentPlaylist != null ) {
			currentPlaylist.setCurrentIndex(index);
		}
		
		AudioListAdapter adapter	= 
			(AudioListAdapter)recyclerView.getAdapter();
		// Go to the expected position
		AudioItem item = (adapter != null) ? 
				(AudioItem)adapter.getItem(index) : null;
		
		// Tell the service to play the selected track at once
		if ( item != null && audioService != null ) {
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", index);
			
			startService(intent);
			titleView = null;
			
			// Bind to the service if not bound yet
			if ( !serviceBound ) {
				bindRequested = true;
				bindService(intent, 
						playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	private void setCurrentTime(String durationString) {
    	// The label is looked up lazily, and blinkTimer and stopBlink use the same field.
    	if ( this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
    	if ( this.currentTimeView != null) {
    		this.currentTimeView.setText(durationString);
    	}
	}
	
	/**
	 * Get the name of the setting from a request type constant
	 */
	private String getSoundTypeName(int requestType) {
		String ringtoneName;

		// Only the three REQUEST_TYPE constants are accepted. Any other value, such as the alarm
		// menu group 3, throws IllegalArgumentException.
		switch (requestType) {
		case REQUEST_TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case REQUEST_TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case REQUEST_TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ requestType);
		}

		return ringtoneName;
	}

	/**
	 * Perform checks on the current playlist, current track, and media state,
	 * then request that the current track be set to the specified type of sound
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for ringtones a cellular device. The first failure shows its own toast. On
		// success, SetRingtoneService receives the item, the playlist's audio folder and the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem selectedItem;
				if ( currentPlaylist.isValidIndex(position) ) {
					selectedItem = currentPlaylist.getItem(position);
				}
				else {
					selectedItem = null;
				}
				
				if (selectedItem != null) {
					// Live streams cannot be used as sounds
					if (!selectedItem.trackType.isLiveStream()) {
						if (isCellular() || ringtoneType != REQUEST_TYPE_RINGTONE) {
							Intent intent = new Intent(Audio94245.this, 
									SetRingtoneService.class);
							intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_ITEM", 
									selectedItem);
							intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.audioFolder);
							intent.putExtra("com.alnolor.abuchaarwitutnnet.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);
							
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String extensionText = getSoundTypeName(ringtoneType);
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, 
								extensionText), 
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String extensionText = getSoundTypeName(ringtoneType);
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, 
					extensionText),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the status line of this activity
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		
    	// The title view is looked up lazily. A null field, as after onStop or playTrack, makes
    	// the next call find it again.
    	if (this.titleView == null) {
    		this.titleView = findViewById(R.id.track_title);
		}
    	if (this.titleView != null) {
    		this.titleView.setText(statusText);
		}
	}
	
	// -------------
	// NESTED CLASSES
	// -------------
	
	/**
	 * Connect the audio service to the activity 
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		/**
		 * Set a reference to the service and update the views used to control 
		 * its playback state
		 */
		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// The binder holds a reference to the service. Once it is read, serviceBound is set
			// and the controls are synced, and blinking restarts if the player is paused.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// Make sure the service state is consistent with the GUI.
			updatePlaybackUi();
			if ( audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
				startBlink();
			}

			if ( currentPlaylist != null && audioService != null ) {
				Playlist rPlaylist = audioService.getPlaylist();
				// An idle service, with no playlist or an empty one, takes this screen's list
				// without auto start. A service already holding the same playlist keeps its copy,
				// and this screen switches to showing it. A different list is left untouched.
				if ( rPlaylist == null || rPlaylist.size() == 0 ) {
					// Idle service
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				else {
					if ( currentPlaylist.isSamePlaylist(rPlaylist) ) {
						// Show the service's copy of this playlist
						currentPlaylist = rPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = 
							(AudioListAdapter)recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(rPlaylist);
						}
					}
				}
				if ( pendingPlayback ) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			
			applyModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connect the audio cache service to the activity 
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {
			// Sets cacheService and switches the service to this screen's cache file.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			
			cacheBound = true;
			
			cacheService.switchCache("Audio94245_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnecting clears the bound flag and the monitor but leaves cacheService set.
			cacheMonitor = null;
		}
	};
	
	/**
	 * Brings the cache state of the playlist items in line with the
	 * playback state and the cache policy
	 */
	final class CacheStateTask 
		extends AsyncTask<Object,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Object... aParam) {
			// Runs off the UI thread and walks every playlist item, stopping early when cancelled.
			// With a service, a finished flag is cleared unless cached files are kept and the file
			// exists. Queued items resume downloading when the policy allows. PLAYING or STREAMING
			// marks move to STOPPED except on the service's current item, which becomes STREAMING,
			// PLAYING or PAUSED. Without a service, only the finished flags are checked.
			boolean changed = false;
			if ( currentPlaylist != null && cacheService != null ) {
				boolean cacheStreamed = CachePolicy.verifyCachedFiles();
				boolean cacheQueued = CachePolicy.resumeQueuedDownloads();
				
				if ( audioService != null ) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), and the
					// samePlaylist checks below keep any row from being marked as playing.
					AudioItem currentItem = samePlaylist ? 
							audioService.getCurrentItem() : 
							AudioItem.empty();
					
					int count = currentPlaylist.size();
		        	
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);

						if ( item != null ) {
							String uri = item.uri;
							boolean currentItemMatches = item.isSameTrack(currentItem);
							if ( cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);

								// Clear the downloaded flag unless the file
								// is kept and exists
								if ( cacheItem.finished && 
										!(cacheStreamed && isCachedOnDisk(uri)) ) {
									// Example: a finished item whose file is missing on disk gets
									// its flag reset, and the pass reports a change.
									cacheService.setFinished(uri, false);
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								if ( cacheQueued && status == CacheItem.CacheStatus.QUEUED ) {
									if ( item.isDownloadable() && 
											!item.trackType.isLiveStream() ) {
										cacheService.download(item.uri, false, false);
									}
								}
								else if ( ( status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING ) &&
										( !samePlaylist || !currentItemMatches ) ) {
									// Only the playing track keeps a playing state
									cacheService.setStatus(uri, 
											CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// Set state of current item
							if ( samePlaylist && currentItemMatches ) {
								if (audioService.isPlaying()) {
									// Set state to PLAYING or STREAMING
									if ( audioService.isStreaming() ) {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, 
											CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				// Not connected to the audio service; only check the
				// downloaded flags
				else {
					int count = currentPlaylist.size();
		        	
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);

						if ( item != null ) {
							String uri = item.uri;
    						
							if ( cacheService.hasItem(uri) && 
									cacheService.getItem(uri).finished &&
									!(cacheStreamed && isCachedOnDisk(uri)) ) {
								cacheService.setFinished(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// onPostExecute receives it on the UI thread.
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Update the adapter in the main UI thread after doInBackground 
		 * returns
		 * 
		 * @param changes - true if the list needs to be updated
		 */
		@Override
		protected void onPostExecute(Boolean changes) {
			// Redraws only when the pass changed something and was not cancelled.
			if ( !isCancelled() && changes && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if ( adapter != null ) {
					adapter.notifyDataSetChanged ();
				}
			}
		}
	}
}
