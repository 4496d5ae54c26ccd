/*
 * Drives the login form under Robolectric against the server of the StandIn rule and checks what
 * each outcome leaves behind: stored preferences, the Data user, the activity started next and the
 * events on the Otto bus. setUp registers the test object on the bus so that onPairingSuccess
 * counts every PairingSuccessEvent in pairings, and tearDown unregisters it. Every form comes from
 * open(), which keeps its controller in forms so that tearDown can pause, stop and destroy each
 * one. submit is static and package-visible, so it needs no test instance.
 */
package cz.garrolix.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.event.PairingSuccessEvent;
import cz.garrolix.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * JUnit makes a new test instance for each test method, so this count starts at zero in every
     * test.
     */
    private int pairings;
    /**
     * Controllers of the forms opened through open(), in opening order; tearDown destroys them
     * all.
     */
    private final List<ActivityController<LoginActivity>> forms = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Without this registration Otto never calls onPairingSuccess, pairings stays 0 and the
        // successful login test fails its count.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // The bus from BusProvider.getInstance() outlives this test instance, so it must stop
        // calling this object.
        BusProvider.getInstance().unregister(this);
        // Paused forms leave the bus, so later pairings in this process do not reach them.
        forms.forEach(form -> form.pause().stop().destroy());
    }

    @Subscribe
    public void onPairingSuccess(PairingSuccessEvent event) {
        // Called once for each PairingSuccessEvent posted while this object is registered.
        pairings++;
    }

    private LoginActivity open() {
        // setup() takes the activity through create, start and resume; the controller is stored
        // before the activity is returned, so tearDown reaches it even if the test fails later.
        forms.add(Robolectric.buildActivity(LoginActivity.class).setup());
        return forms.get(forms.size() - 1).get();
    }

    /** Fills the form and presses log in. */
    static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Both fields are filled before the click, because the click handler reads them.
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginStoresPairingOpensMainAndStaysLoggedIn() {
        LoginActivity login = open();
        submit(login, "demo-user", "demo-pass");
        // The form finishes itself once pairing has succeeded and the next activity is started.
        StandIn.waitFor("main activity", login::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // The stored pairing: the user name, a generated password, a device id and the autologin
        // flag.
        assertEquals("demo-user", prefs.getString(Constants.USER_NAME, null));
        assertNotNull(prefs.getString(Constants.USER_GENERATED_PASSWORD, null));
        assertNotNull(prefs.getString(Constants.USER_DEVICE_ID, null));
        assertTrue(prefs.getBoolean(Constants.USER_AUTOLOGIN, false));
        // Exactly one pairing event for one login; a second would mean the request was handled
        // twice.
        assertEquals(1, pairings);
        // Takes the MainActivity that the form started and ends it, so it does not linger into the
        // second start.
        StandIn.next(login, MainActivity.class).pause().stop().destroy();

        // "Stay logged in" was ticked: the next start goes straight on.
        LoginActivity again = open();
        // With the pairing stored, the new form finishes at once during setup and has already
        // started MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoLoginReachesMainAsDemoUser() {
        LoginActivity login = open();
        login.findViewById(R.id.login_demo_button).performClick();
        StandIn.waitFor("main activity", login::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // The demo login stores its own flag and device id, apart from the user keys.
        assertTrue(prefs.getBoolean(Constants.DEMO_USER_LOGGED, false));
        assertNotNull(prefs.getString(Constants.DEMO_USER_DEVICE_ID, null));
        assertTrue(Data.getInstance().getUser().isDemo);
        StandIn.next(login, MainActivity.class).pause().stop().destroy();
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        LoginActivity login = open();
        EditText user = (EditText) login.findViewById(R.id.login_username);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        String required = login.getString(R.string.loginform_field_required);
        // An empty password alone marks only the password field.
        submit(login, "demo-user", "");
        assertNull(user.getError());
        assertEquals(required, password.getError().toString());
        // A username of a single space counts as empty, so blank text is rejected like missing
        // text.
        submit(login, " ", "demo-pass");
        assertEquals(required, user.getError().toString());
        assertNull(password.getError());
        // With a condition that is already true this is used only as a pause for queued work
        // before the checks below.
        StandIn.waitFor("idle", () -> true);
        // pair() would have disabled the form while the request runs.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertFalse(login.isFinishing());
        // No event on the bus: validation stopped the form before any pairing request.
        assertEquals(0, pairings);
    }

    @Test
    public void wrongPasswordShowsServerErrorOnForm() {
        LoginActivity login = open();
        submit(login, "demo-user", "wrong");
        TextView error = (TextView) login.findViewById(R.id.login_error);
        StandIn.waitFor("error", () -> error.getVisibility() == View.VISIBLE);
        // The server's error text is shown on the form word for word.
        assertEquals("wrong username or password", error.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login stores no device id.
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString(Constants.USER_DEVICE_ID, null));
    }
}
