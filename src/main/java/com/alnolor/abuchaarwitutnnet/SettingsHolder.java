/*
 * Loading Instance makes INSTANCE exactly once, thread-safely, on first access.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * Process-wide settings singleton, created on first use.
 */
final class SettingsHolder {
    static final class Instance {
        static final SettingsHolder INSTANCE = new SettingsHolder();
    }
}
