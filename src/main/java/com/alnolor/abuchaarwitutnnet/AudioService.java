/*
 * Plays a playlist's tracks as both a bound and a started Android service. Screens bind to read
 * state and hand over the playlist, and send PLAY, PAUSE, STOP, PREVIOUS or NEXT actions that
 * onStartCommand handles. play() builds a fresh MediaPlayer per track and prepares it
 * asynchronously; onPrepared starts it, onCompletion advances the playlist and plays again, and
 * onError and setup failures go through fail(). Every state change goes through setPlayerState,
 * which mirrors it into the playlist, broadcasts it and updates the foreground notification.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the tracks of the playlist a screen hands over, one MediaPlayer at a time, and tells every
 * screen what it does by broadcasts. While a track is playing or paused it runs in the foreground
 * with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Broadcast by name() and read back with valueOf. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.alnolor.abuchaarwitutnnet.audio.action.";
    private static final String BROADCAST_PREFIX = "com.alnolor.abuchaarwitutnnet.broadcast.";
    private static final String EXTRA_PREFIX = "com.alnolor.abuchaarwitutnnet.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Non-greedy, so StreamTitle='Song';StreamUrl='x'; gives Song rather than running on to a
     * later quote.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /** Where, in ms, the next track that is prepared starts. */
    public int resumePosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoStart;
    /**
     * True while a screen is bound; onUnbind and stop() end the service only when it is both
     * unbound and stopped, so a bound screen keeps it alive.
     */
    private boolean bound;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Set in onPrepared and cleared whenever the player is released, so getDuration,
     * getCurrentPosition and seekTo never touch a player that is still preparing or gone.
     */
    private boolean trackLoaded;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    /**
     * When set, the next playlist handed over starts playing by itself.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a non-null playlist starts, at its current index; play() turns a negative index
        // into the first track.
        if (autoStart && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * The track is prepared, so its duration and position are known.
     */
    boolean isTrackLoaded() {
        return trackLoaded;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 when no track is loaded.
     */
    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    void seekTo(int milliseconds) {
        // Ignored until the track is prepared; the broadcast carries the requested position, not
        // the one the player lands on.
        if (trackLoaded) {
            player.seekTo(milliseconds);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds);
            sendBroadcast(intent);
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With playback stopped nothing needs the service, so the last unbind ends it; while
        // playing or paused it keeps running for the notification.
        bound = false;
        if (isStopped()) {
            stopSelf();
        }
        // Returning true makes a later bind call onRebind instead of onBind, which is why onRebind
        // also sets bound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * index -1 is the current track, or the first. The paused current track resumes; any other
     * track is prepared from resumePosition.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // -1 picks the current index, or track 0 when the playlist has none yet: a current
            // index of -1 gives Math.max(-1, 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs all three: paused, prepared, and the same track; asking for another track
        // while paused falls through and prepares it from scratch.
        if (isPaused() && trackLoaded && playlist.isCurrentIndex(index)) {
            player.start();
            setPlayerState(PlayerState.Playing);
            return;
        }
        // The index is stored before the item is read, so currentItem, the broadcasts below and
        // the adapter's activated row all agree on the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Releasing first also clears trackLoaded, so only one MediaPlayer exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before any state change; the title is shown first and a stream
        // may replace it later.
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened under the playlist's audio folder, e.g. folder f and uri a.mp3
                // give f/a.mp3.
                AssetFileDescriptor asset = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once and onPrepared or onError follows later, so the state
            // stays Preparing until then.
            player.prepareAsync();
            setPlayerState(PlayerState.Preparing);
            if (currentItem.trackType.isLiveStream()) {
                readStreamTitle(currentItem);
            }
        } catch (IOException | RuntimeException e) {
            // Any setup failure stops playback and broadcasts the message; String.valueOf turns a
            // null message into the text "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops, then tells the error: the screens blank their status when playback stops.
     */
    private void fail(String message) {
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // Applied to every track that gets prepared, since this class never resets it; 0 or less
        // starts from the beginning.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            // The advance is marked TRACK_ENDED; when the playlist then has no current item,
            // playback stops instead of playing again.
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        if (playlist != null && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_could_not_play_track, what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and move to the next track.
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        // Every state change re-checks the foreground, so Stopped and Preparing drop the
        // notification and Playing or Paused post it.
        updateForeground();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
        updateForeground();
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while playing or paused, with the now-playing text in the notification.
     */
    private void updateForeground() {
        if (!isPlaying() && !isPaused()) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so repeating it on each
            // update is harmless; channels exist only from Android O.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(isPlaying());
        // Tapping opens the screen named by the playlist's ownerClassName; without one the
        // notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A stream's server names the song it plays in the stream's ICY metadata; that name becomes the
     * now-playing text while the stream is still the current track.
     */
    private void readStreamTitle(final AudioItem stream) {
        // Network work runs on its own thread; the title goes back to the main thread through
        // handler, where the service's fields are touched.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(stream.uri).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Asks for interleaved metadata; the icy-metaint reply header gives the audio
                    // bytes between metadata blocks, and 0 or missing means none, so the thread
                    // gives up.
                    connection.setRequestProperty("Icy-MetaData", "1");
                    try {
                        int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
                        if (metaInterval <= 0) {
                            return;
                        }
                        InputStream in = connection.getInputStream();
                        // A metadata block is at most 255 * 16 bytes.
                        byte[] block = new byte[Math.max(metaInterval, 255 * 16)];
                        // Skips the first audio block, then reads the length byte and the
                        // metadata: interval 16000 and length byte 3 read 16000 bytes, 1 byte,
                        // then 3 * 16 = 48 bytes.
                        readFully(in, block, metaInterval);
                        readFully(in, block, 1);
                        int length = (block[0] & 0xFF) * 16;
                        readFully(in, block, length);
                        Matcher matcher = STREAM_TITLE.matcher(new String(block, 0, length, "UTF-8"));
                        if (matcher.find() && matcher.group(1).length() > 0) {
                            final String title = matcher.group(1);
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The user may have moved on by now; the identity check drops
                                    // a title for anything but the current item, and a stopped
                                    // service keeps its text.
                                    if (stream == currentItem && !isStopped()) {
                                        setNowPlayingText(title);
                                    }
                                }
                            });
                        }
                    } finally {
                        // In finally, so the connection closes even when there is no interval or a
                        // read fails.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        // read may return fewer bytes than asked, so the loop continues from the count so far
        // until length bytes are in; length 0 reads nothing.
        for (int read = 0, n; read < length; read += n) {
            if ((n = in.read(buffer, read, length - read)) < 0) {
                throw new IOException("The stream ended");
            }
        }
    }
}
