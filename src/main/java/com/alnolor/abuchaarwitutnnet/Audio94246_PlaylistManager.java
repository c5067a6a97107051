/*
 * Runs playlist jobs on a background worker: it loads a playlist file if the file is fresh enough,
 * expands the current playlist into a new one from string-array resources, and saves a playlist to
 * a file. Callers start the service with an action string and extras, and hear back through
 * broadcasts that carry a file name, a playlist id and a status name. A static current playlist
 * passes results between jobs: a successful load or expansion stores its result there, and expand
 * and save read from it. Each status change is also written to shared preferences, so other
 * components can poll it through the static is-methods. A cancel intent takes effect as soon as it
 * arrives by setting volatile fields that the running job checks.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94246_PlaylistManager extends IntentService
{
  public static final String broadcastPlaylistLoaded = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String broadcastPlaylistNotLoaded = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String broadcastPlaylistSaved = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String broadcastPlaylistExpanded = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String broadcastPlaylistError = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.ERROR";
  public static final String extraFileName = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILENAME";
  public static final String extraMaxAge = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String extraPlaylist = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.PLAYLIST_ID";
  public static final String extraSaveAfterExpanding = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String extraStatus = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.STATUS";
  public static final String extraFilesResId = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.FILES_RES_ID";
  public static final String extraTitlesResId = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TITLES_RES_ID";
  public static final String extraDescriptionsResId = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String extraTrackTypesResId = 
    "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String actionLoad = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.action.LOAD";
  public static final String actionSave = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.action.SAVE";
  public static final String actionExpand = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.action.EXPAND";
  public static final String actionCancel = 
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.action.CANCEL";
  
  /**
   * 24 * 3600 * 1000 = 86,400,000 ms, which is one day; the product fits in an int before it is
   * widened to long. It is used when a load intent has no max-age extra.
   */
  public static final long defaultMaxAgeMillis = 24 * 3600 * 1000;
  public static final String preferenceKey =
    "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager";
  /**
   * Key inside the preferences file named by preferenceKey; its value is always a PlaylistStatus
   * name written by setStatus.
   */
  public static final String preferenceStatusKey = "STATUS";
  
  
  /**
   * Static, so it outlives any one service instance and is shared with the rest of the package;
   * only a successful load or expansion, or setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist = null;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Set by onStartCommand while onHandleIntent may be running on the worker thread, hence
   * volatile; nothing in this class clears it.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value passed to setStatus; broadcasts copy its name into the status extra, and
   * onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save, so a cancel reaches only the loader of the current job.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  
 //----------
  public Audio94246_PlaylistManager() {
    super("Audio94246_PlaylistManager");
  }
  
  
  // Intent service method
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  // Intent service method
  @Override
  public void onDestroy() {
    // If not attempting to save the playlist then cancel loading
    if ((status != PlaylistStatus.SAVING)) {
      // While the status is SAVING the loader is left alone so its write can complete; otherwise a
      // busy loader is flagged cancelled for the worker to notice.
      if (loader != null) {
        if ((loader.isLoading()) || (loader.isSaving())) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Cancel a running expansion
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  
  // Intent service method
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      
      //------------------------------------------------------------
      // ACTION_LOAD intent - load the playlist
      if (actionLoad.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String fileName = intent.getStringExtra(extraFileName);
        // Max age is in milliseconds and falls back to one day when the extra is absent.
        long maxAge = intent.getLongExtra(extraMaxAge, defaultMaxAgeMillis);
        
        // A missing or empty name fails at once with ERROR_LOADING; when the name is null the
        // error broadcast has no file name extra.
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          // loadPlaylist leaves the outcome in status and returns a playlist only on its FRESH
          // path.
          Playlist playlist = loadPlaylist(fileName, maxAge);
          
          // If loading or expansion was cancelled - report it
          if ((cancelled) || ((loader != null) && loader.isCancelled()) 
            || ((expander != null) && expander.isCancelled())) {
            // A cancel from any source outranks the load result, so a playlist that did load is
            // neither made current nor announced.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, fileName);
          }
          else {  // Broadcast: Playlist not loaded
            // The status extra tells receivers why, for example STALE when the file was older than
            // the max age, or NOT_FOUND.
            broadcastNotLoaded(fileName);
          }
        }
      }
      //------------------------------------------------------------
      // ACTION_EXPAND intent - expand a playlist (which has just been loaded)
      //   into a new playlist
      else if (actionExpand.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on whatever the last load or expansion left as current and needs no file
        // of its own.
        Playlist playlistParam = Audio94246_PlaylistManager.getCurrentPlaylist();
        if (playlistParam == null) {
          // Nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
        }
        else {
          String playlistId = playlistParam.id;
          
          // Each id defaults to 0 when absent and is passed straight to getStringArray, so the
          // caller must supply all four.
          int filesResId = intent.getIntExtra(extraFilesResId, 0);
          int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
          int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
          int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
          
          // Optionally save the expanded playlist
          String fileName = intent.getStringExtra(extraFileName);
          boolean saveAfterExpanding = false;
          // An empty name turns saving off; a null name still reads the flag, and savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(fileName)) {
            saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
          }
          
          Playlist playlist = null;
          
          // If expansion was cancelled - report it
          if (cancelled) {
            // A cancel that arrived before this point skips expansion, and no new expander is
            // built.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, playlistParam.id);
          }
          // Else
          else {
            // Expand the playlist
            
            if (playlistParam != null) {
              Resources res = getResources();
              if (res != null) {
                // Stored in the field before expand runs so that a cancel arriving in
                // onStartCommand can reach it mid-expansion.
                expander = new Playlist.PlaylistExpander(playlistParam.id, playlistParam.title);
                
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  
                  // The new playlist keeps the source's description, image, category and language,
                  // while its tracks come from the four arrays.
                  expander.description = playlistParam.description;
                  expander.imageUrl = playlistParam.imageUrl;
                  expander.category = playlistParam.category;
                  expander.language = playlistParam.language;
                  
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          
          // If expansion was cancelled - exit
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, playlistId);
          }
          else {
            // Else
            // If expansion failed then - send error message (a cancel seen before expanding was
            // reported above)
            if (playlist == null && status != PlaylistStatus.CANCELLED_EXPANDING) {
              // A null result with no cancel, for instance when getResources returned null,
              // becomes ERROR_EXPANDING.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError((String) null, playlistId);
            }
            // Else set new playlist as 'current' - send success message
            else if (playlist != null) {
              // The success broadcast, which also makes the new playlist current, goes out before
              // any save, so receivers learn of the expansion even if the save then fails.
              setStatus(PlaylistStatus.EXPANDED);
              broadcastPlaylistExpanded(playlist);
              
              // Optionally save the expanded playlist
              if (saveAfterExpanding)
                savePlaylist(playlist, fileName);
            }
          }
        }
        
      }
      //------------------------------------------------------------
      // ACTION_SAVE intent - save the current playlist
      else if (actionSave.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String fileName = intent.getStringExtra(extraFileName);
        // Saves the shared current playlist; if there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), fileName);
       }
      //------------------------------------------------------------
      // ACTION_CANCEL intent - cancel loading or expansion
      else if (actionCancel.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  
  // Intent service method
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // If this is a CANCEL intent set the cancel flag (will be handled eventually)
    if (intent != null) {
      String action = intent.getAction();
      // IntentService runs onStartCommand on the main thread as each intent arrives, before
      // queuing it for the worker, so a cancel is seen here while an earlier intent is still being
      // handled.
      if (actionCancel.equals(action)) {
        cancelled = true;
        
        if (loader != null) {
          // loadPlaylist checks isCancelled after readHeader, and onHandleIntent checks it again
          // after loading, so this write stops a load at either point.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }
        
        // Stop the service
        stopSelf();
      }
    }
    // The cancel intent is still queued, so it later reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  
  /**
   * Returns the status last written by setStatus, whichever service instance wrote it, or UNKNOWN
   * when nothing is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(preferenceKey, 
      MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(preferenceStatusKey)) {
        String key = preferences.getString(preferenceStatusKey, PlaylistStatus.UNKNOWN.name());
        // valueOf needs an exact enum name, which setStatus provides by storing name().
        readStatus = PlaylistStatus.valueOf(key);
      }
    }
    return readStatus;
  }
  
  
  /**
   * Return true if a Playlist_Manager is currently busy loading and false otherwise
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus readStatus = readStatus(context);
    
    // EXPANDING also counts as loading, so a caller waiting on a load keeps waiting while an
    // expansion runs.
    return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Return true if a Playlist_Manager is currently busy expanding and false otherwise
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = readStatus(context);
    
    return (readStatus == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Return true if a Playlist_Manager is currently busy saving and false otherwise
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus readStatus = readStatus(context);
    
    // EXPANDING counts as saving too; an expand intent can end in a save.
    return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Reads the header first and the full playlist only if the header timestamp is recent enough,
   * recording each outcome through setStatus.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        // now is captured before the header read, so age is measured from the start of the load.
        loader.readHeader(this, fileName);
        
        // Check the loader's status - return null if cancelled or failed, and record a failure
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          // A cancelled header read leaves the status at LOADING, and onHandleIntent turns it into
          // CANCELLED_LOADING.
          if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          // Check the timestamp to make sure the playlist is not too old
          long age = now - loader.timestamp;
          // A maxAge of zero or less disables the check. With the default 86,400,000, a timestamp
          // 3,600,000 ms old gives that age and the playlist is read; a timestamp 90,000,000 ms
          // old, or one in the future with a negative age, gives STALE.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException fnfX) {
        // Catching this subclass before IOException reports a missing file as NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioX) {
        ioX.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // Any missing argument ends in ERROR_SAVING and an error broadcast, and the loader field is
    // left untouched.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field lets onDestroy see this loader; it is spared there while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch(IOException ioX) {
          ioX.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }
  
  
  /**
   * Updates the in-memory field first, so the broadcast that follows reports this status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(preferenceKey, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(preferenceStatusKey, status.name());
        // commit writes synchronously, so a readStatus call made elsewhere after this returns sees
        // the new value.
        editor.commit();
      }
    }
  }
  
  
  private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(broadcastPlaylistLoaded);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // The playlist is made current before sendBroadcast, so a receiver can fetch it with
      // getCurrentPlaylist; the intent itself carries only the file name.
      Audio94246_PlaylistManager.setCurrentPlaylist(playlist);
      
      intent.putExtra(extraFileName, fileName);
      sendBroadcast(intent);
    }
  }
  
  
  private void broadcastNotLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(broadcastPlaylistNotLoaded);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // The status name tells receivers why nothing was loaded.
    intent.putExtra(extraStatus, status.name());
    intent.putExtra(extraFileName, fileName);
    sendBroadcast(intent);
  }
  
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(broadcastPlaylistSaved);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraFileName, fileName);
    sendBroadcast(intent);
  }
  
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(broadcastPlaylistExpanded);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      Audio94246_PlaylistManager.setCurrentPlaylist(playlist);
      
      // Only the id goes into the intent; the playlist itself is reached through
      // getCurrentPlaylist.
      intent.putExtra(extraPlaylist, playlist.id);
      sendBroadcast(intent);
    }
  }
  
  
  private void broadcastError(String fileName, String destinationPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(broadcastPlaylistError);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Every error carries the current status name, which tells a cancel from a failure and shows
    // which job it came from; file name and playlist id are added only when non-null.
    intent.putExtra(extraStatus, status.name());
    
    if (fileName != null) {
      intent.putExtra(extraFileName, fileName);
    }
    if (destinationPlaylistId != null) {
      intent.putExtra(extraPlaylist, destinationPlaylistId);
    }
    
    sendBroadcast(intent);
  }
  
}
