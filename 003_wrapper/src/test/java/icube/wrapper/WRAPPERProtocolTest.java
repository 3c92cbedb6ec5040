/*
 * Runs WRAPPERProtocol over a fixed reply in a ByteArrayInputStream and a ByteArrayOutputStream
 * that captures what it sends. The callbacks copy every sent and received stream into their own
 * buffers, so a test can check that the wire bytes and the reported bytes agree. One test checks
 * the header built for a request and the payload taken from a reply; the other checks that a bad
 * field in the reply header is rejected with its own message.
 */
package icube.wrapper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class WRAPPERProtocolTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ByteArrayOutputStream seenSent = new ByteArrayOutputStream();
    private final ByteArrayOutputStream seenReceived = new ByteArrayOutputStream();

    private WRAPPERProtocol wrapper(byte[] reply) {
        WRAPPERParameters parameters = new WRAPPERParameters();
        parameters.ClientAddress = 0x10;
        parameters.ServerAddress = 0x0001;
        parameters.Callbacks = new ICallbacks() {
            public void onSentStream(byte[] stream) { seenSent.write(stream, 0, stream.length); }
            public void onReceivedStream(byte[] stream) { seenReceived.write(stream, 0, stream.length); }
        };
        return new WRAPPERProtocol(parameters, new ByteArrayInputStream(reply), sent);
    }

    @Test
    void headerIsSentAndPayloadReturned() throws Exception {
        // Reply header: version 1, source 1 (the server), destination 0x10 (the client), payload
        // length 2, then the two payload bytes.
        byte[] reply = { 0, 1, 0, 1, 0, 0x10, 0, 2, (byte) 0xC4, 0x01 };
        assertArrayEquals(new byte[] { (byte) 0xC4, 0x01 }, wrapper(reply).sendReceive(new byte[] { (byte) 0xC0, 0x01, 0x02 }));
        // The request header swaps the addresses: source 0x10, destination 1, and length 3 for the
        // three payload bytes.
        byte[] request = { 0, 1, 0, 0x10, 0, 1, 0, 3, (byte) 0xC0, 0x01, 0x02 };
        assertArrayEquals(request, sent.toByteArray());
        assertArrayEquals(request, seenSent.toByteArray());
        assertArrayEquals(reply, seenReceived.toByteArray());
    }

    @Test
    void wrongRepliesAreRejected() {
        // Each reply breaks one field: version 2, source 2, destination 0x11 (17), or a length of
        // 2 with only one payload byte, which is reported as a timeout.
        byte[][] replies = { { 0, 2, 0, 1, 0, 0x10, 0, 0 }, { 0, 1, 0, 2, 0, 0x10, 0, 0 }, { 0, 1, 0, 1, 0, 0x11, 0, 0 },
                { 0, 1, 0, 1, 0, 0x10, 0, 2, 0 } };
        String[] messages = { "Unexpected wrapper version: 2", "Unexpected source address: 2",
                "Unexpected destination address: 17", "Timeout - no response from server" };
        for (int i = 0; i < replies.length; i++) {
            byte[] reply = replies[i];
            WRAPPERException e = assertThrows(WRAPPERException.class, () -> wrapper(reply).sendReceive(new byte[1]));
            // The expected message has no space after the dash.
            assertEquals("WRAPPERException -" + messages[i], e.getMessage());
        }
    }
}
