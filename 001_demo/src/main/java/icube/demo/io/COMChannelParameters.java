/*
 * Holds a serial port name and baud rate as public fields.
 */
package icube.demo.io;

public final class COMChannelParameters {
    public String    PortName;
    public int       Baud;

    public COMChannelParameters(String _portName, int _baud) {
        PortName = _portName;
        Baud     = _baud;
    }
}
