package cz.garrolix.android.event;

/**
 * Bus event with no payload, posted when audio is about to become noisy (headphones unplugged).
 */
public class MusicNoisyEvent {
    public MusicNoisyEvent(){}
}
