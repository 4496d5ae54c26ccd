/*
 * Logs in, opens settings from the menu and waits until the stream quality list has entries, with
 * server data given to the StandIn rule. After the preselection pause, the entries are expected to
 * read HD, Low, Mobile and the preference to hold no value; in SettingsTest, "20" is chosen for
 * SD.
 */
package cz.garrolix.android;

import android.preference.ListPreference;

import cz.garrolix.android.fragment.SettingsFragment;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen against a server whose stream qualities have none named SD. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWithoutSdTest {

    @Rule
    public final StandIn standIn = new StandIn(StandIn.data("quality|20|SD|1", "quality|20|Low|1"));

    @Test
    public void qualitiesAreListedWithNothingPreselected() throws InterruptedException {
        MainActivity main = StandIn.login(null).get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = StandIn.next(main, SettingsActivity.class).get();
        ListPreference quality = (ListPreference) ((SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(SettingsFragment.KEY_PREF_STREAM_QUALITIES);
        StandIn.waitFor("qualities listed", () -> quality.getEntries() != null && quality.getEntries().length > 0);
        Thread.sleep(300); // the preselection step
        // Drains main-thread work posted during the pause, so the value is read after any
        // preselection has run.
        GuideTest.idle();
        assertEquals("[HD, Low, Mobile]", Arrays.toString(quality.getEntries()));
        assertNull(quality.getValue());
    }
}
