package cz.garrolix.android.core.bus.event;

/**
 * Event that is fired when PIN lock state changes
 */
public class PinLockEvent {
    private boolean isLocked;

    /**
     * The state is fixed here, so each change needs a new event.
     */
    public PinLockEvent(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /*
     * Is PIN locked?
     */
    public boolean isLocked() {
        return isLocked;
    }
}
