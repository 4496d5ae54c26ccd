package cz.garrolix.android;

import android.view.View;
import android.widget.AbsListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void demoLoginReachesMainScreenWithChannels() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_demo_button).performClick();
        StandIn.waitFor("main activity", () -> login.isFinishing());
        ActivityController<MainActivity> main = StandIn.next(login, MainActivity.class);
        AbsListView tv = (AbsListView) main.get().findViewById(R.id.left_drawer_list_tv);
        StandIn.waitFor("tv channels", () -> tv.getAdapter() != null && tv.getAdapter().getCount() > 0);
        main.pause().stop().destroy();
    }
}
