/*
 * A day guide view. The constructor inflates its layout and reads the hour width and highlight
 * colour once. Callers set the activity, day and channels, then call populateView. That clears the
 * content and builds a new EPGAdapter over the scroll view, through a subclass that adds tap
 * handling and highlighting to programme views. setPlayingProgram makes the adapter rebind its
 * views so the highlight moves. scrollToNow turns the current minute of the day into a horizontal
 * pixel offset.
 */
package cz.garrolix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cz.garrolix.android.MainActivity;
import cz.garrolix.android.R;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.event.ShowProgramDialogEvent;
import cz.garrolix.android.ui.twodadapter.EPGAdapter;
import cz.garrolix.android.ui.twodadapter.EPGItem;
import cz.garrolix.android.ui.twodadapter.widget.TwoDScrollView;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The day guide of EpgFragment: an EPGAdapter in a TwoDScrollView for the set day and channels,
 * the playing programme highlighted, a tap on a programme posting ShowProgramDialogEvent.
 */
public class EPGView extends FrameLayout {

    private MainActivity mMainActivity;
    private DateTime mDay;
    private List<Channel> mChannels;
    private Program mPlayingProgram;

    private TwoDScrollView mScrollView;
    private FrameLayout mContent;
    private ProgressBar mProgress;
    private EPGAdapter<View, Object> mAdapter;
    /**
     * This is the channel count of the last populateView; isEmpty reads it.
     */
    private int mChannelCount;

    /**
     * This is the guide's width in pixels for one hour. scrollToNow uses it to turn minutes into
     * x.
     */
    private final int mHourPx;
    private final int mPlayingColor;

    public EPGView(Context context) {
        this(context, null);
    }

    public EPGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EPGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.epg_view, this, true);
        mScrollView = (TwoDScrollView) findViewById(R.id.epg_view_scroll);
        mContent = (FrameLayout) findViewById(R.id.epg_view_content);
        mProgress = (ProgressBar) findViewById(R.id.epg_view_progress);
        mHourPx = getResources().getDimensionPixelSize(R.dimen.epg_hour_width);
        mPlayingColor = getResources().getColor(R.color.epg_view_playing_program);
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    public void setDay(DateTime day) {
        mDay = day;
    }

    /**
     * Shown from the next populateView.
     */
    public void setChannels(List<Channel> channels) {
        mChannels = channels;
    }

    /**
     * Rebuilds the guide for the set day (today if none) and channels (the playlist's TV channels
     * if none were set).
     */
    public void populateView() {
        // The content is cleared first so views of a previous day or channel list do not stay
        // under the new adapter.
        mContent.removeAllViews();
        // Channels fall back to the playlist's TV channels, and to an empty list if there are
        // none. The guide is then built with no rows.
        List<Channel> channels = mChannels != null ? mChannels : Data.getInstance().getTvChannels();
        if (channels == null) {
            channels = Collections.emptyList();
        }
        DateTime day = mDay != null ? mDay : Data.getInstance().getNow();
        mChannelCount = channels.size();
        // The activity is used as the adapter's context when it has been set; otherwise the view's
        // own context is used.
        Context context = mMainActivity != null ? mMainActivity : getContext();

        mAdapter = new EPGAdapter<View, Object>(mScrollView, mContent, context, day, channels) {
            @Override
            protected View newView(Object value) {
                View view = super.newView(value);
                if (value instanceof Program) {
                    // The programme is read from the clicked view when it is tapped, not captured
                    // here, so a view rebound to another programme reports the new one. The cast
                    // assumes the superclass creates programme views as EPGItem.
                    view.setOnClickListener(v -> BusProvider.getInstance().post(new ShowProgramDialogEvent(((EPGItem) v).getProgram())));
                }
                return view;
            }

            @Override
            protected void bindView(View view, Object value) {
                super.bindView(view, value);
                if (value instanceof Program) {
                    // Every programme binding sets a background, transparent when it is not
                    // playing, so a rebound view never keeps an old highlight. The match uses
                    // Program.equals.
                    view.setBackgroundColor(value.equals(mPlayingProgram) ? mPlayingColor : android.graphics.Color.TRANSPARENT);
                }
            }
        };
    }

    /**
     * True until a guide with at least one channel has been populated.
     */
    public boolean isEmpty() {
        return mAdapter == null || mChannelCount == 0;
    }

    /**
     * Scrolls the guide so that the current time of day is half an hour from its left edge.
     */
    public void scrollToNow() {
        int minute = Data.getInstance().getNow().getMinuteOfDay();
        // For example, 14:30 is minute 870; with 200 px per hour, x = 870*200/60 - 100 = 2800. The
        // vertical position is kept. Before 00:30 the result is negative.
        mScrollView.scrollTo(minute * mHourPx / 60 - mHourPx / 2, mScrollView.getScrollY());
    }

    public void setPlayingProgram(Program program) {
        mPlayingProgram = program;
        if (mAdapter != null) {
            // Rebinding runs bindView again, which moves the highlight.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setProgressVisible(boolean visible) {
        mProgress.setVisibility(visible ? VISIBLE : GONE);
    }
}
