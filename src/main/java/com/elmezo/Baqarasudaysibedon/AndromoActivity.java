/*
 * Sets up every screen in a fixed order: onCreate has the subclass set its layout and then turns
 * that layout's toolbar into the action bar, and onPostCreate reads the toolbar theme's colours
 * and passes them to onToolbarSwatchReady. Subclasses answer the abstract questions that steer
 * this, such as whether a toolbar exists and whether Up is shown. Up goes back to the previous
 * screen from a detail screen and to the dashboard from any other. NavigationHelper decides
 * whether the parent is reachable from the detail flag and the parent class names.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass sets its layout, and the layout's toolbar becomes the
 * action bar, with Up shown when the parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, or findViewById cannot find
        // R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The swatch is handed over once the subclass has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue toolbarTheme = new TypedValue();
            getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true);
            // toolbar_theme resolves to a style, and its colorPrimary and textColorPrimary are
            // read from that style, each falling back to -1 when the style does not set it.
            TypedArray colors = obtainStyledAttributes(toolbarTheme.resourceId,
                    new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimary});
            int color = colors.getColor(0, -1);
            int textColor = colors.getColor(1, -1);
            // Both values are copied out first, so the array can go back before the callback runs.
            colors.recycle();
            onToolbarSwatchReady(color, textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and the detail flag play no part; the menu goes straight to the framework's
     * onCreateOptionsMenu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves a detail screen for the one it came from, any other for the dashboard.
            if (!isDetailActivity()) {
                // With CLEAR_TOP, a dashboard already in the task comes forward and the screens
                // above it close, instead of a second dashboard being stacked.
                startActivity(new Intent(this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public static class NavigationHelper {
        /** A detail screen's parent is reachable; any other screen's when it is listed itself. */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // style plays no part. For example, a screen whose own simple class name appears in
            // its parent class names array counts as reachable even when it is not a detail
            // screen.
            return activity.isDetailActivity() || Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
