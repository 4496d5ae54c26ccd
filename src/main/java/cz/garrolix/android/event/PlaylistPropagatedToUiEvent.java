package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when the channel lists show the parsed playlist.
 */
public class PlaylistPropagatedToUiEvent {
    public PlaylistPropagatedToUiEvent(){}
}
