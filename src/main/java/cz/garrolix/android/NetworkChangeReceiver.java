package cz.garrolix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.event.NetworkChangeEvent;
import cz.garrolix.android.util.Util;

import timber.log.Timber;

/**
 * Broadcast receiver used for tracking network changes.
 * <p/>
 * On a change it fires the NetworkChangeEvent with the current connection state.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("NetworkChanged");
        // Broadcasts without extras are ignored. The event carries connectivity checked now, not
        // data from the intent.
        if (intent.getExtras() != null) {
            BusProvider.getInstance().post(new NetworkChangeEvent(Util.isConnected(context)));
        }
    }
}
