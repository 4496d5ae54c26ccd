package cz.garrolix.android.event;

import cz.garrolix.android.media.MediaPlayback;

/**
 * Bus event asking the video view to play the given playback.
 */
public class SchedulePlayEvent {

    public MediaPlayback playback;

    public SchedulePlayEvent(MediaPlayback playback) {
        this.playback = playback;
    }
}
