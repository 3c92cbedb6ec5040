/*
 * Public-field container for client and server MAC address values, the server address size and
 * callbacks.
 */
package icube.ezhdlc;

/**
 * HDLC parameters
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class HDLCParameters {

    public short ClientMACAddress;
    public int ServerAddressSize;
    public short ServerUpperMACAddressValue;
    public short ServerLowerMACAddressValue;
    public ICallbacks Callbacks;
}
