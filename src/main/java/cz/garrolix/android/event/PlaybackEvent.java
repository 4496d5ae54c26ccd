package cz.garrolix.android.event;

/**
 * Base of the bus events requesting playback. isMobileDataOk is set once the user has
 * agreed to play over mobile data, so the event can be posted again without asking.
 */
public class PlaybackEvent {

    public boolean isMobileDataOk = false;

}
