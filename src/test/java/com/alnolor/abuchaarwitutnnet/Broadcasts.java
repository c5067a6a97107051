/*
 * Collects broadcasts for tests. The constructor registers the instance on the given context for
 * the listed actions, and onReceive appends each intent to received in the order it arrives. last
 * and actions read that list back, and tests clear received themselves to start a new phase.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the broadcasts of the given actions as a receiver registered in code gets them.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added so that broadcasts which carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        // The list is walked backward so the newest match wins. getAction is called on every
        // entry, so each intent received must carry an action.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Only the text after the last dot is kept, so "x.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED". An action without a dot stays whole, because lastIndexOf gives -1
            // and substring then starts at 0.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
