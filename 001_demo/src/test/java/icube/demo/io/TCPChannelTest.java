/*
 * Checks TCPChannel against a ServerSocket on the loopback address. The first test opens the
 * channel, passes one byte each way and closes it, checking isOpen and getID at each stage; the
 * second shows that open and close on a port with nothing listening both throw a TCP-kind
 * ChannelException whose message names the failing method.
 */
package icube.demo.io;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TCPChannelTest {
    @Test
    void openCarriesBytesBothWaysThenCloses() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TCPChannel channel = new TCPChannel("127.0.0.1", server.getLocalPort());
            channel.open(1000);
            assertTrue(channel.isOpen());
            assertTrue(channel.getID().contains(Integer.toString(server.getLocalPort())), channel.getID());
            // Accepting after open works because the connection is already made and waits in the
            // backlog.
            try (Socket peer = server.accept()) {
                channel.getOutputStream().write(0x7E);
                assertEquals(0x7E, peer.getInputStream().read());
                peer.getOutputStream().write(0x42);
                assertEquals(0x42, channel.getInputStream().read());
            }
            channel.close();
            assertFalse(channel.isOpen());
            // Once closed, the ID no longer shows the port but ends with not connected.
            assertTrue(channel.getID().endsWith("not connected"), channel.getID());
        }
    }

    @Test
    void failuresAreTcpChannelExceptions() throws Exception {
        int port;
        // Binding and at once releasing a port usually leaves nothing listening on it, so the
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        TCPChannel channel = new TCPChannel("127.0.0.1", port);
        // close on a channel that was never opened throws as well, with close() named in the
        // message.
        ChannelException e = assertThrows(ChannelException.class, () -> channel.close());
        assertTrue(e.getMessage().startsWith("ChannelException(TCP) - close() - "), e.getMessage());
        e = assertThrows(ChannelException.class, () -> channel.open(1000));
        assertEquals(ChannelException.ChannelExceptionKind.TCP, e.kind);
        assertTrue(e.getMessage().startsWith("ChannelException(TCP) - open() - "), e.getMessage());
        assertFalse(channel.isOpen());
    }
}
