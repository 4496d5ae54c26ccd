/*
 * Shows a one-day program guide in an EPGView overlay and lets the user page from day to day.
 * Paging first checks the local guide for the target day; if the day is not complete, it fetches
 * it on a new thread and handles the result on the main thread. Both paths end in updateDay, which
 * marks the data dirty. refreshEpg rebuilds the view only when the data is dirty or the view is
 * empty, and it runs after updates while visible and whenever the fragment is unhidden. Bus
 * events, delivered only while resumed, bring parsed EPG days, PIN lock changes, program dialog
 * requests and the playing program.
 */
package cz.garrolix.android.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.MainActivity;
import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.bus.event.PinLockEvent;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.event.ShowProgramDialogEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.ui.EPGView;
import cz.garrolix.android.util.Util;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class EpgFragment extends Fragment {

    EPGView mEpgView;
    DateTime mDay;
    private TextView mDayText;
    /**
     * Set when the guide content changed after the last populateView; refreshEpg rebuilds only
     * when this is set or the view is empty.
     */
    private boolean mDataUpdated;
    ImageButton mPrevDay;
    ImageButton mNextDay;


    // EPG
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts at the current moment rather than at midnight; day paging later normalises to the
        // start of the day.
        mDay = Data.getInstance().getNow();
        View root = inflater.inflate(R.layout.fragment_epg, container, false);
        mEpgView = (EPGView) root.findViewById(R.id.epg_view);
        mDayText = (TextView) root.findViewById(R.id.day_title);
        mDayText.setText(Util.getDayTitle(getActivity(), mDay));
        mPrevDay = (ImageButton) root.findViewById(R.id.day_back);
        mNextDay = (ImageButton) root.findViewById(R.id.day_next);
        mEpgView.setMainActivity((MainActivity) getActivity());

        // listeners
        mPrevDay.setEnabled(false);
        mNextDay.setEnabled(false);
        mPrevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling both buttons and showing progress stops a second tap from starting an
                // overlapping load; updateDay turns them back on.
                mPrevDay.setEnabled(false);
                mNextDay.setEnabled(false);
                mEpgView.setProgressVisible(true);
                // A shown time of 14:30 becomes midnight of the previous day, which is the value
                // used for both the cache check and the request.
                final DateTime prevDay = mDay.minusDays(1).withTimeAtStartOfDay();
                // When the local guide already has whole-day programs for the channels on that
                // day, no request is made.
                if (Data.getInstance().getProgramGuide().hasWholeDayProgramsForChannels(prevDay)) {
                    updateDay(prevDay);
                } else {
                    // The emitted map is ignored; updateDay reads the channels again from Data.
                    Api.getInstance(getActivity()).getDayEpg(prevDay)
                            .subscribeOn(Schedulers.newThread()) // epg load on some other thread
                            .observeOn(AndroidSchedulers
                                    .mainThread()) // everything else on main thread
                            .subscribe(
                                    channelListMap -> updateDay(prevDay),
                                    throwable -> {
                                        Timber.w(throwable, "cannot get day epg");
                                        // Stays on the shown day with paging enabled again.
                                        updateDay(mDay);
                                    });
                }
            }
        });
        mNextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrevDay.setEnabled(false);
                mNextDay.setEnabled(false);
                mEpgView.setProgressVisible(true);
                // Same flow as the previous-day button, one day forward.
                final DateTime nextDay = mDay.plusDays(1).withTimeAtStartOfDay();
                if (Data.getInstance().getProgramGuide().hasWholeDayProgramsForChannels(nextDay)) {
                    updateDay(nextDay);
                } else {
                    Api.getInstance(getActivity()).getDayEpg(nextDay)
                            .subscribeOn(Schedulers.newThread()) // epg load on some other thread
                            .observeOn(AndroidSchedulers
                                    .mainThread()) // everything else on main thread
                            .subscribe(
                                    channelListMap -> updateDay(nextDay),
                                    throwable -> {
                                        Timber.w(throwable, "cannot get day epg");
                                        // Stays on the shown day with paging enabled again.
                                        updateDay(mDay);
                                    });
                }
            }
        });

        // Starts clean, so a new view is first populated by refreshEpg because the view is empty,
        // not because an update arrived.
        mDataUpdated = false;

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touches
                return true;
            }
        });

        final View epgClose = root.findViewById(R.id.epg_close);
        epgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).displayEpgFragment();
            }
        });
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide the overlay
        ((MainActivity)getActivity()).hideEpgFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events reach this fragment only between onResume and onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Also called with the unchanged mDay after a failed load, which only hides progress and turns
     * paging back on. When the fragment is hidden, the rebuild waits until onHiddenChanged.
     */
    public void updateDay(DateTime day) {
        Timber.d("updateDay");
        mDay = day;
        mDayText.setText(Util.getDayTitle(getActivity(), day));
        mEpgView.setDay(day);
        mEpgView.setChannels(Data.getInstance().getTvChannels());
        mEpgView.setProgressVisible(false);
        mDataUpdated = true;
        if (isVisible()) {
            refreshEpg();
        }
        mPrevDay.setEnabled(true);
        mNextDay.setEnabled(true);
    }

    @Subscribe
    public void onEpgParsed(EpgParsedEvent event) {

        // Only a parse for the day currently on screen updates the view; a parse for any other day
        // is ignored here.
        DateTime newDay = event.date.withTimeAtStartOfDay();
        Timber.d("onEpgParsed, newDay " + newDay + " oldDay " + mDay);
        if (mDay.withTimeAtStartOfDay().equals(newDay)) {
            updateDay(newDay);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Applies changes that arrived while the fragment was hidden.
        if (!hidden) {
            refreshEpg();
        }
    }

    @Subscribe
    public void onPinLockEvent(PinLockEvent event) {
        Timber.d("onPinLockEvent");
        // Nothing about the day changes, but marking the data dirty makes the next refresh
        // repopulate every cell.
        mDataUpdated = true;
        if (isVisible()) {
            refreshEpg();
        }
    }

    @Subscribe
    public void onShowProgramDialog(ShowProgramDialogEvent event){
        Timber.d("onShowProgramDialog");
        ProgramDialogFragment f = ProgramDialogFragment.newInstance(event.program);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        f.show(getFragmentManager().beginTransaction(), "program_dialog");
    }


    /**
     * Playback has changed.
     */
    @Subscribe
    public void onChannelChanged(ChannelChangedEvent event) {
        Timber.d("onChannelChanged");
        // highlight the new program in epg
        if (event.mPlayback.getType() != MediaPlayback.Type.LIVE_RADIO) {
            mEpgView.setPlayingProgram(event.mPlayback.getProgram());
        }
    }

    public void refreshEpg() {
        Timber.d("refreshEpg");
        // An empty view is also rebuilt, so the first showing populates it even without any
        // update.
        if (mDataUpdated || mEpgView.isEmpty()) {
            mEpgView.populateView();
            // Posting defers the scroll to a later main-thread pass, after the newly populated
            // content has been processed.
            mEpgView.post(new Runnable() {
                @Override
                public void run() {
                    mEpgView.scrollToNow();
                }
            });
            mDataUpdated = false;
        }
    }

    /**
     * Passes the current channels to the view but does not repopulate it; the rebuild happens on
     * the next refreshEpg, for example when the fragment is shown.
     */
    public void forceRefresh() {
        Timber.d("forceRefreshEpg");
        mDataUpdated = true;
        mEpgView.setChannels(Data.getInstance().getTvChannels());
    }

    public void scrollToNow() {
        mEpgView.scrollToNow();
    }
}
