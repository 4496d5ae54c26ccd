package cz.garrolix.android.adapter;

import android.content.Context;

import cz.garrolix.android.R;
import cz.garrolix.android.core.model.Channel;

import java.util.List;

/**
 * Grid variant of ChannelAdapter: each cell shows the logo and the name, the playing channel's
 * cell is highlighted.
 */
public class ChannelAdapterGrid extends ChannelAdapter {

    public ChannelAdapterGrid(Context context, List<Channel> channels, Integer playingPosition) {
        super(context, channels, playingPosition);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.channel_grid_item;
    }
}
