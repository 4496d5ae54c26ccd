package cz.garrolix.android.event;

/**
 * Bus event carrying the server's message after recording a programme failed, to be shown to the user.
 */
public class RecordMsgEvent {

    public String message;

    public RecordMsgEvent(String message) {
        this.message = message;
    }
}
