/*
 * Checks that a MainThreadBus built with ThreadEnforcer.ANY, with the test itself registered as
 * the subscriber, delivers an event posted from another thread only once the main looper runs. It
 * also checks that on the main thread post delivers at once while postToMain waits for the looper.
 */
package cz.garrolix.android.core.bus;

import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainThreadBusTest {

    /**
     * Threads that onEvent ran on, in arrival order; its size counts the deliveries so far.
     */
    private final List<Thread> deliveredOn = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        deliveredOn.add(Thread.currentThread());
    }

    @Test
    public void postFromBackgroundArrivesOnMainThread() throws Exception {
        MainThreadBus bus = new MainThreadBus(ThreadEnforcer.ANY);
        bus.register(this);
        Thread worker = new Thread(() -> bus.post("from worker"));
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has arrived: the event waits in the main looper's
        // queue until idle() runs it.
        assertEquals(0, deliveredOn.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deliveredOn.size());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn.get(0));

        // on the main thread post delivers at once, postToMain queues
        bus.post("now");
        assertEquals(2, deliveredOn.size());
        bus.postToMain("later");
        assertEquals(2, deliveredOn.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, deliveredOn.size());
    }
}
