/*
 * Shows a dialog that offers to play a shared live channel or time-shifted programme. Each factory
 * stores one Channel or TimeShift in the arguments bundle, and onCreate reads both keys back into
 * fields. onCreateView then fills the message and buttons from whichever field is set. Pressing
 * Play posts a play event on the app-wide bus for other components to handle, and either button
 * dismisses the dialog.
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
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.event.PlayLiveEvent;
import cz.garrolix.android.event.PlayTimeShiftEvent;

public class ShareDialogFragment extends DialogFragment {
    public static final String TAG = ShareDialogFragment.class.getSimpleName();
    /**
     * Each factory writes only one of these keys, so reading the other key back yields null.
     */
    private static final String SHARE_DIALOG_CHANNEL = "SHARE_DIALOG_CHANNEL";
    private static final String SHARE_DIALOG_TS = "SHARE_DIALOG_TS";

    // data
    private Channel mChannel;
    private TimeShift mTimeShift;

    /**
     * The value goes into the arguments rather than a field, so it survives when the framework
     * recreates the fragment.
     */
    public static ShareDialogFragment newInstance(TimeShift ts) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SHARE_DIALOG_TS, ts);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ShareDialogFragment newInstance(Channel channel) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SHARE_DIALOG_CHANNEL, channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; all state
     * comes from the arguments.
     */
    public ShareDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The bundle is null when the fragment was made without newInstance; both fields then stay
        // null and the view shows the cannot-play message.
        if (bundle != null) {
            mChannel = bundle.getParcelable(SHARE_DIALOG_CHANNEL);
            mTimeShift = bundle.getParcelable(SHARE_DIALOG_TS);
        }
        setCancelable(true);
        // A retained instance keeps mChannel and mTimeShift across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_mobile_data, container);
        final Dialog dialog = getDialog();
        // Removing the title has to happen before the dialog's content is set, which follows the
        // return of onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView txtMessage = (TextView) v.findViewById(R.id.message);
        Button btnNegative = (Button) v.findViewById(R.id.negative);
        Button btnPositive = (Button) v.findViewById(R.id.positive);

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // With nothing to play, the positive button becomes a plain OK that only dismisses the
        // dialog.
        if (mChannel == null && mTimeShift == null) {
            txtMessage.setText(getString(R.string.err_cannot_play));
            btnPositive.setText(getString(R.string.dialog_ok));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            String text;
            // A channel takes precedence over a time shift; a time shift whose eventEpg is null
            // shows the generic share text instead of a title.
            if (mChannel != null) {
                text = mChannel.title;
            } else if (mTimeShift != null && mTimeShift.eventEpg != null) {
                text = mTimeShift.eventEpg.title;
            } else {
                text = getString(R.string.share_dialog_text);
            }
            txtMessage.setText(text);
            btnPositive.setText(getString(R.string.play));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the same precedence as the message, so the event posted matches
                    // the title shown; the dialog is dismissed after posting in every case.
                    if (mChannel != null) {
                        BusProvider.getInstance().post(new PlayLiveEvent(mChannel));
                    } else if (mTimeShift != null) {
                        BusProvider.getInstance().post(new PlayTimeShiftEvent(mTimeShift.eventEpg));
                    }
                    dialog.dismiss();
                }
            });
        }

        return v;
    }
}
