package cz.garrolix.android.core.bus.event;

/**
 * Event that is fired if not allowed response was returned
 */
public class NotAllowedEvent {
}
