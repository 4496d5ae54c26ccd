/*
 * Collects a PIN for a locked channel. The playback arrives as a parcelable argument and is read
 * in onCreate. The positive button sends the PIN through Api.pinUnlock on a new thread and handles
 * the answer on the main thread. On success it posts a SchedulePlayEvent with a playback rebuilt
 * around the unlocked channel, then closes. On failure it enables the button again and marks the
 * field with an error text that tells a rejected PIN apart from any other failure.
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
import android.widget.EditText;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.event.SchedulePlayEvent;
import cz.garrolix.android.media.MediaPlayback;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Asks for the PIN of a PIN-locked channel. The PIN unlocks the API; the playback is then scheduled.
 * A wrong PIN is shown on the field and the dialog stays open.
 */
public class PinDialogFragment extends DialogFragment {
    public static final String TAG = PinDialogFragment.class.getSimpleName();
    /**
     * This is the argument key under which the playback is stored.
     */
    private static final String PIN_DIALOG_PLAYBACK = "PIN_DIALOG_PLAYBACK";

    private MediaPlayback mPlayback;

    public static PinDialogFragment newInstance(MediaPlayback playback) {
        PinDialogFragment fragment = new PinDialogFragment();
        Bundle bundle = new Bundle();
        // The playback is kept in the arguments, so it is available again when the fragment is
        // recreated from saved state.
        bundle.putParcelable(PIN_DIALOG_PLAYBACK, playback);
        fragment.setArguments(bundle);
        return fragment;
    }

    public PinDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPlayback = bundle.getParcelable(PIN_DIALOG_PLAYBACK);
        }
        setCancelable(true);
        // The retained instance keeps mPlayback, and the request callbacks still refer to it after
        // a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_pin, container);
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final EditText pinField = (EditText) v.findViewById(R.id.pin);
        Button btnNegative = (Button) v.findViewById(R.id.negative);
        final Button btnPositive = (Button) v.findViewById(R.id.positive);

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinField.setError(null);
                // Disabled while the PIN is checked, so one PIN is sent once.
                btnPositive.setEnabled(false);
                // No subscription is kept, so the callbacks can run after the dialog is gone. Each
                // callback checks isAdded before it touches the dialog.
                Api.getInstance(getActivity())
                        .pinUnlock(pinField.getText().toString())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                playlist -> {
                                    // The unlocked playlist is already in Data and PinLockEvent
                                    // posted. The playback takes the channel from it, since the
                                    // locked copy may lack what the unlocked one carries.
                                    Channel channel = mPlayback.getChannel();
                                    // The channel is looked up by id in the returned playlist. If
                                    // it is not there, the original playback is posted unchanged.
                                    Channel unlocked = playlist.get(channel.id);
                                    // Only the channel is replaced. The type, programme, timeshift
                                    // and start position are copied from the original playback.
                                    MediaPlayback playback = unlocked == null ? mPlayback
                                            : new MediaPlayback.Builder()
                                            .type(mPlayback.getType())
                                            .channel(unlocked)
                                            .program(mPlayback.getProgram())
                                            .timeShift(mPlayback.getTimeShift())
                                            .startPosition(mPlayback.getStartPosition())
                                            .build();
                                    // This event is posted even when the dialog has already been
                                    // closed. Only the dismiss depends on isAdded.
                                    BusProvider.getInstance().post(new SchedulePlayEvent(playback));
                                    if (isAdded()) {
                                        dismiss();
                                    }
                                },
                                throwable -> {
                                    Timber.w(throwable, "cannot unlock pin");
                                    // The answer may come after the dialog has been closed.
                                    if (isAdded()) {
                                        btnPositive.setEnabled(true);
                                        // An ErrorResponseException gets the wrong-PIN text. Any
                                        // other throwable, such as a network failure, gets the
                                        // generic failure text.
                                        pinField.setError(getString(throwable instanceof ErrorResponseException
                                                ? R.string.pin_dialog_wrong : R.string.pin_dialog_failed));
                                        pinField.requestFocus();
                                    }
                                }
                        );
            }
        });

        return v;
    }
}
