/*
 * Carries a recording together with a timeshift for a PIN prompt. Both fields are final, so the
 * pair is fixed when the event is built.
 */
package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.TimeShift;

public class ShowPinDialogEvent {
    public final Record record;
    public final TimeShift timeShift;

    public ShowPinDialogEvent(Record record, TimeShift timeShift) {
        this.record = record;
        this.timeShift = timeShift;
    }
}
