package com.alnolor.abuchaarwitutnnet;

/**
 * Held by a screen while it watches the cache service; dropped when that service disconnects.
 */
final class CacheMonitor {
}
