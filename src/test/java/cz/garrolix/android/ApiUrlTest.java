/*
 * Robolectric tests for the screen that edits the API address, which setUp reaches from the login
 * screen by a long press on a hidden button. Each test types an address, presses save, and then
 * checks one of several results: the error on the text field, the confirmation dialog, the default
 * shared preferences, or the ProcessPhoenix restart intent. The StandIn rule's address is the
 * stored address every test starts from. A reachable address is written to API_URL and added to
 * the API_URLS history when saved. An unreachable one is written only after the dialog's positive
 * button is pressed.
 */
package cz.garrolix.android;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.garrolix.android.fragment.ApiDialogFragment;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private SharedPreferences prefs;
    private ActivityController<ApiUrlActivity> controller;
    private ApiUrlActivity screen;
    private AutoCompleteTextView text;

    @Before
    public void setUp() throws Exception {
        // The login screen shows the stored (non-default) address; a long press on the hidden
        // button opens the address screen.
        ActivityController<LoginActivity> form = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = form.get();
        assertEquals(standIn.url, ((TextView) login.findViewById(R.id.login_api_url)).getText().toString());
        login.findViewById(R.id.login_secret_button).performLongClick();
        // The long press starts ApiUrlActivity, and StandIn.next returns its controller; one test
        // later pauses and stops the screen through it.
        controller = StandIn.next(login, ApiUrlActivity.class);
        screen = controller.get();
        // Only the address screen stays running for the tests below.
        form.pause().stop().destroy();
        text = (AutoCompleteTextView) screen.findViewById(R.id.api_url_text_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(screen);
    }

    /**
     * Follows the same path a user takes; the caller checks whatever the save produced (an error,
     * a dialog or a restart).
     */
    private void save(String url) {
        text.setText(url);
        screen.findViewById(R.id.api_save_button).performClick();
    }

    /** Waits for the ProcessPhoenix restart that the screen started. */
    private void assertRestarted() {
        StandIn.waitFor("restart", () -> {
            // Peeking leaves the intent queued, so later checks in the same test still see the
            // same started activity.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && ProcessPhoenix.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void emptyAndInvalidTextShowErrors() {
        // Empty text gets the enter_url error, while non-empty text that is not an address gets
        // enter_correct_url instead.
        save("");
        assertEquals(screen.getString(R.string.enter_url), text.getError().toString());
        save("not an address");
        assertEquals(screen.getString(R.string.enter_correct_url), text.getError().toString());
        // After pending work has had its turn, neither case may have started any activity.
        StandIn.waitFor("idle", () -> true);
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void reachableUrlIsNormalisedSavedAndRestarts() {
        // The address is typed without scheme or path; the stored value must still equal
        // standIn.url, so saving stores the full form while the history keeps the text as typed.
        String typed = "127.0.0.1:" + standIn.server.getAddress().getPort();
        // With the stored address removed first, the later check proves that this save wrote it.
        prefs.edit().remove(ApiUrlActivity.API_URL).commit();
        save(typed);
        assertRestarted();
        assertEquals(standIn.url, prefs.getString(ApiUrlActivity.API_URL, null));
        assertTrue(prefs.getStringSet(ApiUrlActivity.API_URLS, null).contains(typed));
    }

    @Test
    public void unreachableUrlIsSavedFromDialog() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so the reachability check fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/api/";
        // A one-entry history makes it visible whether the failed check touched it.
        prefs.edit().putStringSet(ApiUrlActivity.API_URLS, new HashSet<>(Collections.singleton("old"))).commit();
        save("127.0.0.1:" + port);
        StandIn.waitFor("dialog", () -> screen.getFragmentManager().findFragmentByTag(ApiDialogFragment.TAG) != null);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(ApiDialogFragment.TAG);
        assertEquals(standIn.url, prefs.getString(ApiUrlActivity.API_URL, null));
        // the failed check added nothing to the history
        assertEquals(Collections.singleton("old"), prefs.getStringSet(ApiUrlActivity.API_URLS, null));
        // Confirming saves the unreachable address anyway, both as the current address and in the
        // history, then restarts.
        dialog.getDialog().findViewById(R.id.positive).performClick();
        assertRestarted();
        assertEquals(url, prefs.getString(ApiUrlActivity.API_URL, null));
        assertTrue(prefs.getStringSet(ApiUrlActivity.API_URLS, null).contains(url));
    }

    @Test
    public void oneCheckAtATimeAndLeavingCancelsIt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts connections but never answers, so a check against it stays open;
            // the 5 s timeout bounds the first accept.
            silent.setSoTimeout(5000);
            save("127.0.0.1:" + silent.getLocalPort());
            // Saving twice while the first check is still open must not start a second connection.
            save("127.0.0.1:" + silent.getLocalPort());
            Socket first = silent.accept();
            // Once the first connection has arrived, 500 ms without another one is taken as proof
            // that no second check began.
            silent.setSoTimeout(500);
            try {
                silent.accept();
                fail("a second check started");
            } catch (SocketTimeoutException expected) {
            }
            // Pausing and stopping the screen must cancel the open check; the server side sees
            // this as end of stream on the accepted socket.
            controller.pause().stop();
            first.setSoTimeout(5000);
            while (first.getInputStream().read() != -1) {
                // the cancelled check closes its connection
            }
            // The pause gives the cancellation time to come back to the screen, after which no
            // dialog may have been shown.
            Thread.sleep(300);
            StandIn.waitFor("cancel handled", () -> true);
            assertNull(screen.getFragmentManager().findFragmentByTag(ApiDialogFragment.TAG));
        }
    }

    @Test
    public void resetClearsApiUrl() {
        // The default button removes API_URL altogether rather than writing a value, then
        // restarts.
        screen.findViewById(R.id.api_default_button).performClick();
        assertRestarted();
        assertNull(prefs.getString(ApiUrlActivity.API_URL, null));
    }
}
