package cz.garrolix.android.event;

/**
 * Bus event carrying the server's message after fetching a recording's stream failed, to be shown to the user.
 */
public class RecordTimeShiftMsgEvent {

    public String message;

    public RecordTimeShiftMsgEvent(String message) {
        this.message = message;
    }
}
