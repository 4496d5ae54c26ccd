/*
 * Lays out a one-day program guide as a grid, with channels as rows and minutes of the day along
 * the horizontal axis, plus a header row of hour labels, a logo column and a now line. The
 * constructor loads each channel's programs for the day into a map, paints stripes behind even
 * rows and sizes the content to the full grid. For each visible window, getElements turns that map
 * into positioned elements, each carrying a Program, Channel, Integer hour, LINE or VOID value.
 * newView then picks a view by the value's type, and bindView fills it.
 */
package cz.garrolix.android.ui.twodadapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.garrolix.android.R;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.ui.twodadapter.widget.TwoDScrollView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class EPGAdapter<V extends View, Value> extends TwoDAdapter<V, Value> {

    private Context mContext;

    private List<Channel> mChannels;
    private SimpleArrayMap<Channel, List<Program>> mChannelProgramMap;

    private DateTime mDayStart;

    private final double mHourPx;
    private final int mElementHeightPx;
    private final int mHourHeightPx;
    private final int mChannelWidthPx;
    private final int mLineWidthPx;

    private int mPlayingColor;
    private int mPrimaryTextColor;
    private int mBgColor;
    private int mTransparentColor;
    private int mChannelPadding;

    /**
     * A bare sentinel that matches none of the types newView tests, so it falls to the last branch
     * and gets the now-line view.
     */
    private static final Object LINE = new Object();
    /**
     * This is the nested Void declared below, which shadows java.lang.Void in this class, so the
     * instanceof Void test in newView matches this instance.
     */
    private static final Void VOID = new Void();

    private int mParentWidth;
    private int mParentHeight;

    public EPGAdapter(TwoDScrollView scrollView, FrameLayout content, Context context, DateTime dayStart, List<Channel> channels) {
        super(scrollView, content);

        mContext = context;
        // Truncated to midnight so that getElements can compare it with other times'
        // withTimeAtStartOfDay.
        mDayStart = dayStart.withTimeAtStartOfDay();
        mChannels = channels;

        Resources res = context.getResources();

        mHourPx = res.getDimensionPixelSize(R.dimen.epg_hour_width);
        mElementHeightPx = res.getDimensionPixelSize(R.dimen.epg_item_height);
        // The hour header row is half a channel row tall, and logos are square because they are as
        // wide as a row is tall.
        mHourHeightPx = mElementHeightPx / 2;
        mChannelWidthPx = mElementHeightPx;
        mLineWidthPx = res.getDimensionPixelSize(R.dimen.epg_stroke_width);
        mChannelPadding = res.getDimensionPixelSize(R.dimen.epg_channel_logo_padding_horizontal);

        mPlayingColor = res.getColor(R.color.epg_line_playing);
        mPrimaryTextColor = res.getColor(R.color.text_primary);
        mBgColor = res.getColor(R.color.epg_background);
        mTransparentColor = res.getColor(android.R.color.transparent);

        int channelsSize = channels.size();

        // Covers the whole day plus the logo column. For example, 200 px per hour and 100 px rows
        // give 24*200+100 = 4900 px wide and, for 10 channels, 10*100+50 = 1050 px tall.
        mParentWidth = (int) (24 * mHourPx + mChannelWidthPx);
        mParentHeight = channelsSize * mElementHeightPx + mHourHeightPx;

        mChannelProgramMap = new SimpleArrayMap<>(channelsSize);

        if(channelsSize > 0) {

            ViewGroup gridLayout = createLayer();
            int evenLinesColor = res.getColor(R.color.epg_even_line);

            for(int i = 0; i < channelsSize; i++) {

                Channel channel = channels.get(i);

                // The map is filled only here, and getElements reads it and skips any channel
                // without an entry.
                List<Program> programs = Data.getInstance().getProgramGuide().getDayProgramsOnChannel(channel, mDayStart);
                mChannelProgramMap.put(channel, programs);

                // Every other row, starting with the first, gets a stripe below the header row, at
                // the same y that getElements uses for that channel.
                if(i % 2 == 0) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mParentWidth, mElementHeightPx);
                    View v = new View(context);
                    v.setBackgroundColor(evenLinesColor);
                    // setX and setY exist only from Honeycomb on, so older versions position the
                    // stripe through margins instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        v.setX(0);
                        v.setY(mElementHeightPx * i + mHourHeightPx);
                    } else {
                        lp.leftMargin = 0 ;
                        lp.topMargin = mElementHeightPx * i + mHourHeightPx;
                    }
                    v.setLayoutParams(lp);
                    gridLayout.addView(v);
                }
            }

            content.addView(gridLayout);
        }

        // The cast requires content's existing layout params to be FrameLayout.LayoutParams, and
        // otherwise it throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
        lp.width = mParentWidth;
        lp.height = mParentHeight;
        content.setLayoutParams(lp);
    }

    /**
     * Maps a vertical range to rows: top rounds down and bottom rounds to nearest, and both are
     * clamped. For example, 100 px rows with top 250 and bottom 640 give rows 2 to 5, since the
     * subList end of 6 is exclusive. An empty channel list is returned as is.
     */
    private List<Channel> getVisibleChannels(float top, float bottom) {
        List<Channel> visibleChannels;
        if(mChannels.isEmpty()) {
            visibleChannels = mChannels;
        } else {
            int start = (int) (top / mElementHeightPx);
            int end = Math.round(bottom / mElementHeightPx);
            if(start < 0) start = 0;
            if(end > mChannels.size()) end = mChannels.size();
            visibleChannels = mChannels.subList(start, end);
        }
        return visibleChannels;
    }

    @Override
    protected ArrayList<TwoDElement<Value>> getElements(float left, float right, float top, float bottom) {

        ArrayList<TwoDElement<Value>> elements = new ArrayList<>();
        ArrayList<TwoDElement<Value>> channelElements = new ArrayList<>();

        List<Channel> visibleChannels = getVisibleChannels(top, bottom);
        int channelsSize = visibleChannels.size();

        if(channelsSize > 0) {
            // This is the same first row as in getVisibleChannels, so y lines each element up with
            // its stripe from the constructor.
            int startChannel = (int) (top / mElementHeightPx);
            for (int i = 0; i < channelsSize; i++) {

                float y = (startChannel + i) * mElementHeightPx + mHourHeightPx;

                Channel channel = visibleChannels.get(i);
                // x is the window's left edge, so logos stay pinned at the left while the grid
                // scrolls sideways.
                channelElements.add(obtain(left, y, mChannelWidthPx, mChannelWidthPx, (Value) channel, 4));

                List<Program> programs = mChannelProgramMap.get(channel);
                if(programs != null) {
                    int programsSize = programs.size();
                    if(programsSize > 0) {
                        for (int j = 0; j < programsSize; j++) {
                            Program program = programs.get(j);

                            // Times outside mDayStart are clipped to the day. A program from 23:30
                            // to 01:00 the next day gets start 1410 and end 1440, so with 200 px
                            // per hour it sits at x = 4700 plus the logo column and is 100 px
                            // wide.
                            int endTime = program.endTime.withTimeAtStartOfDay().equals(mDayStart) ? program.endTime.getMinuteOfDay() : 24*60;
                            int startTime = program.startTime.withTimeAtStartOfDay().equals(mDayStart) ? program.startTime.getMinuteOfDay() : 0;

                            float x = (float) (startTime * mHourPx / 60f + mChannelWidthPx);
                            float width = (float) (mHourPx * (endTime - startTime) / 60f);

                            // Breaking relies on each list being ordered by start time, so that no
                            // later program can start left of right.
                            if (x > right) {
                                break;
                            }

                            // A program ending left of the window is skipped, but the loop goes on
                            // to later ones.
                            if (x + width < left) {
                                continue;
                            }

                            elements.add(obtain(x, y, width, mElementHeightPx, (Value) program, 1));
                        }
                    }
                }
            }

            // Hour labels sit at the window's top, so they stay pinned while the grid scrolls
            // down. The last argument to obtain differs by element kind: 1 for programs, 2 for
            // hours, 3 for the now line, 4 for logos and 5 for the corner.
            for (int i = 0; i < 24; i++) {
                float x = (float) (mHourPx * i + mChannelWidthPx);

                if (x > right) {
                    break;
                }

                if (x + mHourPx < left) {
                    continue;
                }

                elements.add(obtain(x, top, mHourPx, mHourHeightPx, (Value) (Integer) i, 2));
            }

            // The now line is placed by the current minute of day and spans the whole visible
            // height. Only today's guide has it.
            if (Data.getInstance().getNow().withTimeAtStartOfDay().equals(mDayStart)) {
                elements.add(obtain((float) (Data.getInstance().getNow().getMinuteOfDay() * mHourPx / 60f + mChannelWidthPx),
                        top,
                        mLineWidthPx,
                        bottom - top,
                        (Value) LINE,
                        3));
            }
        }

        elements.addAll(channelElements);

        // Fills the corner where the pinned logo column and hour row meet, at the window's top
        // left, using the VOID value.
        elements.add(obtain(left,top, mChannelWidthPx, mHourHeightPx, (Value) VOID, 5));

        return elements;
    }

    @Override
    protected ViewGroup createLayer() {
        RelativeLayout layer = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mParentWidth, mParentHeight);
        layer.setLayoutParams(lp);
        layer.setBackgroundColor(mTransparentColor);
        return layer;
    }

    @Override
    protected V newView(Value value) {
        View view;

        if(value instanceof Program) {
            EPGItem epgItem = new EPGItem(mContext);
            epgItem.setBackgroundColor(mTransparentColor);
            view = epgItem;
        } else if(value instanceof Channel) {
            ImageView imageView = new ImageView(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mChannelWidthPx, mElementHeightPx);
            imageView.setLayoutParams(lp);
            imageView.setPadding(mChannelPadding, mChannelPadding, mChannelPadding, mChannelPadding);
            imageView.setBackgroundColor(mBgColor);
            view = imageView;
        } else if(value instanceof Integer) {
            TextView textView = new TextView(mContext);
            textView.setBackgroundResource(R.drawable.epg_time_background);
            textView.setPadding(mChannelPadding, 0, mChannelPadding, 0);
            view = textView;
        } else if(value instanceof Void) {
            view = new View(mContext);
            view.setBackgroundColor(mBgColor);
        } else {
            view = new View(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mChannelWidthPx, mHourHeightPx);
            view.setLayoutParams(lp);
            view.setBackgroundColor(mPlayingColor);
        }

        return (V) view;
    }

    @Override
    protected void bindView(V view, Value value) {

        if(value instanceof Program) {
            ((EPGItem) view).redraw((Program) value, false);
        } else if(value instanceof Channel) {
            ImageView imageView = (ImageView) view;

            Channel channel = (Channel) value;

            Picasso.with(mContext).load(channel.logoUrl).resizeDimen(R.dimen.epg_channel_logo, R.dimen.epg_channel_logo).into(imageView);
        } else if(value instanceof Integer) {
            TextView textView = (TextView) view;
            setTimeTextView(textView, (Integer) value);
        }
    }

    /**
     * Shows the bare hour number. Even hours use the now-line color and odd ones the primary text
     * color, so 14 is colored like the line and 15 is not.
     */
    private void setTimeTextView(TextView textView, Integer time) {
        textView.setText(String.valueOf(time));
        textView.setTextColor(time % 2 == 0 ? mPlayingColor : mPrimaryTextColor);
    }

    /**
     * Marker type for the corner element, with no members.
     */
    public static final class Void {}

}
