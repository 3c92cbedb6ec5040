/*
 * Returns a fixed name and edition string for display.
 */
package icube.ezhdlc;

public final class Version {
    public static String getVersionStr() {
        return "icube.ezhdlc, Trial Version - 4.0.0";
    }
}
