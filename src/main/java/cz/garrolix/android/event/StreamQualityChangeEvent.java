package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when the user picks another stream quality.
 */
public class StreamQualityChangeEvent {
    public StreamQualityChangeEvent(){}
}
