package cz.garrolix.android.core.bus.event;

import org.joda.time.DateTime;

public class EpgParsedEvent {
    // Actual date of parsed EPG
    public DateTime date;

    /**
     * Stores the given date as is; the field stays public and mutable.
     */
    public EpgParsedEvent(DateTime date) {
        this.date = date;
    }
}
