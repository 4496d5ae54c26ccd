package cz.garrolix.android.event;

/**
 * Bus event asking to lock (doLock true) or unlock the screen controls.
 */
public class LockScreenEvent {

    public boolean doLock;

    public LockScreenEvent(boolean doLock) {
        this.doLock = doLock;
    }
}
