package com.alnolor.abuchaarwitutnnet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for showing an interstitial ad.
 * <p>
 * The subclass provides the SDK-specific readiness and display methods.
 * {@link #show(Activity, Runnable)} stores a pending {@link Runnable} that is run
 * at most once, at a point chosen by {@link #getState()}: before the ad is shown,
 * right after the show attempt, or when the ad is closed or fails.
 * <p>
 * Also keeps a static receiver for audio state broadcasts that captures the
 * current item when playback is paused.
 */
public abstract class InterstitialHelperBase
{
    static Context appContext;

    static boolean audioActive = false;
    /** Item captured from the first Paused broadcast while {@link #awaitingPausedItem} is set. */
    static AudioItem currentItem = null;
    /** When set, the next Paused broadcast stores its item in {@link #currentItem}. */
    static boolean awaitingPausedItem = false;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Receives the audio state broadcasts and records the current item on pause.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;

            if ("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.STATE");
                if (stateString == null) return;
                AudioService.PlayerState state;
                try {
                    // valueOf throws on names that are not PlayerState constants, so unknown
                    // states are ignored.
                    state = AudioService.PlayerState.valueOf(stateString);
                } catch (IllegalArgumentException e) {
                    return;
                }

                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set records the item.
                        // Clearing the flag keeps later pauses from replacing it.
                        if (awaitingPausedItem) {
                            // The stored item is null if the broadcast lacks this extra.
                            currentItem = intent.getParcelableExtra("com.alnolor.abuchaarwitutnnet.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    boolean canShow = true;

    /**
     * Registers (idempotently) the static state receiver.
     *
     * @param context Context used for the registration
     */
    static void registerStateReceiver(Context context) {
        // At most one receiver is registered, so repeated calls do not add duplicate deliveries.
        if (null == stateReceiver) {
            IntentFilter filter = new IntentFilter("com.alnolor.abuchaarwitutnnet.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }


    /**
     * Unregisters the static receiver, if registered.
     *
     * @param context Context used for the unregistration
     */
    static void unregisterStateReceiver(Context context) {
        if (null != stateReceiver) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    /** Returns whether an ad may be shown for the given activity. */
    protected abstract boolean isEligible(Activity activity);

    /** Returns `true` once an ad is loaded. */
    protected abstract boolean isLoaded();
    /** Returns `true` if display was started. */
    protected abstract boolean tryShow(Activity activity);
    /** @return when the pending action runs, one of the {@link DisplayState} values */
    protected abstract int getState();

    /** Hook for subclasses; does nothing by default. */
    protected void onShown(Activity activity) { }

    /**
     * @param activity Activity to show the ad in.
     * @param whenDone Action to run once, at the point given by {@link #getState()}.
     * @return `true` if display was started.
     */
    public final boolean show(Activity activity, Runnable whenDone) {
        // Replaces any earlier action that has not run yet; that action is dropped.
        this.whenDone = whenDone;

        if (getState() == DisplayState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean ok = tryShow(activity);
        // On a failed show the action runs whatever the state, so the caller still continues. A
        // BEFORE_SHOW action has already been cleared and does not run twice.
        if (!ok || getState() == DisplayState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return ok;
    }

    /** Runs the pending action if it is meant to run on close or failure. */
    protected final void onAdClosed() {
        // ON_CLOSE_OR_FAIL runs on close as well as on failure.
        if (getState() == DisplayState.ON_CLOSE || getState() == DisplayState.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        // The manager is notified on every close, even when the action stays pending.
        AdManager.onInterstitialHandled();
    }

    /** Runs the pending action if it is meant to run on failure. */
    protected final void onAdFailed() {
        // Under ON_CLOSE a failure leaves the action pending until the next show replaces it.
        if (getState() == DisplayState.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /** Action passed to {@link #show(Activity, Runnable)}, cleared once it has run. */
    private Runnable whenDone;

    private void runPendingAction() {
        if (whenDone != null) {
            whenDone.run();
            // Cleared only after run returns, so an action that throws stays pending and can run
            // again.
            whenDone = null;
        }
    }
}
