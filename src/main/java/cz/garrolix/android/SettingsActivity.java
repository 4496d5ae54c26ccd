package cz.garrolix.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cz.garrolix.android.fragment.SettingsFragment;

/**
 * Settings screen: hosts SettingsFragment, opened from the main screen's menu.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is restored by the fragment manager after a configuration change.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
