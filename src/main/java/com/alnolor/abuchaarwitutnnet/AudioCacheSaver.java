/*
 * Serialises a cache map as a JSON array on the IntentService worker thread. Each item becomes one
 * object holding uri, index, filePath, finished and the status name. The outcome is reported as
 * SAVED or ERROR by a broadcast that carries the file name.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map of AUDIO_CACHE to the file named by FILENAME in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.alnolor.abuchaarwitutnnet.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            JSONArray items = new JSONArray();
            // Iterates in map order, so AudioCacheLoader rebuilds the items in the same order.
            for (CacheItem item : map.items.values()) {
                items.put(new JSONObject().put("uri", item.uri).put("index", item.index).put("filePath", item.filePath)
                        .put("finished", item.finished).put("status", item.status.name()));
            }
            // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(items.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
