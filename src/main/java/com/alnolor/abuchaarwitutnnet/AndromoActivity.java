/*
 * Sets up every screen in a fixed order: the subclass's layout first, then the toolbar as action
 * bar, with Up shown when isParentReachable says so, and the swatch hook once creation is
 * complete. The options menu always gets the About item. Up starts the first class of
 * getParentClassNamesArray and closes this screen. Subclasses change behaviour by overriding the
 * protected defaults, which return empty values, false or true.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's layout, the toolbar as the action bar, Up to the parent
 * screen and the About item of the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the first of the activity's parent class names loads.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * activity must be an AndromoActivity or the cast throws. Only the first name is tried,
         * and a null or empty array counts as unreachable.
         */
        public boolean isReachable(Activity activity, String flavour) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Defaults a subclass overrides: no analytics type, no custom window color, no parent class
     * names, and not a detail screen.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False here, so the base screen hides Up and ignores the home item in onOptionsItemSelected.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means "from the theme" for either color.
     */
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int res) {
        setTitle(res);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after this returns.
        setContentView();
        // A layout without R.id.toolbar is allowed; the action bar is then left as the theme gives
        // it.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null right after setSupportActionBar, and Up follows
                // whatever the subclass's isParentReachable returns.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not in onCreate: the screens inflate their controls after super.onCreate.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both overloads end in the three-argument one, which adds About and returns true so the
        // menu is shown.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // CATEGORY_SECONDARY orders About after items of the default category; the title formats
        // the app name into about_dialog_title.
        menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Home only navigates when isParentReachable is true; otherwise it falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task,
                // dropping the screens above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
