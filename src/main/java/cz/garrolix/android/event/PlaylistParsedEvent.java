package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when the playlist has been downloaded and parsed.
 */
public class PlaylistParsedEvent {
    public PlaylistParsedEvent(){}
}
