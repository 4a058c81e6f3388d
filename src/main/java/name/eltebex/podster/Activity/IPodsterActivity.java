package name.eltebex.podster.Activity;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;

/*
 * Активити, которая показывает подробности о подкасте и программе.
 */
public interface IPodsterActivity {
    /**
     * Shows the details of one podcast; showProgramInfo does the same for a program.
     */
    public void showTrackInfo(Podcast podcast);

    public void showProgramInfo(Program program);
}
