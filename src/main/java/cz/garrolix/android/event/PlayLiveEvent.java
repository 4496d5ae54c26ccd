/*
 * Playback event asking for the given channel to be played live.
 */
package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Channel;

public class PlayLiveEvent extends PlaybackEvent {

    public Channel channel;

    public PlayLiveEvent(Channel ch) {
        this.channel = ch;
    }

}
