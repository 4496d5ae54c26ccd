/*
 * Logs in through the form, then leaves the main screen in two ways, through the logout menu item
 * and through a server that no longer knows the device, and checks that both end on the login form
 * with the stored pairing and Data cleared. loginToMain fills prefs, deviceId and password right
 * after login; call() queries the StandIn server with deviceId and password, and assertBackOnForm
 * reads prefs, so loginToMain must run first. setUp puts the device on wifi and makes every stream
 * playable before any login.
 */
package cz.garrolix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.media.ModernMediaController;
import cz.garrolix.android.util.Constants;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * The app's default preferences, kept from loginToMain so the checks after logout read the
     * same store.
     */
    private SharedPreferences prefs;
    /**
     * The pairing credentials as they stood right after login; logout removes them from prefs, yet
     * call() still needs them afterwards.
     */
    private String deviceId, password;

    @Before
    public void setUp() throws Exception {
        // On wifi (no mobile-data question); every stream is playable.
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
        // Each stream is given a duration of 600000 ms and a preparation delay of 0, so a tapped
        // channel can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Logs in from the form and waits for the main screen's channels. */
    private ActivityController<MainActivity> loginToMain() {
        ActivityController<LoginActivity> form = Robolectric.buildActivity(LoginActivity.class).setup();
        // The form is filled with the account name "demo-user"; the controller of the MainActivity
        // it opens is returned.
        ActivityController<MainActivity> main = StandIn.login(form.get(), "demo-user");
        // The destroyed form still serves as the Context below, since getDefaultSharedPreferences
        // reads the app's default preferences file.
        form.pause().stop().destroy();
        AbsListView tv = (AbsListView) main.get().findViewById(R.id.left_drawer_list_tv);
        // The adapter is checked for null first, because the list may have none until the channels
        // arrive.
        StandIn.waitFor("tv channels", () -> tv.getAdapter() != null && tv.getAdapter().getCount() > 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(form.get());
        deviceId = prefs.getString(Constants.USER_DEVICE_ID, null);
        password = prefs.getString(Constants.USER_GENERATED_PASSWORD, null);
        return main;
    }

    private String call(String request) throws Exception {
        // The URL ends in the request name followed by the deviceId and password query parameters,
        // such as "device-login?deviceId=...&password=...".
        try (InputStream in = new URL(standIn.url + request + "?deviceId=" + deviceId + "&password=" + password).openStream()) {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // would make next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The main screen finished, the stored user and Data are gone and the form is shown again. */
    private void assertBackOnForm(ActivityController<MainActivity> main) {
        // Logout is not immediate, so the main screen's finishing is waited for.
        StandIn.waitFor("logout", () -> main.get().isFinishing());
        assertNull(prefs.getString(Constants.USER_DEVICE_ID, null));
        assertNull(prefs.getString(Constants.USER_GENERATED_PASSWORD, null));
        assertNull(Data.getInstance().getUser());
        assertNull(Data.getInstance().getTvChannels());
        // peek leaves the intent queued, so StandIn.next can still take it below.
        Intent next = shadowOf(main.get()).peekNextStartedActivity();
        assertTrue(next.getBooleanExtra(Constants.AUTO_LOGIN, false));
        ActivityController<LoginActivity> form = StandIn.next(main.get(), LoginActivity.class);
        // The form must not skip on to the main screen, since the pairing it would use is gone.
        assertFalse("the form stays", form.get().isFinishing());
        form.pause().stop().destroy();
        // Both activities are ended, so none survives into the next test.
        main.pause().stop().destroy();
    }

    @Test
    public void logoutStopsPlaybackDeletesPairingAndShowsForm() throws Exception {
        ActivityController<MainActivity> main = loginToMain();
        AbsListView tv = (AbsListView) main.get().findViewById(R.id.left_drawer_list_tv);
        // Position 0 of the TV list, tapped with no row view.
        tv.performItemClick(null, 0, 0);
        ModernMediaController video = (ModernMediaController) main.get().findViewById(R.id.videoSurface);
        StandIn.waitFor("playing", video::isPlaying);

        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        // Checked right after the click with no waiting: logout must stop the player
        // synchronously.
        assertFalse(video.isInPlaybackState());
        assertBackOnForm(main);
        // The server's deletion may complete later, so device-login is queried until it rejects
        // the old credentials.
        StandIn.waitFor("pairing deleted", () -> {
            try {
                return call("device-login").contains("wrong device or password");
            } catch (Exception e) {
                // The condition lambda cannot throw checked exceptions, so the failure is wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void notLoggedAnswerLeadsBackToForm() throws Exception {
        ActivityController<MainActivity> main = loginToMain();
        // The server forgets the device and its session; the next data call answers "not logged".
        assertTrue(call("delete-pairing").startsWith("{\"status\":1"));
        // The restart through stop, start and resume gives the activity its chance to call the
        // server again and get the "not logged" answer.
        main.pause().stop().start().resume();
        assertBackOnForm(main);
    }
}
