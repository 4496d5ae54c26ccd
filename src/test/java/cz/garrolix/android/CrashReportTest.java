/*
 * Tests that BaseApplication.CrashHandler reports an uncaught exception to the server's
 * problem-report endpoint only after login and only until the server says to stop, and that it
 * passes every exception on to the previous handler. setUp copies System.out into a buffer so that
 * reports can be counted in the StandIn request log. It also replaces the default handler with a
 * new CrashHandler whose previous handler records exceptions instead of ending the process.
 * tearDown restores both.
 */
package cz.garrolix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.garrolix.android.core.Data;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An uncaught exception is reported to the server until the server says to stop. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public final StandIn standIn = new StandIn(StandIn.data("setting|continueReports|-1", "setting|continueReports|0")); // continue 0 to the first report
    private PrintStream out;
    private Thread.UncaughtExceptionHandler installed;
    /** The stand-in logs every request to System.out; this keeps a copy. */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    /**
     * Synchronized because the handler runs on the crashing threads, not on the test thread.
     */
    private final List<Throwable> previous = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        out = System.out;
        // Each byte goes both to the real output and to the buffer; the true argument turns on
        // auto-flush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                requests.write(b);
            }
        }, true));
        // The application installed its handler; this one is the same class with a recording previous handler.
        installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof BaseApplication.CrashHandler);
        // The constructor is not public, so it is made accessible through reflection.
        Constructor<BaseApplication.CrashHandler> handler = BaseApplication.CrashHandler.class
                .getDeclaredConstructor(Context.class, Thread.UncaughtExceptionHandler.class);
        handler.setAccessible(true);
        Thread.setDefaultUncaughtExceptionHandler(handler.newInstance(RuntimeEnvironment.getApplication(), (Thread.UncaughtExceptionHandler) (t, e) -> previous.add(e)));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
        System.setOut(out);
    }

    private static void crash() throws InterruptedException {
        // The thrown exception reaches the default handler on that thread, and join returns only
        // after the handler has finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        thread.start();
        thread.join();
    }

    private int reports() {
        // Splitting on the report path with limit -1 keeps trailing empty pieces, so n occurrences
        // always give n + 1 pieces; e.g. two requests give 3 pieces, so 2 reports.
        return requests.toString().split("/api/problem-report\\?", -1).length - 1;
    }

    @Test
    public void reportsUntilServerSaysStopAndPreviousHandlerAlwaysRuns() throws Exception {
        crash(); // nobody logged in: no report
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginTest.submit(login, "demo-user", "demo-pass");
        StandIn.waitFor("logged in", () -> Data.getInstance().getUser() != null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // The first crash after login is reported, and the server's answer sets CONTINUE_LOGGING
        // to false.
        crash();
        // answered before the previous handler, which ends the process, runs
        assertFalse(prefs.getBoolean("CONTINUE_LOGGING", true));
        // With CONTINUE_LOGGING false, this crash must not be reported.
        crash();
        // The wait and the main-looper idle let any late report reach the log before counting.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports());
        // The previous handler ran for all three crashes, including the one before login.
        assertEquals(3, previous.size());
    }
}
