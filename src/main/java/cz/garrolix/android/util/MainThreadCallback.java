/*
 * Adapts an OkHttp Callback so that subclasses get results on the Android main thread. Each
 * network callback is turned into a Runnable that is posted to a main-looper Handler and calls
 * either failure or success.
 */
package cz.garrolix.android.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Wrapper for an OkHTTP callback that responds on the UI thread instead of the OkHTTP executor
 * thread.
 */
public abstract class MainThreadCallback implements Callback {

    /**
     * Bound to the main looper, so posted Runnables run on the UI thread whichever thread created
     * the callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Called on UI thread
     *
     * @see Callback#onFailure(Request, IOException)
     */
    public abstract void failure(Request request, IOException e);

    /**
     * @see Callback#onResponse(Response)
     */
    public abstract void success(String response);

    /**
     * Final so subclasses cannot skip the hop to the main thread.
     */
    @Override
    public final void onFailure(final Request request, final IOException e) {
        callFailure(request, e);
    }

    @Override
    public final void onResponse(final Response response) throws IOException {
        // A non-successful status or a missing body is reported as a failure with a null
        // exception, so failure implementations must accept e == null.
        if (!response.isSuccessful() || response.body() == null) {
            callFailure(response.request(),null);
            return;
        }

        String body = null;
        try {
            // The body is read here on the OkHttp thread, because string() does blocking I/O; a
            // read error becomes a failure.
            body = response.body().string();
        } catch (IOException e) {
            callFailure(response.request(), e);
            return;
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final String respBody = body;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                success(respBody);
            }
        });
    }

    private void callFailure(final Request request, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                failure(request, e);
            }
        });
    }
}
