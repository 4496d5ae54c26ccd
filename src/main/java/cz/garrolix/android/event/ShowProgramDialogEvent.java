/*
 * Bus event that EpgFragment handles by opening a ProgramDialogFragment for this program.
 */
package cz.garrolix.android.event;

import cz.garrolix.android.core.model.Program;

public class ShowProgramDialogEvent {

    public Program program;

    public ShowProgramDialogEvent(Program program) {
        this.program = program;
    }
}
