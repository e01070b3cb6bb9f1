package com.elrobex.wardamusic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class ParentChecker {
        public boolean isParentReachable(Activity activity, String style) { return false; }
    }

    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int toolbarColor, int secondaryToolbarColor) { }
    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected void setToolbarTitle(int resId) { }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }
}
