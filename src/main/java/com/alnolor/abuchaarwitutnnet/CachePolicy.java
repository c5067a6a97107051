/*
 * Static cache settings: a storage check and two flags, both fixed at true.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Environment;

final class CachePolicy {
    static boolean isStorageWritable() {
        // MEDIA_MOUNTED means mounted read-write; read-only storage is a different state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are checked to still exist. */
    static boolean verifyCachedFiles() {
        return true;
    }

    /** Downloads left queued are started again. */
    static boolean resumeQueuedDownloads() {
        return true;
    }
}
