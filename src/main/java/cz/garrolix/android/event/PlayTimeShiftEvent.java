package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Program;

/**
 * Requests timeshift playback of a program.
 */
public class PlayTimeShiftEvent extends PlaybackEvent {
    /**
     * Program to play in timeshift; passed as given, without any null check.
     */
    public Program program;

    public PlayTimeShiftEvent(Program program) {
        this.program = program;
    }
}
