/*
 * Final fields, but the list is stored as given, so whoever built it can still change its
 * contents.
 */
package detector;

import java.util.List;

/**
 * The layout of a detector session: area 0 is the face oval, area 1 the movement control area.
 */
public class SessionResult {
    public final List<MovementControlParams> areas;
    public final int sectorCount;

    public SessionResult(List<MovementControlParams> areas, int sectorCount) {
        this.areas = areas;
        this.sectorCount = sectorCount;
    }
}
