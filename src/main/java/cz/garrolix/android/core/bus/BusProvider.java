/*
 * Supplies one shared MainThreadBus, created at class load; the private constructor prevents
 * instances.
 */
package cz.garrolix.android.core.bus;

import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    private static final MainThreadBus BUS = new MainThreadBus(ThreadEnforcer.ANY);

    public static MainThreadBus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
