/*
 * Backs the ad hooks the screens call: loadBanner only hides its container, while initialize,
 * reset and onInterstitialHandled do nothing.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is part of this app, so the banner container is hidden
 * and the other hooks do nothing.
 */
final class AdManager {
    static void initialize() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        // A null container is skipped, so a screen without a banner slot can call this too.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }

    static void onInterstitialHandled() {
    }
}
