/*
 * Shows a one-button notice to a demo user. It reuses the mobile-data dialog layout, hides the
 * negative button, relabels the positive one OK and makes it dismiss the dialog.
 */
package cz.garrolix.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cz.garrolix.android.R;

/**
 * Tells a demo user that the chosen channel is not part of the demo; a single OK closes it.
 */
public class DemoDialogFragment extends DialogFragment {
    public static final String TAG = DemoDialogFragment.class.getSimpleName();

    public DemoDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and a tap outside also close it, as well as OK.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_mobile_data, container);
        final Dialog dialog = getDialog();
        // A window feature has to be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView txtMessage = (TextView) v.findViewById(R.id.message);
        Button btnNegative = (Button) v.findViewById(R.id.negative);
        Button btnPositive = (Button) v.findViewById(R.id.positive);

        txtMessage.setText(getString(R.string.demo_dialog_message));
        // Only the OK button remains, since the shared layout also has a negative button.
        btnNegative.setVisibility(View.GONE);
        btnPositive.setText(getString(R.string.dialog_ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return v;
    }
}
