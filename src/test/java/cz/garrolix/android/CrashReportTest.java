package cz.garrolix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: an uncaught exception is reported to the server until the server says to stop. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private HttpServer server;
    private PrintStream out;
    private Thread.UncaughtExceptionHandler installed;
    /** The stand-in logs every request to System.out; this keeps a copy. */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private final List<Throwable> previous = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Like StandIn, with a data file whose server answers continue 0 to the first report.
        Path data = Files.createTempFile("apistub", ".txt");
        Files.write(data, Files.readAllLines(Paths.get(ApiServer.DEFAULT_DATA)).stream()
                .map(line -> line.replace("setting|continueReports|-1", "setting|continueReports|0")).collect(Collectors.toList()));
        server = ApiServer.start(0, data.toString());
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ApiUrlActivity.API_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/").commit();
        Field instance = Api.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Data.getInstance().init();
        Files.delete(data);

        out = System.out;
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
        Constructor<BaseApplication.CrashHandler> handler = BaseApplication.CrashHandler.class
                .getDeclaredConstructor(Context.class, Thread.UncaughtExceptionHandler.class);
        handler.setAccessible(true);
        Thread.setDefaultUncaughtExceptionHandler(handler.newInstance(context, (Thread.UncaughtExceptionHandler) (t, e) -> previous.add(e)));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
        System.setOut(out);
        server.stop(0);
    }

    private static void crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        thread.start();
        thread.join();
    }

    private int reports() {
        return requests.toString().split("/api/problem-report\\?", -1).length - 1;
    }

    @Test
    public void reportsUntilServerSaysStopAndPreviousHandlerAlwaysRuns() throws Exception {
        crash(); // nobody logged in: no report
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("demo-user");
        ((EditText) login.findViewById(R.id.login_password)).setText("demo-pass");
        login.findViewById(R.id.login_button).performClick();
        StandIn.waitFor("logged in", () -> Data.getInstance().getUser() != null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        crash();
        StandIn.waitFor("report answered with continue 0", () -> !prefs.getBoolean("CONTINUE_LOGGING", true));
        crash();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports());
        assertEquals(3, previous.size());
    }
}
