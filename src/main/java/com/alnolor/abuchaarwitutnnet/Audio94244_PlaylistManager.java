/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. The resulting playlist lives in a static
 * field that getPlaylist and setPlaylist share with the rest of the app. Each status change is
 * written to private SharedPreferences, so getStatus and its helpers work from any component.
 * CANCEL intents are acted on in onStartCommand on the main thread, where they flag the running
 * loader or expander; onHandleIntent does nothing with them. An EXPAND can end with a save of the
 * new playlist.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94244_PlaylistManager extends IntentService {
	/**
	 * Returns whatever playlist a successful LOAD or EXPAND, or setPlaylist, stored last; it is
	 * kept only in memory.
	 */
	static Playlist getPlaylist() {
		return Audio94244_PlaylistManager.playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it answers even when no service
	 * instance exists. It gives UNKNOWN when nothing was stored yet, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = w.getSharedPreferences("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager", MODE_PRIVATE);
		if (pm != null && pm.contains("STATUS"))
			status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper w) {
		return Audio94244_PlaylistManager.getStatus(w) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both this check and isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = Audio94244_PlaylistManager.getStatus(w);
		return
			status == PlaylistStatus.LOADING  ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = Audio94244_PlaylistManager.getStatus(w);
		return
			status == PlaylistStatus.SAVING  ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the playlist that a later SAVE writes and a later EXPAND starts from.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio94244_PlaylistManager.playlist = playlist;
	}

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist playlist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so every later LOAD or EXPAND handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value stored by setStatus and supplies the STATUS extra of the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so CANCEL and onDestroy can reach the job running on the worker thread;
	 * savePlaylist reuses loader for writing.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio94244_PlaylistManager() {
		super(Audio94244_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Sends the current status name, so callers set the failure status first; the filename and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING (also when the loader failed), or null with the status
	 * unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		try {
			// The time is taken before the header read. Example: with maxAgeMillis 86,400,000 and
			// a header timestamp 90,000,000 ms old, the result is STALE and no playlist. A
			// timestamp in the future also counts as stale, and a maxAgeMillis of zero or less
			// skips the check.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			// When the loader was cancelled no status is set here; onHandleIntent detects the
			// cancellation afterwards.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException x) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL reaches a job already
		// running instead of waiting in the queue behind it. The CANCEL intent is still passed to
		// super and queued afterwards.
		if (
			intent != null &&
			"com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.CANCEL".equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so an ongoing write is not cancelled on
		// destroy.
		if (status != PlaylistStatus.SAVING)
			if (
				loader != null &&
				(
					loader.isLoading() ||
					loader.isSaving()
				)
			)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (
			expander != null &&
			(
				expander.isRunning() ||
				expander.isPending()
			)
		)
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME");
				// A missing max-age extra means 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is dropped. The expander may be left from an earlier EXPAND of this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent brdcst = new Intent();
							brdcst.setAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_LOADED");
							brdcst.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success and before the
							// broadcast, so receivers calling getPlaylist see the new one.
							Audio94244_PlaylistManager.playlist = newPlaylist;
							brdcst.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(brdcst);
						}
					}
					else {
						// The STATUS extra tells receivers whether the file was STALE, NOT_FOUND
						// or failed to load.
						Intent brdcst = new Intent();
						brdcst.setAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						brdcst.addCategory(Intent.CATEGORY_DEFAULT);
						brdcst.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS", status.name());
						brdcst.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(brdcst);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setPlaylist call during the expansion does not change the
				// source midway.
				Playlist source = playlist;
				if (source != null) {
					Playlist newPlaylist = null;
					String playlistId = source.id;
					// Each id defaults to 0 and must name a string array, because getStringArray
					// throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test; savePlaylist then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else
					if (
						source == null
					);
					else
					{
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before the long expand call so a CANCEL arriving
							// meanwhile can stop it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] allFiles = r.getStringArray(filesResId);
								String[] allTitles = r.getStringArray(titlesResId);
								String[] allDescriptions = r.getStringArray(descriptionsResId);
								String[] allTrackTypes = r.getStringArray(trackTypesResId);
								// The new playlist takes its folder and prefix settings from the
								// source playlist.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.parentFolder = source.parentFolder;
								playlistExpander.allowSubFolders = source.allowSubFolders;
								playlistExpander.titlePrefix = source.titlePrefix;
								playlistExpander.tagPrefix = source.tagPrefix;
								newPlaylist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, as in LOAD.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent brdcst = new Intent();
							brdcst.setAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							brdcst.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in LOAD.
							Audio94244_PlaylistManager.playlist = newPlaylist;
							brdcst.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(brdcst);
						}
						// Runs after the EXPANDED broadcast and moves the status on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand, so no playlist id can be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist; savePlaylist sets SAVING again and reports the
				// result.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio94244_PlaylistManager.playlist,
					intent.getStringExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME")
				);
			}
			else if ("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy checks this save and not an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Without this return, a successful save would fall through to the error path.
				return;
			}
			catch (IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value once this returns. Every
	 * caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pm = getSharedPreferences("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager", MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor e = pm.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
}
