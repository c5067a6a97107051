/*
 * Drives the three track-info tasks under Robolectric and checks, through one shared callbacks
 * object, both the order of the callbacks and the MediaInfo each task delivers. Asset and
 * remote-file tags come from metadata registered on ShadowMediaMetadataRetriever for a matching
 * DataSource. The stream figures come from an HTTP server that the task reaches over loopback.
 * Each case runs a task, blocks in waitUntilDone until a "done" event appears, then inspects
 * events and info. Events must be cleared before another run in the same test, or the wait would
 * end at once on the earlier "done".
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private AppHost host;
    /**
     * Callback calls in the order they arrive; an error is stored as its type, a space and its
     * message, so type -2 with "cannot open" becomes "-2 cannot open".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Result of the latest onDoneGettingTrackInfo, compared by identity with MediaInfo.empty()
     * when nothing was found.
     */
    private MediaInfo info;

    private final TrackInfoTaskCallbacks callbacks = new TrackInfoTaskCallbacks() {
        @Override
        public void onTaskStarted() {
            events.add("started");
        }

        @Override
        public void onMetadataError(String error, int errorType) {
            events.add(errorType + " " + error);
        }

        @Override
        public void onDoneGettingTrackInfo(int updateId, MediaInfo result) {
            events.add("done");
            info = result;
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private void waitUntilDone() {
        // Waits through host.waitFor until the done callback has been recorded; an earlier error
        // does not end the wait, so error cases must still finish with done.
        host.waitFor("the track info", () -> events.contains("done"));
    }

    private AssetFileDescriptor asset(String name) throws Exception {
        return host.app.getAssets().openFd("Audio94243/" + name);
    }

    @Test
    public void anAssetGivesItsTagsOrNothing() throws Exception {
        // The shadow retriever answers only for a DataSource equal to the registered one, here
        // "asset@" plus tone_a's start offset; tone_b gets nothing registered, so its run below
        // must give the shared empty MediaInfo.
        DataSource tagged = DataSource.toDataSource("asset@" + asset("tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        new AssetTrackInfoTask(callbacks).execute(asset("tone_a.wav"));
        waitUntilDone();
        assertEquals(Arrays.asList("started", "done"), events);
        assertEquals("Morning", info.getSongTitle());
        assertEquals("The Tones", info.artist);
        assertEquals("Sines", info.album);
        assertEquals("2017", info.year);

        events.clear();
        new AssetTrackInfoTask(callbacks).execute(asset("tone_b.wav"));
        waitUntilDone();
        assertSame(MediaInfo.empty(), info);
    }

    @Test
    public void aRemoteFileGivesItsTagsOrAnErrorWhenItCantBeOpened() {
        String track = "http://127.0.0.1:47613/tracks/remote_3.wav";
        DataSource source = DataSource.toDataSource(track, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        // The bitrate is registered in bits per second and expected back as 64, so the task turns
        // 64000 into kilobits.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        new RemoteTrackInfoTask(callbacks).execute(track);
        waitUntilDone();
        assertEquals("Remote", info.getSongTitle());
        assertEquals(64, info.bitrate);

        events.clear();
        String missing = "http://127.0.0.1:47613/tracks/missing.wav";
        // Makes the shadow throw for this source; the task must pass the message on with error
        // type -2 and still finish with done and the empty result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("cannot open"));
        new RemoteTrackInfoTask(callbacks).execute(missing);
        waitUntilDone();
        assertEquals(Arrays.asList("started", "-2 cannot open", "done"), events);
        assertSame(MediaInfo.empty(), info);
    }

    @Test
    public void aStreamGivesItsServersFigures() throws Exception {
        // Keeping one listener connected and reading a first chunk makes the server count it
        // before the task asks for the status figures; the listener is closed only after the task
        // is done.
        InputStream listener = new URL(AppHost.STREAM_URL).openStream();
        try {
            listener.read(new byte[4096]);
            new IcecastMetadataTask(callbacks).execute(AppHost.STREAM_URL);
            waitUntilDone();
        } finally {
            listener.close();
        }
        assertEquals(Arrays.asList("started", "done"), events);
        assertEquals(1, info.serverStatus);
        assertTrue(info.currentListeners >= 1);
        assertTrue(info.peakListeners >= info.currentListeners);
        // 32, 64 and the title match MAX_LISTENERS, the bitrate derived from SAMPLE_RATE (8000 * 8
        // / 1000 = 64) and STREAM_FILE in StreamServer; unique listeners is 1 because this test
        // connects only from the loopback address.
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("remote_stream.wav", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusLineOrAnHttpErrorIsReportedThenNothingIsFound() throws Exception {
        // A one-element array, so that the handler lambda sees the status code that the test
        // changes later.
        int[] code = {200};
        // Port 0 lets the system pick a free port. The server answers only /7.html, yet the task
        // is given .../stream, so the task must derive the status page from the stream's host and
        // port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = (code[0] == 200 ? "<html><body>Welcome</body></html>" : "gone").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            new IcecastMetadataTask(callbacks).execute(stream);
            waitUntilDone();
            // A 200 page that is not a status line is reported with type -1 and its body, followed
            // by done with the empty result.
            assertEquals(Arrays.asList("started", "-1 <html><body>Welcome</body></html>", "done"), events);
            assertSame(MediaInfo.empty(), info);

            events.clear();
            code[0] = 404;
            new IcecastMetadataTask(callbacks).execute(stream);
            waitUntilDone();
            // An HTTP error status is reported with type -3 and the response body.
            assertEquals(Arrays.asList("started", "-3 gone", "done"), events);
        } finally {
            server.stop(0);
        }
        events.clear();
        new IcecastMetadataTask(callbacks).execute(stream);
        waitUntilDone();
        // With the server stopped, the connection fails with a message that varies, so only the -2
        // type and the started, error, done count are checked.
        assertEquals(3, events.size());
        assertTrue(events.get(1), events.get(1).startsWith("-2 "));
    }
}
