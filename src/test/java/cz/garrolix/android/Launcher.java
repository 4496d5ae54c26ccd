package cz.garrolix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cz.garrolix.android.core.model.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric against the API stand-in: the login form, the demo log in, the main
 * screen and its channel drawer; prints what the screens show and saves PNG screenshots under
 * target/screenshots. Not part of the normal test run; started by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void run() throws Exception {
        System.out.println("API stand-in: " + standIn.url);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show("login", login);

        ActivityController<MainActivity> controller = StandIn.login(login, null);
        MainActivity main = controller.get();
        AbsListView tv = (AbsListView) main.findViewById(R.id.left_drawer_list_tv);
        StandIn.waitFor("channel list", () -> tv.getCount() > 0);
        settle();

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The first start opens the drawer by itself; the main screen is shot without it first.
        drawer.closeDrawers();
        settle();
        show("main", main);

        // The toolbar's home button, as the user opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
        show("main-drawer", main);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("channel drawer open: " + drawer.isDrawerOpen(Gravity.LEFT));
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < tv.getCount(); i++) {
            channels.add(((Channel) tv.getAdapter().getItem(i)).title);
        }
        System.out.println("TV channels in the drawer: " + channels);
        controller.pause().stop().destroy();
    }

    /** Runs the main looper for a while with the clock moving, so animations and Picasso finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Prints the shown texts of the activity's window and saves it as target/screenshots/NAME.png. */
    private static void show(String name, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Nothing draws here but this: the first draw ends the drawer's slide (DrawerLayout moves
        // it in computeScroll), the second shows it with its scrim; the texts are read after them.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        decor.draw(new Canvas(bitmap));
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
