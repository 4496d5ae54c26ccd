/*
 * Turns a raw response body into a typed result.
 */
package cz.garrolix.android.core.api;

public abstract class Response<T> {

    public abstract T success(String body);
}
