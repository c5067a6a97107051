/*
 * Reads and drives screen views for the tests. Rows come from the recycler's layout manager, so
 * only rows that are laid out can be found. Menus are created and then prepared the way the screen
 * does it, before any item is looked up or selected.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

/**
 * What a user sees and touches on a screen.
 */
final class Screens {
    static View row(Activity screen, int position) {
        // findViewByPosition returns null for a row that is not laid out, so callers then fail on
        // that null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.title_text)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The options menu as the screen builds it.
     */
    static Menu menu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Preparing after creating makes checked states and visibility match what the screen would
        // show.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity screen, int itemId) {
        // Each selection builds a new menu, so the item reflects the screen's current state.
        screen.onOptionsItemSelected(menu(screen).findItem(itemId));
    }
}
