/*
 * Receives a URL through its arguments in onCreate and shows it in a "cannot connect" message.
 * Confirming stores it as the current API URL, adds it to the stored set of recent URLs, dismisses
 * the dialog and restarts the process. Declining only dismisses the dialog.
 */
package cz.garrolix.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.garrolix.android.ApiUrlActivity;
import cz.garrolix.android.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks whether to keep an API URL that could not be reached; saving it restarts the app.
 */
public class ApiDialogFragment extends DialogFragment {
    public static final String TAG = ApiDialogFragment.class.getSimpleName();

    private static final String URL = "url";

    private String urlToSave;

    /**
     * The URL goes through the arguments Bundle so that it survives when the system recreates the
     * fragment, which uses the public no-argument constructor.
     */
    public static ApiDialogFragment newInstance(String urlToSave) {
        ApiDialogFragment fragment = new ApiDialogFragment();
        Bundle args = new Bundle();
        args.putString(URL, urlToSave);
        fragment.setArguments(args);
        return fragment;
    }
    public ApiDialogFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parameters = getArguments();
        if (parameters != null) {
            urlToSave = parameters.getString(URL);
        }
        setCancelable(true);
        // A retained instance keeps urlToSave across configuration changes without reading the
        // arguments again.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_api, container);

        final Dialog dialog = getDialog();
        // requestWindowFeature takes effect only before the dialog's content is set, so it is
        // called here, before the returned view is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView message = (TextView) root.findViewById(R.id.message);
        message.setText(String.format(getString(R.string.cannot_connect_to_url), urlToSave));
        Button negativeButton = (Button) root.findViewById(R.id.negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button positiveButton = (Button) root.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save url
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // The stored set is copied into a new HashSet because the set returned by
                // getStringSet must not be modified in place. A URL that is already present is not
                // added twice.
                Set<String> lastUrls = new HashSet<>(sharedPreferences.getStringSet(ApiUrlActivity.API_URLS, new HashSet<String>(1)));
                lastUrls.add(urlToSave);
                // commit writes synchronously, so both values are saved before the process restart
                // below. With apply, the write could still be pending.
                sharedPreferences.edit().putString(ApiUrlActivity.API_URL, urlToSave).putStringSet(ApiUrlActivity.API_URLS, lastUrls).commit();

                dialog.dismiss();
                // Relaunches the app so that it starts again using the newly saved URL.
                ProcessPhoenix.triggerRebirth(getActivity());
            }
        });
        return root;
    }
}
