package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherListsTheScreensAndStartsTheOneChosen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainMenuActivity launcher = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The list is taken as the first child of the content view, so the launcher's whole layout
        // must be that ListView.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getCount());
        assertEquals("Audio 1", list.getItemAtPosition(0));
        assertEquals("Audio 4", list.getItemAtPosition(3));

        // Position 2 is the third entry, "Audio 3", and it must start Audio94245.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(Audio94245.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutItemOpensTheAboutScreenWhichUpCloses() {
        MainMenuActivity launcher = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // onCreateOptionsMenu is called directly on a new MenuBuilder, so the test sees exactly
        // the items the launcher inflates.
        MenuBuilder menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        MenuItem about = menu.findItem(R.id.menu_about);
        assertEquals("About Abu Chaar Witutn Net", about.getTitle().toString());
        launcher.onOptionsItemSelected(about);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        // The about screen is built from the very intent the launcher started, so any extras the
        // launcher put in reach it.
        AndromoAboutActivity screen = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("About Abu Chaar Witutn Net", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(screen, R.id.app_version));
        assertEquals("Developed by Example Studio", text(screen, R.id.app_developer));
        assertEquals("Build 5.0.3/391", text(screen, R.id.build_version));
        assertEquals("Copyright © 2017", text(screen, R.id.copyright));

        // android.R.id.home is the id of the action bar's Up item. Selecting it must finish the
        // screen, not start another one.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    private static String text(AndromoAboutActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
