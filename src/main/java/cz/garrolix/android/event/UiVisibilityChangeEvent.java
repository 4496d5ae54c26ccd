package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when the system UI visibility is changed.
 */
public class UiVisibilityChangeEvent {
    public UiVisibilityChangeEvent(){}
}
