/*
 * Titles and target screens are parallel arrays indexed by list position, and the activity
 * supplies its own ListView as content.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the audio screens by title and starts the one chosen.
 */
public class MainMenuActivity extends ActionBarListDashboardActivity {
    /**
     * SCREENS and TITLES must keep the same length and order: position i shows TITLES[i] and opens
     * SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {Audio94243.class, Audio94244.class, Audio94245.class, Audio94246.class};
    private static final int[] TITLES = {R.string.Audio94243_activity_title, R.string.Audio94244_activity_title,
            R.string.Audio94245_activity_title, R.string.Audio94246_activity_title};

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        // The activity is the click listener; onItemClick below turns the tapped position into the
        // screen to start.
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    /**
     * The theme's window action bar is used instead.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the row index, e.g. tapping the third row starts SCREENS[2].
        startActivity(new Intent(this, SCREENS[position]));
    }
}
