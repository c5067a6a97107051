/*
 * An IntentService that downloads one uri to a file per intent on its worker thread and reports by
 * broadcasts: DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or ERROR.
 * Cancellation crosses threads through two volatile fields: onHandleIntent records the uri in
 * progress in currentUri, and onStartCommand, on the main thread, sets cancelled when a CANCEL
 * names that uri. The copy loop checks the flag between chunks.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. A CANCEL for the uri being downloaded
 * stops it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.alnolor.abuchaarwitutnnet.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread, since the queue runs one download at a time. The
        // intent still goes to the queue, where it is ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A CANCEL for a uri that is only queued, or already done, matches nothing and is
            // lost.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // Reset before currentUri is set, so a cancel aimed at the previous download cannot stop
        // this one.
        cancelled = false;
        currentUri = uri;
        File file = new File(path);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            try {
                // Any code but 200 is an error, e.g. a 404 gives the message "HTTP 404 for" and
                // the uri.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                String type = connection.getContentType();
                // The media type is compared without its parameters: "text/html; charset=UTF-8" is
                // checked as text/html.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
                }
                Intent downloading = broadcast("DOWNLOADING", uri);
                downloading.putExtra(PREFIX + "extra.TO_PATH", path);
                sendBroadcast(downloading);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel takes effect after the
                    // current 8192-byte chunk, or after a waiting read returns or hits the 10 s
                    // timeout.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled download leaves a partial file, which is deleted before CANCELLED goes
            // out.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", uri));
            } else {
                Intent downloaded = broadcast("DOWNLOADED", uri);
                downloaded.putExtra(PREFIX + "extra.TO_PATH", path);
                downloaded.putExtra(PREFIX + "extra.AUTOPLAY", autoPlay);
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // Any I/O failure, including the HTTP and content-type checks above, deletes the
            // partial file and reports the message.
            file.delete();
            Intent error = broadcast("ERROR", uri);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        } finally {
            // Cleared whatever the outcome, so a late CANCEL no longer matches.
            currentUri = null;
        }
    }

    private Intent broadcast(String name, String uri) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        return intent;
    }
}
