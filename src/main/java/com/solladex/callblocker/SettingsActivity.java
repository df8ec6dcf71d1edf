package com.solladex.callblocker;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * The settings that CallReceiver reads, under the action bar of DelegatingPreferenceActivity.
 */
public class SettingsActivity extends DelegatingPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
