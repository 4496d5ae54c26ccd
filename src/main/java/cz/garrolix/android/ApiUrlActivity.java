/*
 * Lets the user change the server address the app talks to, and restarts the app once the address
 * has been checked. The save button normalizes the typed address, sends a request to its keepalive
 * endpoint and stores it only if the reply looks like JSON; a failed request shows
 * ApiDialogFragment instead. The in-flight request is held in mCall, which save, both callbacks
 * and onStop share: it blocks repeated saves and lets a check cancelled in onStop be told apart
 * from a real failure. Reset clears the stored address and restarts as well.
 */
package cz.garrolix.android;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import cz.garrolix.android.fragment.ApiDialogFragment;
import cz.garrolix.android.util.MainThreadCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ApiUrlActivity extends AppCompatActivity {

    /**
     * Preference key for the active API base address; LoginActivity reads it, with
     * ApiConstants.BASE_URL as the fallback.
     */
    public static final String API_URL = "API_URL";
    /**
     * Preference key for the set of addresses typed before, offered as autocomplete suggestions.
     */
    public static final String API_URLS = "API_URLS";

    /**
     * matches() must cover the whole text: an optional scheme, optional user:password@, then a
     * host ending in a 2 to 4 letter suffix or four dot-separated number groups, an optional port
     * and an optional path. For example, "example.com:8080/tv" passes, but "localhost" does not.
     */
    private static final String URL_REGEX = "((http|https)://)?([a-zA-Z0-9_]+:[a-zA-Z0-9_]+@)?" +
            "(([a-zA-Z0-9.-]+\\.[A-Za-z]{2,4})|" +
            "([0-9]+\\.){3}[0-9]{1,3})(:[0-9]+)?(/\\S*)?";

    private ActionProcessButton saveButton;
    /**
     * Non-null only while a keepalive check is running.
     */
    private Call mCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_url);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final AutoCompleteTextView urlText = (AutoCompleteTextView) findViewById(R.id.api_url_text_view);
        // With no stored address, getString returns null and the field is left empty.
        urlText.setText(prefs.getString(API_URL, null));

        Set<String> urls = prefs.getStringSet(API_URLS, Collections.<String>emptySet());
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_dropdown_item_1line, urls.toArray(new String[urls.size()]));
        urlText.setAdapter(adapter);

        saveButton = (ActionProcessButton) findViewById(R.id.api_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a running check are ignored.
                if (mCall == null) {
                    final String savedText = urlText.getText().toString();
                    if (savedText.isEmpty()) {
                        urlText.setError(getString(R.string.enter_url));
                    } else if (!savedText.matches(URL_REGEX)) {
                        urlText.setError(getString(R.string.enter_correct_url));
                    } else {
                        // save any entered url
                        final Set<String> lastUrls = new HashSet<>(prefs.getStringSet(API_URLS, new HashSet<String>(1)));
                        lastUrls.add(savedText);

                        String urlToSave = savedText;
                        if (!savedText.startsWith("http://") && !savedText.startsWith("https://")) {
                            urlToSave = "http://" + urlToSave;
                        }
                        if (!urlToSave.endsWith("/")) {
                            urlToSave += "/";
                        }
                        if (!urlToSave.endsWith("api/")) {
                            urlToSave += "api/";
                        }

                        // A progress value of 1 puts the button into its busy state, and 0 resets
                        // it.
                        saveButton.setProgress(1);
                        final String textToSave = urlToSave;

                        final OkHttpClient client = new OkHttpClient();
                        mCall = client.newCall(new Request.Builder().url(urlToSave + "keepalive")
                                .build());
                        mCall.enqueue(new MainThreadCallback() {
                                    @Override
                                    public void success(String response) {
                                        mCall = null;
                                        if (!isFinishing()) {
                                            saveButton.setProgress(0);
                                            // Only a body starting with "{" counts as a working
                                            // server. Any other reply just resets the button and
                                            // saves nothing.
                                            if (response.startsWith("{")) {
                                                // commit() writes synchronously, so the new address
                                                // is on disk before the process is restarted and
                                                // reads it again.
                                                prefs.edit()
                                                        .putString(API_URL, textToSave)
                                                        .putStringSet(API_URLS, lastUrls)
                                                        .commit();
                                                Toast.makeText(ApiUrlActivity.this, R.string.url_saved, Toast.LENGTH_SHORT).show();
                                                ProcessPhoenix.triggerRebirth(ApiUrlActivity.this);
                                            }
                                        }
                                    }

                                    @Override
                                    public void failure(Request request, IOException e) {
                                        // A check cancelled by onStop shows nothing.
                                        if (mCall == null) {
                                            return;
                                        }
                                        mCall = null;
                                        if (!isFinishing()) {
                                            saveButton.setProgress(0);
                                            // Any dialog already shown under the same tag is
                                            // removed first, so repeated failures leave one
                                            // dialog, and the back stack entry lets Back dismiss
                                            // it.
                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            Fragment prev = getFragmentManager().findFragmentByTag(ApiDialogFragment.TAG);
                                            if (prev != null) {
                                                ft.remove(prev);
                                            }
                                            ft.addToBackStack(null);

                                            // Create and show the dialog.
                                            DialogFragment newFragment = ApiDialogFragment.newInstance(textToSave);
                                            newFragment.show(ft, ApiDialogFragment.TAG);
                                        }
                                    }
                                });
                    }
                }
            }

        });

        Button resetButton = (Button) findViewById(R.id.api_default_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlText.setText("");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Storing null removes the key, so the next start falls back to the built-in
                // default address; the suggestion list is kept.
                prefs.edit().putString(API_URL, null).commit();
                Toast.makeText(ApiUrlActivity.this, R.string.url_reset, Toast.LENGTH_SHORT).show();
                ProcessPhoenix.triggerRebirth(ApiUrlActivity.this);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling mCall before the failure callback arrives makes that callback return early, so
        // no error dialog shows after leaving the screen.
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
            saveButton.setProgress(0);
        }
    }
}
