/*
 * Base activity that fixes the order of screen setup. onCreate calls the subclass's setContentView
 * hook and then, when the toolbar is enabled, installs R.id.toolbar as the support action bar with
 * an up arrow when isParentReachable says so. onPostCreate runs after the subclass's own onCreate;
 * it reads the toolbar's background colour and passes it to onToolbarSwatchReady. The other
 * abstract methods are answers each subclass gives, and ParentChecker tells from the manifest
 * whether a parent screen is declared.
 */
package com.elrobex.wardamusic;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the screen supplies its layout and its hooks, and this class puts the
 * layout's toolbar in place as the action bar and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class ParentChecker {
        // A screen has a parent only when its manifest entry names one; the launcher has none.
        public boolean isParentReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int toolbarColor, int secondaryToolbarColor) {
    }

    // The ad stand-in shows nothing, so there is no delayed load to trigger here.
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar exists only once the layout is set, so this must come before the
        // findViewById below, which would otherwise find nothing.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            // Whether the up arrow shows follows the subclass's isParentReachable answer.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This waits until the screen's own onCreate has inflated the views that take the colours.
        // -1 means no colour: the screen then takes its text colour from the toolbar theme.
        if (isToolbarEnabled()) {
            Drawable background = findViewById(R.id.toolbar).getBackground();
            // Only a solid colour background passes its ARGB int through; any other drawable, or
            // none, gives -1. Note that opaque white is also -1 as an int, so it reads the same as
            // no colour.
            int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1;
            // The secondary colour is always -1 here.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    /**
     * Falls back to the activity's own title when no support action bar was installed, for example
     * when isToolbarEnabled is false.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    // The screen inflates its own menu; this app adds no default entries.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }
}
