package icube.ezhdlc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FrameTest {
    /**
     * One-byte client address 0x73, used as the source of every frame in the first test.
     */
    private static final FrameAddress CLIENT = new FrameAddress((short) 0x73, (short) 0, 1);
    private static final byte[] DATA = { (byte) 0xE6, (byte) 0xE6, 0, 1, 2 };

    @Test
    void everyKindAndAddressSizeDecodesAsEncoded() throws Exception {
        // Server addresses with 1, 2 and 4 byte sizes, so that every address length the decoder
        // handles is covered.
        FrameAddress[] servers = { new FrameAddress((short) 0x41, (short) 0, 1),
                new FrameAddress((short) 0x01, (short) 0x7F, 2), new FrameAddress((short) 0x3FFF, (short) 0x2041, 4) };
        for (Frame.FrameKind kind : new Frame.FrameKind[] { Frame.FrameKind.I, Frame.FrameKind.RR, Frame.FrameKind.RNR,
                Frame.FrameKind.SNRM, Frame.FrameKind.UA, Frame.FrameKind.DISC, Frame.FrameKind.DM, Frame.FrameKind.UI,
                Frame.FrameKind.FRMR }) {
            for (FrameAddress server : servers) {
                Frame sent = new Frame(kind, CLIENT, server, (byte) 5, (byte) 3);
                boolean withData = kind == Frame.FrameKind.I || kind == Frame.FrameKind.UI;
                if (withData) {
                    sent.Data = DATA;
                    sent.Segmented = true;
                }
                Frame got = new Frame();
                got.setFromPduByteStr(sent.getPDUByteStream());
                String what = kind + " to " + server;
                assertEquals(kind, got.Kind, what);
                assertEquals(server.toString(), got.DstAddress.toString(), what);
                assertEquals(CLIENT.toString(), got.SrcAddress.toString(), what);
                // PollFinal is never set here, yet every decoded frame must have it set.
                assertTrue(got.PollFinal, what);
                assertEquals(withData, got.Segmented, what);
                // Frames without data must decode to null Data, not to an empty array.
                assertArrayEquals(withData ? DATA : null, got.Data, what);
                if (kind == Frame.FrameKind.I || kind == Frame.FrameKind.RR || kind == Frame.FrameKind.RNR)
                    assertEquals(5, got.RSequenceNr, what);
                if (kind == Frame.FrameKind.I)
                    assertEquals(3, got.SSequenceNr, what);
            }
        }
    }

    @Test
    void brokenFramesAreRejectedWithTheirMessage() {
        // Both addresses are one byte, so the offsets in the layout comment below hold: byte 2 is
        // the low length byte, byte 6 starts the HCS, and the last three bytes are the FCS and the
        // closing flag.
        Frame frame = new Frame(Frame.FrameKind.I, CLIENT, CLIENT, (byte) 0, (byte) 0);
        frame.Data = DATA;
        byte[] good = frame.getPDUByteStream();
        // flag, format (2), addresses (2), control, HCS (2), data, FCS (2), flag
        assertRejected(good, 0, "Illegal opening flag");
        assertRejected(good, 2, "Illegal length");
        assertRejected(good, 6, "Illegal HCS");
        assertRejected(good, good.length - 3, "Illegal FCS");
        assertRejected(good, good.length - 1, "Illegal closing flag");
    }

    private static void assertRejected(byte[] good, int index, String message) {
        byte[] bad = good.clone();
        // Flips bit 0 only; for example, the opening flag 0x7E becomes 0x7F.
        bad[index] ^= 0x01;
        EzHdlcException e = assertThrows(EzHdlcException.class, () -> new Frame().setFromPduByteStr(bad));
        assertEquals(EzHdlcException.EzHdlcExceptionKind.Frame, e.kind);
        assertTrue(e.getMessage().startsWith("EzHdlcException(Frame) - " + message), e.getMessage());
    }
}
