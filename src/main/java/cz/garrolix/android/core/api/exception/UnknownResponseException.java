/*
 * Checked exception with no fields or logic of its own; its constructors map one to one onto
 * Exception's no-argument, message, message-and-cause and cause forms.
 */
package cz.garrolix.android.core.api.exception;

public class UnknownResponseException extends Exception {
    public UnknownResponseException() {
    }

    public UnknownResponseException(String detailMessage) {
        super(detailMessage);
    }

    public UnknownResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnknownResponseException(Throwable throwable) {
        super(throwable);
    }
}
