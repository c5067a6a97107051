/*
 * Background intent service that loads, expands and saves a playlist, one intent at a time on its
 * worker thread, and reports each outcome by broadcast. setStatus records progress both in a
 * volatile field and in private shared preferences, so other components can read it through
 * getStatus and the is... helpers without binding to the service. The loaded or expanded playlist
 * is kept in a static field shared with callers. A CANCEL intent is intercepted in onStartCommand
 * before it is queued, so it can flag a running load or expansion and stop the service while the
 * worker is still busy.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94243_PlaylistManager extends IntentService {
	/**
	 * Shared across the process; replaced only when a load or expansion succeeds, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Never cleared in this class, so any later load or expand intent handled by the same instance
	 * reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio94243_PlaylistManager() {
		super("Audio94243_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
			try {
				long now = System.currentTimeMillis();

				// The header is read first so an outdated file is rejected without parsing the
				// full playlist.
				loadTask.readHeader(this, fileName);
				// A cancelled loader leaves the status unchanged and a failed one records
				// ERROR_LOADING; both return null.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Age runs from the header timestamp to the time taken just before reading. A
					// max age of zero or less disables the check, and a future timestamp counts as
					// stale. Example: a max age of 86400000 and a file two hours old (7200000)
					// gives FRESH.
					long age = now - loadTask.timestamp;
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						playlist = loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus from any instance; valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input is rejected with ERROR_SAVING and an error broadcast naming the
		// file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loadTask field, so CANCEL in onStartCommand and onDestroy reach
			// the saver through it.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null)
				try {
					loadTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// send broadcast
					Intent i = new Intent();
					i.setAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences p = getSharedPreferences("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which stage failed; null ids are simply
	 * left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME");
				// The max age defaults to 86400000 ms, one day, when the intent omits it.
				long maxAge = intent.getLongExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before success, so a playlist read before CANCEL
					// arrived is still discarded.
					if (cancelRequested || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						}
					} else {
						// A null result without cancellation: the broadcast carries the status
						// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(i);
					}
				}
			} else if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load; if there is none, the
				// final else reports ERROR_EXPANDING without an id.
				playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					// Four parallel string-array resources supply the tracks, and their ids come
					// from the intent.
					int filesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a file name that is not
					// empty.
					boolean savePlaylist = !"".equals(saveFileName) && intent.getBooleanExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the current playlist's id and title plus
							// the fields copied below, and build returns the new expanded
							// playlist.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeIds = r.getStringArray(trackTypesResId);
								// copy the remaining playlist details onto the expander
								expandTask.description = playlist.description;
								expandTask.link = playlist.link;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.lastModified = playlist.lastModified;
								playlist = expandTask.expand(files, titles, descriptions, trackTypeIds).build();
							} else playlist = null;
						} else playlist = null;
					}
					// An expansion cancelled mid-run takes precedence over any result, as in the
					// load path.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) savePlaylist(playlist, saveFileName);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Skipped when cancellation was already recorded, so the same failure is
						// not broadcast twice.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static field holds; a null playlist turns into
				// ERROR_SAVING inside savePlaylist.
				playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because queued intents wait behind the running one. The CANCEL intent
			// still goes to the superclass and later reaches onHandleIntent, where no branch
			// matches it.
			if ("com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// stopSelf ends the service, and onDestroy then repeats the cancellation for any
				// task still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
