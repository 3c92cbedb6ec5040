/*
 * Holds a TCP host name and port number as public fields.
 */
package icube.demo.io;

public final class TCPChannelParameters {
    public String    Host;
    public int       Port;

    public TCPChannelParameters(String _host, int _port) {
        Host     = _host;
        Port     = _port;
    }

}
