/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package cz.garrolix.android.core.api.exception;

public class ErrorResponseException extends Exception {
    public ErrorResponseException() {
    }

    public ErrorResponseException(String detailMessage) {
        super(detailMessage);
    }

    public ErrorResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ErrorResponseException(Throwable throwable) {
        super(throwable);
    }
}
