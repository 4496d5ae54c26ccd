package cz.garrolix.android.event;

/**
 * Bus event carrying the server's message after fetching a timeshift failed, to be shown to the user.
 */
public class TimeShiftMsgEvent {

    public String message;

    public TimeShiftMsgEvent(String message) {
        this.message = message;
    }
}
