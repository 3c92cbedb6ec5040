/*
 * Link states: NDM after construction or disconnect, NRM after connect.
 */
package icube.ezhdlc;

public enum HDLCProtocolState {
    NDM,
    NRM
}
