/*
 * Drives HDLCProtocol with scripted peer frames and checks the frames it writes. protocol() builds
 * client parameters and an input stream that plays the given replies in turn; everything written
 * lands in sent, and sentFrames cuts that back into Frame objects. The callbacks record each state
 * change in states and each received stream in received, so the tests can check which events fired
 * and in what order. The tests cover connect and its failures, disconnect, request segmentation,
 * joined responses, recovery from lost, garbled or RNR replies, exchange failures and pushed data.
 */
package icube.ezhdlc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HDLCProtocolTest {
    private static final FrameAddress CLIENT = new FrameAddress((short) 0x10, (short) 0, 1);
    private static final FrameAddress SERVER = new FrameAddress((short) 0x01, (short) 0, 1);
    private static final byte[] NO_REPLY = {};
    /**
     * A bare UA with no information field, enough where only the connect itself matters.
     */
    private static final byte[] UA = frame(Frame.FrameKind.UA, 0, 0, false, null);

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final List<HDLCProtocolState> states = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();

    /** The peer's frames, one per exchange; NO_REPLY gives one end of stream. */
    private HDLCProtocol protocol(final byte[]... replies) {
        HDLCParameters parameters = new HDLCParameters();
        parameters.ClientMACAddress = 0x10;
        parameters.ServerAddressSize = 1;
        parameters.ServerUpperMACAddressValue = 1;
        parameters.Callbacks = new ICallbacks() {
            public void onSentStream(byte[] bytes) { }
            public void onReceivedStream(byte[] bytes) { received.add(bytes); }
            public void onStateChange(HDLCProtocolState newState) { states.add(newState); }
        };
        // Serves the current reply byte by byte and moves to the next when it runs out. An empty
        // reply gives a single -1 and then play resumes: with replies UA, empty, RR, the read
        // after UA's last byte returns -1 and the next one returns RR's first byte. After the last
        // reply every read returns -1.
        InputStream in = new InputStream() {
            int reply, pos;
            public int read() {
                while (reply < replies.length && pos == replies[reply].length) {
                    pos = 0;
                    if (replies[reply++].length == 0)
                        return -1;
                }
                // Masked to 0..255 so a byte never looks like end of stream.
                return reply < replies.length ? replies[reply][pos++] & 0xFF : -1;
            }
        };
        return new HDLCProtocol(parameters, in, sent);
    }

    private static byte[] frame(Frame.FrameKind kind, int rsn, int ssn, boolean segmented, byte[] data) {
        // Scripted frames go from SERVER to CLIENT, the reverse of the frames the protocol writes.
        Frame frame = new Frame(kind, SERVER, CLIENT, (byte) rsn, (byte) ssn);
        frame.Segmented = segmented;
        frame.Data = data;
        return frame.getPDUByteStream();
    }

    private static byte[] bytes(String hex) throws Exception {
        return Utils.hexStringToBytes(hex);
    }

    private List<Frame> sentFrames() throws Exception {
        List<Frame> frames = new ArrayList<>();
        byte[] all = sent.toByteArray();
        for (int i = 0; i < all.length;) {
            // Frame size comes from the format field: its low three bits and the next byte give
            // the length without the two flags, hence +2; for example A0 07 gives 9 bytes. Frames
            // are taken as back to back, each with its own flags.
            int size = ((all[i + 1] & 0x07) << 8) + (all[i + 2] & 0xFF) + 2;
            Frame frame = new Frame();
            frame.setFromPduByteStr(Arrays.copyOfRange(all, i, i + size));
            frames.add(frame);
            i += size;
        }
        return frames;
    }

    @Test
    void connectTakesUaParametersAndSplitsRequestsByThem() throws Exception {
        // transmit field 10 bytes, receive field 128 (two-byte value), windows 1
        byte[] ua = frame(Frame.FrameKind.UA, 0, 0, false, bytes("81800D 06010A 05020080 070101 080101"));
        HDLCProtocol hdlc = protocol(ua, frame(Frame.FrameKind.RR, 1, 0, false, null),
                frame(Frame.FrameKind.RR, 2, 0, false, null),
                frame(Frame.FrameKind.I, 3, 0, false, bytes("E6E700 C4")));
        hdlc.connect();
        assertEquals(HDLCProtocolState.NRM, hdlc.getState());
        assertEquals(Arrays.asList(HDLCProtocolState.NRM), states);
        // The 20-byte request plus the 3-byte LLC prefix E6E600 gives 23 bytes, which the 10-byte
        // limit splits into 10, 10 and 3; the prefix is stripped from the answer, leaving C4.
        assertArrayEquals(bytes("C4"), hdlc.sendReceive(new byte[20]));
        List<Frame> frames = sentFrames();
        assertEquals(Frame.FrameKind.SNRM, frames.get(0).Kind);
        int[] sizes = { 10, 10, 3 };
        for (int i = 0; i < 3; i++) {
            Frame request = frames.get(i + 1);
            assertEquals(Frame.FrameKind.I, request.Kind);
            assertEquals(sizes[i], request.Data.length);
            assertEquals(i, request.SSequenceNr);
            assertEquals(i < 2, request.Segmented);
        }
        assertArrayEquals(bytes("E6E600"), Arrays.copyOf(frames.get(1).Data, 3));
    }

    @Test
    void connectFailures() throws Exception {
        String[] messages = { "No response to SNRM", "Unexpected response to SNRM frame", "Illegal UA data" };
        // Replies in turn: end of stream, a DM, and a UA whose information field the parser
        // rejects; each time the state stays NDM and no state callback fires.
        byte[][] replies = { NO_REPLY, frame(Frame.FrameKind.DM, 0, 0, false, null),
                frame(Frame.FrameKind.UA, 0, 0, false, bytes("818003 090100")) };
        for (int i = 0; i < messages.length; i++) {
            HDLCProtocol hdlc = protocol(replies[i]);
            EzHdlcException e = assertThrows(EzHdlcException.class, hdlc::connect);
            assertEquals("EzHdlcException(HDLC) - " + messages[i], e.getMessage());
            assertEquals(HDLCProtocolState.NDM, hdlc.getState());
        }
        assertTrue(states.isEmpty());
    }

    @Test
    void disconnectGivesNdmEvenWithNoReply() throws Exception {
        // Only UA is scripted, so the DISC meets end of stream, yet disconnect still goes to NDM
        // and reports it.
        HDLCProtocol hdlc = protocol(UA);
        hdlc.connect();
        hdlc.disconnect();
        assertEquals(HDLCProtocolState.NDM, hdlc.getState());
        assertEquals(Arrays.asList(HDLCProtocolState.NRM, HDLCProtocolState.NDM), states);
        assertEquals(Frame.FrameKind.DISC, sentFrames().get(1).Kind);
    }

    @Test
    void segmentedResponseIsJoinedAndPollSendsRr() throws Exception {
        HDLCProtocol hdlc = protocol(UA, frame(Frame.FrameKind.I, 1, 0, true, bytes("E6E700 C401")),
                frame(Frame.FrameKind.I, 1, 1, false, bytes("C100")), frame(Frame.FrameKind.RR, 1, 0, false, null));
        hdlc.connect();
        assertArrayEquals(bytes("C401C100"), hdlc.sendReceive(bytes("C0")));
        hdlc.poll();
        List<Frame> frames = sentFrames();
        assertEquals(4, frames.size());
        for (Frame rr : frames.subList(2, 4)) {
            assertEquals(Frame.FrameKind.RR, rr.Kind);
            assertTrue(rr.PollFinal);
        }
        assertEquals(1, frames.get(2).RSequenceNr);
        assertEquals(2, frames.get(3).RSequenceNr);
    }

    @Test
    void rnrLostAndGarbledRepliesAreRecovered() throws Exception {
        // Flipping a byte 4 from the end hits the last data byte, so the FCS no longer matches.
        byte[] answer = frame(Frame.FrameKind.I, 1, 0, false, bytes("E6E700 C4"));
        byte[] garbled = answer.clone();
        garbled[garbled.length - 4] ^= 0x01;
        // After the lost reply the client polls with RR; the peer's RR with receive number 0
        // acknowledges nothing, so the request goes again. The garbled answer, the RNR and the RR
        // each lead to another RR poll, and the answer comes on the last one, giving seven frames
        // sent.
        HDLCProtocol hdlc = protocol(UA, NO_REPLY, frame(Frame.FrameKind.RR, 0, 0, false, null), garbled,
                frame(Frame.FrameKind.RNR, 1, 0, false, null), frame(Frame.FrameKind.RR, 1, 0, false, null), answer);
        hdlc.connect();
        assertArrayEquals(bytes("C4"), hdlc.sendReceive(bytes("C0")));
        List<Frame> frames = sentFrames();
        Frame.FrameKind[] kinds = { Frame.FrameKind.SNRM, Frame.FrameKind.I, Frame.FrameKind.RR, Frame.FrameKind.I,
                Frame.FrameKind.RR, Frame.FrameKind.RR, Frame.FrameKind.RR };
        assertEquals(kinds.length, frames.size());
        for (int i = 0; i < kinds.length; i++)
            assertEquals(kinds[i], frames.get(i).Kind, "frame " + i);
        // the RR that acknowledged nothing new brought the request again
        assertArrayEquals(frames.get(1).Data, frames.get(3).Data);
        assertEquals(0, frames.get(3).SSequenceNr);
    }

    @Test
    void exchangeFailures() throws Exception {
        String[] messages = { "Max retry reached", "LLC prefix missing in Response", "IS synch lost" };
        byte[][] replies = { NO_REPLY, frame(Frame.FrameKind.I, 1, 0, false, bytes("E6E600 C4")),
                frame(Frame.FrameKind.I, 1, 3, false, bytes("E6E700 C4")) };
        for (int i = 0; i < messages.length; i++) {
            // Cleared for each case, so the count below covers only this connection.
            sent.reset();
            HDLCProtocol hdlc = protocol(UA, replies[i]);
            hdlc.connect();
            EzHdlcException e = assertThrows(EzHdlcException.class, () -> hdlc.sendReceive(bytes("C0")));
            assertEquals("EzHdlcException(HDLC) - " + messages[i], e.getMessage());
            if (i == 0) // SNRM, the request, then five RR polls
                assertEquals(1 + 1 + 5, sentFrames().size());
        }
    }

    @Test
    void pushedDataComesPlainOrJoinedFromGbtBlocks() throws Exception {
        // Each UI frame carries the E6E700 prefix. The first holds a plain APDU; the others hold
        // general block transfer blocks whose second byte 0x80 marks the last block and whose next
        // two bytes give the block number.
        HDLCProtocol hdlc = protocol(UA, ui("0F0000000109"), ui("E0000001000002AABB"), ui("E0800002000001CC"),
                ui("E0000001000001AA"), ui("E0000003000001BB"), ui("E0800001000001DD"));
        // getPushedAPDU skips the UA, which comes before any UI frame, yet reports it through
        // onReceivedStream.
        assertArrayEquals(bytes("0F0000000109"), hdlc.getPushedAPDU());
        // the skipped UA is reported once, then the UI frame
        assertEquals(2, received.size());
        assertArrayEquals(UA, received.get(0));
        assertArrayEquals(bytes("AABBCC"), hdlc.getPushedAPDU());
        // block 3 after block 1 throws the collected blocks away
        assertArrayEquals(bytes("DD"), hdlc.getPushedAPDU());
        // Once all replies are used up, end of stream yields null.
        assertNull(hdlc.getPushedAPDU());
    }

    private static byte[] ui(String apdu) throws Exception {
        return frame(Frame.FrameKind.UI, 0, 0, false, bytes("E6E700" + apdu));
    }
}
