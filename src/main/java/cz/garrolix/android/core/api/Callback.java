/*
 * Turns OkHttp callbacks into API-level success or failure. A successful HTTP response with a body
 * is read as a string and sorted by its leading status field: status 1 goes to success; status 0
 * is split by its error text, where session errors go to the event bus and any other error goes to
 * failure. Transport errors, non-successful codes, unreadable bodies and unrecognised bodies all
 * end in failure. Subclasses supply success and failure.
 */
package cz.garrolix.android.core.api;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.api.exception.ServerResponseCodeException;
import cz.garrolix.android.core.api.exception.UnknownResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.NotAllowedEvent;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback intended to be used for API requests.
 * This implementation is responsible for handling API errors.
 */
public abstract class Callback implements com.squareup.okhttp.Callback {

    public abstract void success(String body);

    public abstract void failure(Throwable error);

    @Override
    public void onFailure(Request request, IOException e) {
        failure(e);
    }

    @Override
    public void onResponse(com.squareup.okhttp.Response response) throws IOException {
        ResponseBody body = response.body();
        if (response.isSuccessful() && body != null) {
            try {
                String bodyStr = body.string();
                // The status check looks at the raw text, so status must be the first key and have
                // no spaces. For example, {"status":1,...} matches, but { "status": 1} ends up as
                // an UnknownResponseException.
                if (bodyStr.startsWith("{\"status\":1")) {
                    success(bodyStr);
                } else if (bodyStr.startsWith("{\"status\":0")) {
                    String error = new JSONObject(bodyStr).optString("error");
                    // For these two errors only a bus event is posted, and neither success nor
                    // failure is called, so the caller's request never gets a completion callback.
                    if ("not logged".equals(error)) {
                        BusProvider.getInstance().post(new NotLoggedEvent());
                    } else if ("not allowed".equals(error)) {
                        BusProvider.getInstance().post(new NotAllowedEvent());
                    } else {
                        failure(new ErrorResponseException(error));
                    }
                } else {
                    failure(new UnknownResponseException("response body: " + bodyStr));
                }
            } catch (IOException e) {
                failure(e);
            } catch (JSONException e) {
                // Reached when a body starting with status 0 is not valid JSON.
                failure(new UnknownResponseException("response: " + response.toString()));
            }
        } else {
            // Covers non-2xx codes and a null body.
            failure(new ServerResponseCodeException(response.toString()));
        }
    }
}
