package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when the user logs out.
 */
public class UserLogoutEvent {
    public UserLogoutEvent(){}
}
