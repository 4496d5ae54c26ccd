package cz.garrolix.android.event;

/**
 * Bus event carrying the server's message after creating a series rule failed, to be shown to the user.
 */
public class CreateRuleMsgEvent {

    public String message;

    public CreateRuleMsgEvent(String message) {
        this.message = message;
    }
}
