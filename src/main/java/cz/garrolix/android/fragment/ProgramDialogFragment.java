/*
 * Shows one TV program's details in a dialog and lets the user toggle a one-off recording, a
 * series recording rule and a reminder, and start time-shift playback. The program arrives as a
 * parcelable argument read in onCreate. onCreateView binds the views, starts a play-button check
 * that repeats every minute and calls init, which sets up the checkboxes and reminder button from
 * the PVR state held in Data. Recording toggles call Api on a new thread and observe on the main
 * thread; on failure they restore the checkbox's previous state. The fragment listens on the bus
 * only between onResume and onPause, so a PVR re-parse re-runs init only while it is resumed.
 */
package cz.garrolix.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.MainActivity;
import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.PvrParsedEvent;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.event.CreateRuleMsgEvent;
import cz.garrolix.android.event.PlayTimeShiftEvent;
import cz.garrolix.android.event.RecordMsgEvent;
import cz.garrolix.android.ui.TextViewEx;
import cz.garrolix.android.util.NotificationUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The program dialog that displays program details and enables recording.
 */
public class ProgramDialogFragment extends DialogFragment {

    public static final String TAG = ProgramDialogFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the program and onCreate reads it back.
     */
    private static final String PROGRAM = "program";

    /**
     * Set only from the arguments in onCreate. onCreateView, init and the play-button runnable
     * dereference it without a null check, so the fragment must be created through newInstance.
     */
    Program program;

    private Toolbar toolbar;
    private TextViewEx textView;
    private ImageButton playButton;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment, and its runnables run on that thread.
     */
    private final Handler refreshHandler = new Handler();

    CheckBox recordCheckBox;
    CheckBox recordSerialCheckBox;

    private ImageButton scheduleButton;

    public static ProgramDialogFragment newInstance(Program program) {
        ProgramDialogFragment fragment = new ProgramDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(PROGRAM, program);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was built without newInstance; program then
        // stays null.
        Bundle arguments = getArguments();

        if (arguments != null) {
            program = arguments.getParcelable(PROGRAM);
        }

        setCancelable(true);
        // Keeps this instance across configuration changes, so the program carries over; each
        // new view starts its own play-button check.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so PvrParsedEvent reaches onPvrParsed only while
        // the dialog is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Ends the play-button check of this view; onCreateView starts it again.
        refreshHandler.removeCallbacks(refreshPlayButtonRunnable);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_dialog_program, container);

        toolbar = (Toolbar) view.findViewById(R.id.program_toolbar);
        textView = (TextViewEx) view.findViewById(R.id.program_description);

        playButton = (ImageButton) view.findViewById(R.id.button_play);

        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        recordSerialCheckBox = (CheckBox) view.findViewById(R.id.record_serial);
        scheduleButton = (ImageButton) view.findViewById(R.id.button_schedule);
        // Toggles a local reminder for the program: it schedules one if none exists, otherwise
        // cancels it, and then refreshes the icon.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a missing program, although onCreateView has already dereferenced
                // it by the time a click can happen.
                if(program == null) {
                    return;
                }

                if(!NotificationUtils.isNotificationScheduled(getActivity(), program)) {
                    NotificationUtils.createScheduledNotification(getActivity(), program);
                    // The toast text is the localized prefix followed directly by the program
                    // title.
                    Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getString(R.string.notification_planned) + program.title,
                            Toast.LENGTH_LONG).show();
                } else {
                    NotificationUtils.cancelScheduledAlarm(getActivity(), program);
                }
                setScheduleButtonState(program);
            }
        });
        // Runs the first play-button check on the UI thread after this setup. The runnable then
        // reschedules itself every minute, so the button appears once the program's start time
        // has passed.
        refreshHandler.post(refreshPlayButtonRunnable);

        // Captured as final so the menu listener below can dismiss it.
        final Dialog dialog = getDialog();

        toolbar.setTitle(program.title);
        toolbar.inflateMenu(R.menu.program_detail);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than cancel is reported as unhandled so the toolbar can pass it
                // on.
                boolean handled = true;

                switch (item.getItemId()) {
                    case R.id.action_cancel:
                        dialog.dismiss();
                        break;
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });

        textView.setText(program.description, true);

        // Must run after the views above are bound, because init reads and changes them.
        init();

        return view;
    }

    /**
     * Uses the plain alarm icon when a reminder is already scheduled and the add-alarm icon when
     * none is.
     */
    private void setScheduleButtonState(Program program) {
        if(NotificationUtils.isNotificationScheduled(getActivity(), program)) {
            scheduleButton.setImageResource(R.drawable.ic_alarm_grey600_24dp);
        } else {
            scheduleButton.setImageResource(R.drawable.ic_alarm_add_grey600_24dp);
        }
    }

    /**
     * Shows the play button only for a program that has already started and has some availability.
     * For example, a program starting at 20:00, checked at 20:05 with availability other than
     * NONE, gets a visible button. Checked at 19:55, it stays hidden until a later minute's check.
     */
    private Runnable refreshPlayButtonRunnable = new Runnable() {

        @Override
        public void run() {
            if(program.startTime.isBefore(Data.getInstance().getNow()) &&
                    program.availability != Program.Availability.NONE) {

                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the dialog and switches to the EPG screen before posting the
                        // playback event. The cast assumes the host activity is MainActivity.
                        getDialog().dismiss();
                        ((MainActivity)getActivity()).displayEpgFragment();

                        BusProvider.getInstance().post(new PlayTimeShiftEvent(program));
                    }
                });

            } else {
                playButton.setVisibility(View.GONE);
            }

            // re-check once a minute
            refreshHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    private void init() {
        // When no PVR data has been parsed yet, nothing is set up here. onPvrParsed calls init
        // again once it arrives.
        Pvr pvr = Data.getInstance().getPvr();

        if(pvr != null) {
            setScheduleButtonState(program);

            // A program with no availability gets no recording or reminder controls at all.
            if (program.availability == Program.Availability.NONE) {
                recordCheckBox.setVisibility(View.GONE);
                recordSerialCheckBox.setVisibility(View.GONE);
                scheduleButton.setVisibility(View.GONE);
            } else {
                // A reminder only makes sense for a program that has not started yet.
                if(program.startTime.isAfter(Data.getInstance().getNow())) {
                    scheduleButton.setVisibility(View.VISIBLE);
                } else {
                    scheduleButton.setVisibility(View.GONE);
                }

                recordCheckBox.setVisibility(View.VISIBLE);
                recordSerialCheckBox.setVisibility(View.VISIBLE);

                // Both checkboxes start from the PVR's current record and rule state for this
                // program.
                recordCheckBox.setChecked(pvr.isRecorded(program));
                recordSerialCheckBox.setChecked(pvr.isRuleEnabled(program));

                recordCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time onClick runs, the click has already toggled the checkbox, so
                        // isChecked gives the new state the user wants.
                        if (recordCheckBox.isChecked()) {
                            Api.getInstance(getActivity())
                                    .recordEvent(program.eventId)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(record -> {

                                    }, throwable -> {
                                        // On failure the box is unticked to match the unchanged
                                        // server state. Error responses also post their message on
                                        // the bus for display elsewhere.
                                        Timber.w(throwable, "cannot record event");
                                        recordCheckBox.setChecked(false);
                                        if (throwable instanceof ErrorResponseException) {
                                            BusProvider.getInstance().post(new RecordMsgEvent(throwable.getMessage()));
                                        }
                                    });
                        } else {
                            // With no known record id, no request is sent and the box stays
                            // unticked.
                            String recordId = pvr.getRecordId(program);
                            if (recordId != null) {
                                Api.getInstance(getActivity())
                                        .deleteRecord(recordId)
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aBoolean -> {

                                        }, throwable -> {
                                            Timber.w(throwable, "cannot delete record");
                                            // A failed delete re-ticks the box, because the
                                            // recording still exists.
                                            recordCheckBox.setChecked(true);
                                        });
                            }
                        }
                    }
                });

                // This overrides the VISIBLE set a few lines above. Programs without a rule never
                // show the series checkbox.
                if (program.rule == null) {
                    recordSerialCheckBox.setVisibility(View.GONE);
                } else {
                    recordSerialCheckBox.setVisibility(View.VISIBLE);

                    recordSerialCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (recordSerialCheckBox.isChecked()) {
                                Api.getInstance(getActivity())
                                        .createRule(program.eventId)
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(rule -> {
                                            /* not used */
                                        }, throwable -> {
                                            // Mirrors the single-record error path: untick the
                                            // box, and post the server's message when the error is
                                            // an ErrorResponseException.
                                            Timber.w(throwable, "cannot create rule");
                                            recordSerialCheckBox.setChecked(false);
                                            if (throwable instanceof ErrorResponseException) {
                                                BusProvider.getInstance().post(new CreateRuleMsgEvent(throwable.getMessage()));
                                            }
                                        });
                            } else {
                                // With no rule id known for the program, nothing is deleted and
                                // the box stays unticked.
                                String ruleId = pvr.getRuleId(program);
                                if (ruleId != null) {
                                    Api.getInstance(getActivity())
                                            .deleteRule(ruleId)
                                            .subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(aBoolean -> {
                                                /* not used */
                                            }, throwable -> {
                                                Timber.w(throwable, "cannot delete rule");
                                                // The rule is still in place, so the box is
                                                // re-ticked.
                                                recordSerialCheckBox.setChecked(true);
                                            });
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs init again with the fresh PVR data. The checkbox states and visibility are recomputed,
     * and the click listeners are replaced.
     */
    @Subscribe
    public void onPvrParsed(PvrParsedEvent pvrParsedEvent) {
        Timber.d("onPvrParsed");

        init();
    }
}
