/*
 * Implements IChannel over a TCP socket. The constructor checks only that the host resolves. open
 * creates and connects the socket and stores it in socket_. The stream getters, isOpen, getID and
 * close all read that field. Every failure is raised through throwTCPException as a
 * ChannelException of kind TCP.
 */
package icube.demo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPChannel implements IChannel {

    private String  host_;       
    private int     port_;       
    private String  ID_;
    private Socket  socket_;

    //--------        --------        --------        --------        --------
    public TCPChannel(String _host, int _port) throws ChannelException {
        host_       = _host        ; 
        port_       = _port        ; 
        try {
            // The resolved address is discarded. The lookup only makes an unknown host fail at
            // construction instead of at open.
            InetAddress.getByName(_host);
        } catch (UnknownHostException e) {
            throwTCPException("TCPChannel() - UnknownHostException");
        } 
    }

    //--------        --------        --------        --------        --------
    @Override
    public InputStream getInputStream() throws IOException {
        // socket_ is null until open runs, so calling this earlier throws NullPointerException.
        return socket_.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket_.getOutputStream();
    }

    @Override
    public boolean isOpen() {
        if (socket_ != null) {
            // A failed open leaves an unconnected socket in socket_, so this still returns false.
            if (socket_.isConnected())
                return true;
        }
        return false;
    }

    @Override
    public void close() throws ChannelException {
        try {
            socket_.close();
            // Clearing the field makes isOpen false and getID show the unconnected form. Calling
            // close before open fails on the null socket and is reported as a TCP exception.
            socket_ = null;
        } catch (Exception e) {
            throwTCPException("close() - " + e.getMessage());
        }

    }

    @Override
    public String getID() {
        if (socket_ != null) {
            ID_ = socket_.toString();
        } else {
            ID_ = host_ + ":" + port_ + "not connected";
        }
        return ID_;
    }

    //--------        --------        --------        --------        --------
    @Override
    public void open(int timeout) throws ChannelException {
        try {
            socket_ = new Socket();
            socket_.bind(null);
            // The same timeout, in milliseconds, limits the connect and then each read.
            socket_.connect(new InetSocketAddress(host_, port_), timeout);
            socket_.setSoTimeout(timeout);
        } catch (Exception e) {
            throwTCPException("open() - " + e.getMessage());
        }
    }

    //--------        --------        --------        --------        --------
    private void throwTCPException(String message) throws ChannelException {
        throw new ChannelException(message, ChannelException.ChannelExceptionKind.TCP);
    }
}
