package cz.garrolix.android.event;

/**
 * Bus event posted when the video starts (true) or pauses (false).
 */
public class VideoPlayingEvent {

    public boolean isVideoPlaying;

    public VideoPlayingEvent(boolean isVideoPlaying) {
        this.isVideoPlaying = isVideoPlaying;
    }
}
