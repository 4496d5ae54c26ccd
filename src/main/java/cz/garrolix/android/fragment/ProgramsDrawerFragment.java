/*
 * Shows the program guide of the channel being played, one day at a time, in an expandable list
 * with back and next day buttons. Channel change events from the bus set the channel and current
 * program and open the day that program starts on; PVR playback or a missing channel or program
 * falls back to today with nothing highlighted. changeDay uses the shared program guide directly
 * when it already holds the whole day, otherwise it requests that day's EPG and reads the guide
 * again on the main thread. addDayPrograms fills the adapter and schedules mRefreshList, which
 * rebuilds the shown day about once a minute. Bus events are received only between onResume and
 * onPause.
 */
package cz.garrolix.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.R;
import cz.garrolix.android.adapter.ProgramAdapter;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.PvrParsedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.ProgramGuide;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.util.Util;

import java.util.List;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ProgramsDrawerFragment extends Fragment {

    private ProgramAdapter mAdapter;
    private Channel mCurrentChannel;
    private DateTime mDisplayedDate;
    private Program mCurrentProgram;
    private ExpandableListView mListView;
    private TextView mHeaderView;
    private View mEmptyView;
    private TextView mDayTitle;
    private ImageButton mDayBack;
    private ImageButton mDayNext;

    /**
     * Reloads the shown day for the same channel and highlighted program; addDayPrograms posts it
     * again every time it runs, so once a day has been loaded it repeats about every minute on the
     * list view's thread.
     */
    private Runnable mRefreshList = new Runnable() {
        @Override
        public void run() {
            mAdapter.clear();
            addDayPrograms(mDisplayedDate, mCurrentProgram);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right_drawer, container, false);
        mListView = (ExpandableListView) view.findViewById(R.id.right_drawer_list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mHeaderView = (TextView) view.findViewById(R.id.right_drawer_header);
        mHeaderView.setVisibility(View.GONE);
        mAdapter = new ProgramAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mDayTitle = (TextView) view.findViewById(R.id.day_title);
        mDayBack = (ImageButton) view.findViewById(R.id.day_back);
        mDayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDisplayedDate stays null until the first channel event or setEmptyDay, so both
                // day buttons do nothing before that.
                if(mDisplayedDate != null){
                    // Keeps the same highlighted program while moving a day earlier, e.g. from a
                    // Tuesday back to the Monday.
                    changeDay(mDisplayedDate.minusDays(1), mCurrentProgram);
                }
            }
        });
        mDayNext = (ImageButton) view.findViewById(R.id.day_next);
        mDayNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDisplayedDate != null){
                    changeDay(mDisplayedDate.plusDays(1), mCurrentProgram);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto does not deliver events to an unregistered object, so channel changes posted while
        // paused never reach onChannelChanged.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    private void setDayTitle(DateTime day){
        mDayTitle.setText(Util.getDayTitle(getActivity(), day));
    }

    /**
     * Reads the day from the shared program guide only, never from the network; a null or empty
     * list shows the header instead of rows, and the empty view is hidden in both cases.
     */
    private void addDayPrograms(DateTime date, Program current){
        Timber.d("addDayPrograms");
        ProgramGuide programGuide = Data.getInstance().getProgramGuide();
        List<Program> programList = programGuide.getDayProgramsOnChannel(mCurrentChannel, date);
        // The rows shown before are replaced, so a late reply or another day never adds to them.
        mAdapter.clear();
        mEmptyView.setVisibility(View.GONE);
        if(programList == null || programList.isEmpty()){
            mHeaderView.setVisibility(View.VISIBLE);
        }else{
            mAdapter.addItems(programList);
            mHeaderView.setVisibility(View.GONE);
        }
        mCurrentProgram = current;
        mAdapter.setCurrentProgram(current);
        // The adapter must know the current program first, since its position in the new rows is
        // what the list scrolls to.
        mListView.setSelection(mAdapter.getCurrentProgramPosition());
        mAdapter.setChannel(mCurrentChannel);
        mAdapter.notifyDataSetChanged();
        // Removing first leaves at most one pending refresh.
        mListView.removeCallbacks(mRefreshList);
        mListView.postDelayed(mRefreshList, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The list is cleared and the empty view shown at once, so the previous day's rows never
     * appear under the new day title.
     */
    private void changeDay(final DateTime date, Program current){
        Timber.d("changeDay");
        setDayTitle(date);
        // Set before any request so the reply below loads whatever day is shown when it arrives.
        mDisplayedDate = date;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.VISIBLE);
        Data data = Data.getInstance();
        ProgramGuide pg = data.getProgramGuide();
        if(pg.hasWholeDayProgramsOnChannel(mCurrentChannel, date)){
            Timber.d("hasWholeDayProgramsOnChannel");
            addDayPrograms(date, current);
        }else{
            Timber.d("!hasWholeDayProgramsOnChannel");
            Api.getInstance(getActivity()).getChannelDayEpg(mCurrentChannel, date)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(stringChannelListMap -> {
                        Timber.d("getChannelDayEpg");
                        if(isAdded()){
                            // Uses the fields rather than the captured date, so if the user moved
                            // to another day before the reply, the newer day is loaded, and
                            // isAdded skips view work once the fragment is detached.
                            addDayPrograms(mDisplayedDate, mCurrentProgram);
                        }
                    }, throwable -> {
                        Timber.w(throwable, "cannot get day epg");
                        if(isAdded()){
                            // On a failed request the drawer falls back to today with no
                            // highlighted program.
                            setEmptyDay();
                        }
                    });
        }
    }

    /**
     * Jumps to the current day from Data with no highlighted program, dropping any pending refresh
     * of the previous day first.
     */
    private void setEmptyDay(){
        Timber.d("setEmptyDay");
        mListView.removeCallbacks(mRefreshList);
        final DateTime date = Data.getInstance().getNow();
        mDisplayedDate = date;
        setDayTitle(date);
        addDayPrograms(date, null);
    }

    @Subscribe
    public void onChannelChanged(ChannelChangedEvent event){
        Timber.d("onChannelChanged");
        mCurrentChannel = event.mPlayback.getChannel();
        mCurrentProgram = event.mPlayback.getProgram();
        // PVR playback and a missing channel both end in an empty today view.
        if(mCurrentChannel != null && event.mPlayback.getType() != MediaPlayback.Type.PVR){
            if(mCurrentProgram != null) {
                // Opens the day of the program's start time, so a program starting at 23:30 on
                // Monday shows Monday's list.
                changeDay(event.mPlayback.getProgram().startTime, mCurrentProgram);
            }else{
                setEmptyDay();
            }
        }else{
            setEmptyDay();
        }
    }

    @Subscribe
    public void onPvrParsed(PvrParsedEvent event){
        Timber.d("onPvrParsed");
        // Only redraws the existing rows; the day is not reloaded from the guide.
        mAdapter.notifyDataSetChanged();
    }
}
