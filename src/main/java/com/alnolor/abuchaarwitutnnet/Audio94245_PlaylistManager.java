/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reporting each
 * outcome by broadcast. It also records progress as a status name in private SharedPreferences,
 * which other components can poll through the static helpers. onHandleIntent dispatches on the
 * action: LOAD reads the file header, checks its age and then reads the playlist; EXPAND rebuilds
 * the current playlist from four string-array resources; SAVE writes the current playlist to a
 * file. CANCEL is handled in onStartCommand, which Android calls on the main thread, so it can
 * flag the loader and expander while a queued job is still running. The static current playlist is
 * set by a successful load or expand, and is read by EXPAND and SAVE.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94245_PlaylistManager extends IntentService {
	
	/**
	 * Holds only the status key; setStatus writes it and readStatus reads it, so the static
	 * helpers can see the status without a service instance.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String INTENT_EXTRA_PREFIX = "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String INTENT_ACTION_PREFIX = "com.alnolor.abuchaarwitutnnet.Audio94245.PlaylistManager.action.";
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
	
	/**
	 * Static, so a playlist set by one intent is still there for later EXPAND and SAVE intents and
	 * for getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; only CANCEL sets it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status written by setStatus, used to fill the status extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio94245_PlaylistManager() {
		super("Audio94245_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the header read is cancelled or fails, the file is missing, or the file is
	 * too old; the status set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled header read returns null and leaves the status at LOADING; a failed
				// one returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age example: start 1,000,000 and header timestamp 900,000 give 100,000 ms,
					// under the one-day default, so the playlist is read. A negative age is
					// treated as stale, and a max age of 0 or less turns the check off.
					long loadingTime = (startTime - loader.timestamp);
					if ((maxAgeMillisecs > 0) && ((loadingTime < 0) || (loadingTime > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusStr = PlaylistStatus.UNKNOWN.name();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(PREF_PLAYLIST_MANAGER_STATUS))) {
			statusStr = pref.getString(PREF_PLAYLIST_MANAGER_STATUS, statusStr);
		}
		return PlaylistStatus.valueOf(statusStr);
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Commits synchronously, so the stored status is already written when the following broadcast
	 * goes out.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MANAGER_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation
	 * occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads only the stored status, so it answers without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			break;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			break;
		}
		return false;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// A result is reported only if none of the service flag, the loader or the
					// expander shows cancellation; otherwise the load ends as CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = pl;
								msg.putExtra(INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(msg);
							}
						} else {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status can be STALE, NOT_FOUND or ERROR_LOADING.
							msg.putExtra(INTENT_EXTRA_STATUS, status.name());
							msg.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				// Captured before expansion replaces pl, so error broadcasts name the playlist
				// that was being expanded.
				final String playlistId = ((pl != null) ? pl.id : null);
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Needs the extra to be true and the filename not empty; a null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename)) &&
						intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						pl = null;
					} else if (pl == null) {
						pl = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, copies
							// its other metadata, and builds a new playlist from the four parallel
							// resource arrays.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] track_types = resources.getStringArray(trackTypesResId);
								expander.creator = pl.creator;
								expander.description = pl.description;
								expander.link = pl.link;
								expander.imageUrl = pl.imageUrl;
								pl = expander.expand(files, titles, descriptions, track_types).build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else  if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							msg.putExtra(INTENT_EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(msg);
						}
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Status is set to SAVING before the filename is checked; savePlaylist sets it
				// again on its valid path.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				// Handled here because IntentService runs intents one at a time, so handling
				// CANCEL in onHandleIntent would wait for the current job. The intent is still
				// passed to super, where onHandleIntent ignores it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
