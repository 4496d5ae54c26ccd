/*
 * Bus event reporting whether network connectivity is now available.
 */
package cz.garrolix.android.event;

public class NetworkChangeEvent {

    public boolean isConnected;

    public NetworkChangeEvent(boolean isConnected){
        this.isConnected = isConnected;
    }

}
