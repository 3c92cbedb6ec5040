/*
 * Hooks receiving raw sent and received bytes and state changes.
 */
package icube.ezhdlc;

public interface ICallbacks {
    void onSentStream(byte[] bytes);
    void onReceivedStream(byte[] bytes);
    void onStateChange(HDLCProtocolState newState);
}
