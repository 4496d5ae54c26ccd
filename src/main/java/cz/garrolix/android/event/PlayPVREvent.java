/*
 * A PlaybackEvent subtype whose only payload is the Record it refers to.
 */
package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Record;

/**
 * Requests playback of a recording.
 */
public class PlayPVREvent extends PlaybackEvent {
    public Record record;

    public PlayPVREvent(Record record) {
        this.record = record;
    }
}
