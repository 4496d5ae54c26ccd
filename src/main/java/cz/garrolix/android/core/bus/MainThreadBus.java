package cz.garrolix.android.core.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto bus whose subscribers are always called on the main thread: post from another thread
 * (an OkHttp callback, an Rx worker) is handed over to the main looper.
 */
public class MainThreadBus extends Bus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus(ThreadEnforcer enforcer) {
        super(enforcer);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mHandler.post(() -> super.post(event));
        }
    }

    /**
     * Always queues the event on the main looper, even when called on the main thread.
     */
    public void postToMain(final Object event) {
        mHandler.post(() -> super.post(event));
    }
}
