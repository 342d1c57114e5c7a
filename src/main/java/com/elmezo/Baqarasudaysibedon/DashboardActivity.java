/*
 * Lists the titles of activity_000_titles and, on a tap, starts the activity named at the same
 * index of activity_000_classes, resolved in the app's own package. The other overrides answer the
 * base activity: the layout, the analytics title and type, a toolbar, no custom window color, and
 * that the screen is neither a detail screen nor one with a reachable parent.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, parent "activity_000": lists the app's screens and opens the one tapped.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        // The rows come from activity_000_titles while taps index activity_000_classes, so the two
        // arrays must keep the same length and order.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = getParentClassNamesArray()[position];
        // The class name is prefixed with the package, so an entry "Audio338076" starts the
        // package name plus ".Audio338076"; an entry that names no declared activity makes
        // startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
