/*
 * Playback event asking for the given channel to be played as live radio.
 */
package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Channel;

public class PlayLiveRadioEvent extends PlaybackEvent {

    public Channel channel;

    public PlayLiveRadioEvent(Channel channel) {
        this.channel = channel;
    }
}
