package cz.garrolix.android.core.bus.event;

/**
 * Event that is fired if not logged in response was returned
 */
public class NotLoggedEvent {
}
