package cz.garrolix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.squareup.otto.Bus;
import com.sun.net.httpserver.HttpServer;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import apistub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule: starts the API stand-in (stubs/server) on a free port and points the app's API_URL
 * setting at it, the way ApiUrlActivity does; runs the main looper while answers arrive.
 */
public class StandIn extends ExternalResource {

    public HttpServer server;
    public String url;
    private final String dataFile;

    public StandIn() {
        this(ApiServer.DEFAULT_DATA);
    }

    public StandIn(String dataFile) {
        this.dataFile = dataFile;
    }

    /** A copy of the stand-in's data file with one line replaced. */
    public static String data(String line, String replacement) {
        try {
            Path data = Files.createTempFile("apistub", ".txt");
            data.toFile().deleteOnExit();
            Files.write(data, Files.readAllLines(Paths.get(ApiServer.DEFAULT_DATA)).stream()
                    .map(l -> l.equals(line) ? replacement : l).collect(Collectors.toList()));
            return data.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void before() throws Exception {
        server = ApiServer.start(0, dataFile);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ApiUrlActivity.API_URL, url).commit();
        // Api keeps its instance for the life of the process; each test's server needs a new one.
        Field instance = Api.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Data.getInstance().init();
        // Screens that earlier tests left open stay registered on the app-wide bus: start with none.
        for (String handlers : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(handlers);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
        }
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds; answers come on OkHttp's threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Starts the activity that the given one started last, with that intent. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start", intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Sets Robolectric's active network (its default is mobile data): type is
     * ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, connected or disconnected.
     */
    public static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    /**
     * Logs in through a new LoginActivity's form: account with "demo-pass", or the demo button when
     * account is null. Returns the main screen it started.
     */
    public static ActivityController<MainActivity> login(String account) {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), account);
    }

    /** Logs in through this LoginActivity's form as login(String) does, unless a stored user went on at once. */
    public static ActivityController<MainActivity> login(LoginActivity login, String account) {
        if (!login.isFinishing()) {
            if (account == null) {
                login.findViewById(R.id.login_demo_button).performClick();
            } else {
                ((EditText) login.findViewById(R.id.login_username)).setText(account);
                ((EditText) login.findViewById(R.id.login_password)).setText("demo-pass");
                login.findViewById(R.id.login_button).performClick();
            }
            waitFor("main activity", login::isFinishing);
        }
        return next(login, MainActivity.class);
    }
}
