/*
 * Opens SettingsActivity from MainActivity's menu and checks that changed preferences reach Data,
 * the API's requests and the main screen. setUp logs in on wifi, expects five TV channels, then
 * keeps both activity controllers and the SettingsFragment in fields. tearDown pauses, stops and
 * destroys both, so a test must leave them in a state where that sequence is valid. click finds a
 * preference's row in the fragment's list by identity and taps it; pick opens a list preference
 * this way and taps one entry in the dialog that appears.
 */
package cz.garrolix.android;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.AbsListView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.event.StreamQualityChangeEvent;
import cz.garrolix.android.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the main screen's menu, and what its settings change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
        login();
        // All five channels are listed here; the landscape test later expects two once disabled
        // channels are hidden.
        assertEquals(5, tvList().getAdapter().getCount());
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        settings = StandIn.next(main.get(), SettingsActivity.class);
        fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private void login() {
        main = StandIn.login(null); // the second time the stored user goes straight on
        // The adapter can still be null before the channels load, hence both checks.
        StandIn.waitFor("tv channels", () -> tvList().getAdapter() != null && tvList().getAdapter().getCount() > 0);
    }

    private AbsListView tvList() {
        return (AbsListView) main.get().findViewById(R.id.left_drawer_list_tv);
    }

    private static Channel ct1() {
        return Data.getInstance().getChannelById("ct1");
    }

    private static Program now() {
        return Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(ct1());
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are the Preference objects themselves, so == matches the row. If
            // the key is not listed, nothing is clicked, but the looper is still drained.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a list preference and taps one of its entries in the dialog. */
    private void pick(String key, String entry) {
        click(key);
        // The latest dialog is the list dialog that click just opened.
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // indexOf gives -1 for an entry that is not offered, and getView would then fail.
        int i = Arrays.asList(((ListPreference) fragment.findPreference(key)).getEntries()).indexOf(entry);
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedQualityGoesIntoPlaylistAndTimeshiftRequests() {
        ListPreference quality = (ListPreference) fragment.findPreference(SettingsFragment.KEY_PREF_STREAM_QUALITIES);
        // "20" is the value expected for the SD entry chosen by default.
        StandIn.waitFor("SD chosen", () -> "20".equals(quality.getValue()));
        assertEquals("[HD, SD, Mobile]", Arrays.toString(quality.getEntries()));
        List<StreamQualityChangeEvent> events = new ArrayList<>();
        // An Otto subscriber registered only around pick, so the event count reflects that single
        // change.
        Object listener = new Object() {
            @Subscribe
            public void on(StreamQualityChangeEvent event) {
                events.add(event);
            }
        };
        BusProvider.getInstance().register(listener);
        pick(SettingsFragment.KEY_PREF_STREAM_QUALITIES, "HD");
        BusProvider.getInstance().unregister(listener);
        // Picking HD is expected to set stream quality 40.
        assertEquals(40, Data.getInstance().getStreamQuality());
        assertEquals(1, events.size());

        // Changing the stream setting reloads the playlist, now with the HD streams.
        pick(SettingsFragment.KEY_PREF_STREAM, "Progressive");
        // The wait also requires a current programme on ct1, because the timeshift request below
        // is built from now().
        StandIn.waitFor("playlist reloaded", () -> ct1().stream.endsWith("quality=40") && now() != null);
        // The request runs on the io scheduler and blocks for the first result.
        String url = Api.getInstance(settings.get()).getTimeShift(now()).subscribeOn(Schedulers.io()).toBlocking().first().url;
        assertTrue(url, url.endsWith("quality=40"));
    }

    @Test
    public void hiddenDisabledChannelsAndLandscapeApplyBackOnTheMainScreen() {
        // main is paused and stopped first, so restart and resume later act like returning to it
        // from settings.
        main.pause().stop();
        // Each click toggles a checkbox preference away from its current value.
        click(SettingsFragment.KEY_PREF_SHOW_DISABLED_CHANNELS);
        click(SettingsFragment.KEY_PREF_DISPLAY_HORIZONTAL);
        assertFalse(Data.getInstance().isShowLockedChannels());
        settings.pause().stop();
        main.restart().resume();
        // The demo account has only ct1 and ct2; ct3 to ct5 are noAccess.
        StandIn.waitFor("locked channels hidden", () -> tvList().getAdapter().getCount() == 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.get().getRequestedOrientation());

        // The setting still holds after the next login.
        main.pause().stop().destroy();
        login();
        assertEquals(2, tvList().getAdapter().getCount());
    }
}
