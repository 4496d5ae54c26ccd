/*
 * Checked exception carrying nothing beyond Exception: each constructor forwards its message,
 * cause, or both to the matching super constructor, and none adds state.
 */
package cz.garrolix.android.core.api.exception;

public class ServerResponseCodeException extends Exception {
    public ServerResponseCodeException() {
    }

    public ServerResponseCodeException(String detailMessage) {
        super(detailMessage);
    }

    public ServerResponseCodeException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerResponseCodeException(Throwable throwable) {
        super(throwable);
    }
}
