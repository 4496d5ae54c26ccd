/*
 * Bus event with no payload, signalling that pairing succeeded.
 */
package cz.garrolix.android.event;

public class PairingSuccessEvent {
    public PairingSuccessEvent(){}
}
