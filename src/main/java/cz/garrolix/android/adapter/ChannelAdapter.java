package cz.garrolix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.garrolix.android.R;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;

import java.util.List;

/**
 * Channel list: one row per channel with its logo, name and the programme now on air; the row of
 * the playing channel is marked. The adapter shows the list it was given, so addAll and clearData
 * change the caller's list too.
 */
public class ChannelAdapter extends BaseAdapter {
    Context mContext;
    private List<Channel> mChannels;
    private Integer mPlayingPosition;
    private Channel mPlayingChannel;

    public ChannelAdapter(Context context, List<Channel> channels, Integer playingPosition) {
        mContext = context;
        mChannels = channels;
        mPlayingPosition = playingPosition;
        // The channel is remembered, so the marker follows it when the list is replaced.
        if (playingPosition != null && playingPosition >= 0 && playingPosition < channels.size()) {
            mPlayingChannel = channels.get(playingPosition);
        }
    }

    /**
     * Row layout; the grid variant gives its cell instead.
     */
    protected int getLayoutId() {
        return R.layout.channel_row;
    }

    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(getLayoutId(), parent, false);

            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.channel_logo);
            holder.name = (TextView) convertView.findViewById(R.id.channel_name);
            // The grid cell has no programme line.
            holder.program = (TextView) convertView.findViewById(R.id.channel_program);
            holder.playing = convertView.findViewById(R.id.channel_playing);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = mChannels.get(position);

        boolean isPlaying = mPlayingPosition != null && mPlayingPosition == position;
        holder.playing.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        holder.name.setSelected(isPlaying);

        // Channels that cannot be played (shown only with the show-disabled setting) are greyed.
        boolean playable = channel.locked == Channel.Locked.NONE || channel.locked == Channel.Locked.PIN;
        holder.name.setEnabled(playable);
        holder.name.setText(channel.title);

        Picasso.with(mContext).load(channel.logoUrl).into(holder.logo);

        if (holder.program != null) {
            // Read on every bind, so the minute refresh of the list moves on to the next programme.
            Program program = Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(channel);
            holder.program.setEnabled(playable);
            holder.program.setText(program != null ? program.title : "");
        }

        return convertView;
    }

    /**
     * Replaces the shown channels. The caller notifies the list.
     */
    public void addAll(List<Channel> channels) {
        mChannels.clear();
        mChannels.addAll(channels);
    }

    /**
     * Finds the playing channel again in the current list, e.g. after addAll.
     */
    public void setPlayingProgramPosition() {
        setPlayingProgramPosition(mPlayingChannel);
    }

    /**
     * Marks the given channel as playing; a channel not in the list marks no row.
     */
    public void setPlayingProgramPosition(Channel channel) {
        mPlayingChannel = channel;
        int position = channel != null ? mChannels.indexOf(channel) : -1;
        mPlayingPosition = position >= 0 ? position : null;
    }

    public Integer getPlayingProgramPosition() {
        return mPlayingPosition;
    }

    /**
     * No row is marked as playing afterwards.
     */
    public void invalidateCurrentChannel() {
        mPlayingChannel = null;
        mPlayingPosition = null;
    }

    public void clearData() {
        invalidateCurrentChannel();
        mChannels.clear();
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
        TextView program;
        View playing;
    }
}
