package cz.garrolix.android.event;

import cz.garrolix.android.media.MediaPlayback;

/**
 * Bus event posted when a playback starts, carrying that playback.
 */
public class ChannelChangedEvent {

    public MediaPlayback mPlayback;

    public ChannelChangedEvent(MediaPlayback playback) {
        this.mPlayback = playback;
    }
}
