package cz.garrolix.android;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: LoginActivity skips to MainActivity only for a stored auto-login user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Before each test this starts a server on a free port and sets API_URL to it; after the test
     * it stops that server.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** Stores a pairing under the keys LoginFragment writes. */
    private static void storeUser(String deviceId, String password, boolean autoLogin) {
        // commit rather than apply, so the values are already written when the next activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Constants.USER_AUTOLOGIN, autoLogin)
                .putString(Constants.USER_NAME, "demo-user")
                .putString(Constants.USER_GENERATED_PASSWORD, password)
                .putString(Constants.USER_DEVICE_ID, deviceId)
                .commit();
    }

    @Test
    public void storedAutoLoginUserGoesStraightToMainScreen() {
        User paired = Api.getInstance(RuntimeEnvironment.getApplication())
                .createPairing("demo-user", "demo-pass").toBlocking().first();
        storeUser(paired.deviceId, paired.password, true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The decision is made inside setup, so the login screen must already be finishing when
        // setup returns.
        assertTrue(login.isFinishing());
        ActivityController<MainActivity> main = StandIn.next(login, MainActivity.class);
        // The main screen logs in with the stored pairing and fills the channel list.
        AbsListView tv = (AbsListView) main.get().findViewById(R.id.left_drawer_list_tv);
        // Five is the TV channel count in the default data file; waitFor idles the main looper for
        // up to 15 seconds until the list adapter reports it.
        StandIn.waitFor("tv channels", () -> tv.getCount() == 5);
        // Ends the main screen's lifecycle so it does not stay open into the following test.
        main.pause().stop().destroy();
    }

    @Test
    public void formShownWithoutUserWithoutAutoLoginOrWhenStartedWithAutoLogin() {
        // Three cases, checked in turn: no stored user, a stored user with auto-login off, and a
        // stored auto-login user whose intent also carries AUTO_LOGIN.
        assertShowsForm(new Intent());
        storeUser("dev1", "secret", false);
        assertShowsForm(new Intent());
        storeUser("dev1", "secret", true);
        // MainActivity's logout starts the login screen this way.
        assertShowsForm(new Intent().putExtra(Constants.AUTO_LOGIN, true));
    }

    private static void assertShowsForm(Intent intent) {
        // Gives the bare intent the LoginActivity component that buildActivity expects.
        intent.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertFalse(login.isFinishing());
        // The form case must start no other activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_username).getVisibility());
        // isShown holds only if the button and all its parents are visible, so the whole form is
        // on screen.
        assertTrue(login.findViewById(R.id.login_demo_button).isShown());
    }
}
