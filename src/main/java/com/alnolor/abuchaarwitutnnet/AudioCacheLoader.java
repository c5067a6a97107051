/*
 * Rebuilds a cache map from its JSON file on the IntentService worker thread and reports it by
 * broadcast. Each array element becomes a CacheItem keyed by its uri. The broadcast action ends in
 * LOADED or ERROR and always carries the file name and the map.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder and broadcasts the map; with
 * no file yet, the map is empty.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same extra key names the file on the request and on the broadcast, so a receiver can
        // match a reply to its file.
        String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String result = "LOADED";
        try {
            // The bytes from Playlist.readAll are decoded as UTF-8, the encoding AudioCacheSaver
            // writes.
            JSONArray items = new JSONArray(new String(Playlist.readAll(openFileInput(fileName)), "UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("uri"));
                item.index = json.getInt("index");
                item.filePath = json.getString("filePath");
                item.finished = json.getBoolean("finished");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                // A uri repeated in the file replaces the earlier item's value but keeps that
                // item's place in the LinkedHashMap.
                map.items.put(item.uri, item);
            }
        } catch (FileNotFoundException e) {
            // nothing cached yet
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action name ends with the result, for example
        // com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.LOADED; a missing file still
        // counts as LOADED.
        Intent broadcast = new Intent("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
        broadcast.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
