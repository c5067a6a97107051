/*
 * Loading Instance makes INSTANCE exactly once, thread-safely, on first access.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * Process-wide services singleton, created on first use.
 */
final class ServiceHolder {
    static final class Instance {
        static final ServiceHolder INSTANCE = new ServiceHolder();
    }
}
