/*
 * A yes/no dialog that lets playback continue over mobile data. The Yes handler prefers the player
 * set through setPlayer over the held event, then closes. Neither the player nor the event is in
 * the fragment arguments; they live in fields and are kept across configuration changes by
 * setRetainInstance. A fragment made with only the no-arg constructor has neither, and its Yes
 * just closes the dialog.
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
import cz.garrolix.android.event.PlaybackEvent;
import cz.garrolix.android.ui.VideoControllerView;

/**
 * Asks whether to play over mobile data. Yes either re-posts the held playback event marked as
 * allowed on mobile data, or, when a player was set (playback stopped by the mobile-data check),
 * starts that player again.
 */
public class MobileDataDialogFragment extends DialogFragment {
    public static final String TAG = MobileDataDialogFragment.class.getSimpleName();

    /**
     * It is null unless the fragment was created through newInstance.
     */
    private PlaybackEvent mEvent;
    /**
     * When set, Yes restarts this player and ignores mEvent.
     */
    private VideoControllerView.MediaPlayerControl mPlayer;

    /**
     * The event is held in a field (it is not parcelable); the retained instance keeps it.
     */
    public static MobileDataDialogFragment newInstance(PlaybackEvent event) {
        MobileDataDialogFragment fragment = new MobileDataDialogFragment();
        fragment.mEvent = event;
        return fragment;
    }

    public MobileDataDialogFragment() {
    }

    public void setPlayer(VideoControllerView.MediaPlayerControl player) {
        mPlayer = player;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // The instance is retained, so mEvent and mPlayer survive a configuration change. A
        // recreated instance would lose both.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_mobile_data, container);
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView txtMessage = (TextView) v.findViewById(R.id.message);
        Button btnNegative = (Button) v.findViewById(R.id.negative);
        Button btnPositive = (Button) v.findViewById(R.id.positive);

        txtMessage.setText(getString(R.string.mobile_data_dialog_message));
        btnPositive.setText(getString(R.string.play));

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If both the player and the event are set, only the player is used.
                if (mPlayer != null) {
                    mPlayer.start();
                } else if (mEvent != null) {
                    // The flag is set on the same event object before it is posted again, so its
                    // handler can see that mobile data was allowed and need not open this dialog
                    // again.
                    mEvent.isMobileDataOk = true;
                    BusProvider.getInstance().post(mEvent);
                }
                dialog.dismiss();
            }
        });

        return v;
    }
}
