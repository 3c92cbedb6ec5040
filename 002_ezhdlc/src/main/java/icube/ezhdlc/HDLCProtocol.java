package icube.ezhdlc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final public class HDLCProtocol {
    /**
     * Window sizes and info field length that apply when the UA reply leaves out the matching
     * parameter.
     */
    private final int DefaultWindowSize = 1;
    private final int DefaultInfoFieldLength = 128;
    /**
     * Number of consecutive retries sendReceive allows before it throws.
     */
    private final int RecoveryMaxRetry = 5;
    /**
     * First byte that marks pushed data as a GBT block rather than a complete APDU.
     */
    private final byte GBTTag = (byte) 0xE0;

    private ICallbacks callbacks_;
    private FrameAddress localAddress_;
    private FrameAddress remoteAddress_;
    private HDLCProtocolState state_;
    private int maxInfoFieldLengthTransmit_;
    private int maxInfoFieldLengthReceive_;
    private int windowSizeTransmit_;
    private int windowSizeReceive_;
    private byte SSN;
    private byte RSN;
    private byte[] LLCRequestPrefix = new byte[] { (byte) 0xE6, (byte) 0xE6, 0 };
    private byte[] LLCResponsePrefix = new byte[] { (byte) 0xE6, (byte) 0xE7, 0 };

    private InputStream inStream_;
    private OutputStream outStream_;

    /**
     * Fires onStateChange only on a real change, so repeated disconnects report NDM once.
     */
    private void setState(HDLCProtocolState state) {
        if (state_ != state) {
            state_ = state;
            if (callbacks_ != null)
                callbacks_.onStateChange(state_);
        }
    }

    public HDLCProtocolState getState() {
        return state_;
    }

    /**
     * Starts in NDM; the local address uses the client MAC as its upper part, with lower part 0
     * and address size 1.
     */
    public HDLCProtocol(HDLCParameters hdlcParameters, InputStream inStream, OutputStream outStream) {
        state_ = HDLCProtocolState.NDM;
        inStream_ = inStream;
        outStream_ = outStream;
        localAddress_ = new FrameAddress(hdlcParameters.ClientMACAddress, (short) 0, 1);
        remoteAddress_ = new FrameAddress(hdlcParameters.ServerUpperMACAddressValue,
                hdlcParameters.ServerLowerMACAddressValue, hdlcParameters.ServerAddressSize);
        callbacks_ = hdlcParameters.Callbacks;
    }

    /**
     * Sends SNRM with the poll bit and expects UA; an empty reply or any other frame kind throws
     * and leaves the state as it was.
     */
    public void connect() throws EzHdlcException, IOException {
        TrialWatch.CheckTimeover();
        Frame _frame = new Frame();
        _frame.Kind = Frame.FrameKind.SNRM;
        _frame.SrcAddress = localAddress_;
        _frame.DstAddress = remoteAddress_;
        _frame.PollFinal = true;
        byte[] _response;
        _response = sendReceiveBytes(_frame.getPDUByteStream());
        if (_response.length == 0)
            throwHDLCException("No response to SNRM");
        _frame.setFromPduByteStr(_response);
        if (_frame.Kind == Frame.FrameKind.UA) {
            // Defaults are set first, so parameters missing from the UA data keep them.
            maxInfoFieldLengthTransmit_ = DefaultInfoFieldLength;
            maxInfoFieldLengthReceive_ = DefaultInfoFieldLength;
            windowSizeTransmit_ = DefaultWindowSize;
            windowSizeReceive_ = DefaultWindowSize;
            if (_frame.Data != null) {
                ByteArrayInputStream _frameData = new ByteArrayInputStream(_frame.Data);
                // The first three bytes come before the parameter list and are not parsed.
                _frameData.skip(3);
                while (_frameData.available() != 0) {
                    // Each parameter is an id byte followed by a length-prefixed value; e.g. 05 01
                    // 80 sets maxInfoFieldLengthReceive_ to 128, and an unknown id aborts the
                    // connect.
                    switch (_frameData.read()) {
                        case 5:
                            maxInfoFieldLengthReceive_ = readDataInteger(_frameData);
                            break;

                        case 6:
                            maxInfoFieldLengthTransmit_ = readDataInteger(_frameData);
                            break;

                        case 7:
                            windowSizeReceive_ = readDataInteger(_frameData);
                            break;

                        case 8:
                            windowSizeTransmit_ = readDataInteger(_frameData);
                            break;

                        default:
                            throwHDLCException("Illegal UA data");
                            break;
                    }
                }
            }
            // Sequence numbers restart from zero on every new connection.
            RSN = 0;
            SSN = 0;
            setState(HDLCProtocolState.NRM);
        }
        else
            throwHDLCException("Unexpected response to SNRM frame");
    }

    /**
     * The reply is ignored, so the state becomes NDM even if the remote never answers, unless
     * sendReceiveBytes throws.
     */
    public void disconnect() throws EzHdlcException, IOException {
        Frame _frame = new Frame();
        _frame.Kind = Frame.FrameKind.DISC;
        _frame.SrcAddress = localAddress_;
        _frame.DstAddress = remoteAddress_;
        _frame.PollFinal = true;
        sendReceiveBytes(_frame.getPDUByteStream());
        setState(HDLCProtocolState.NDM);
    }

    /**
     * Reads a length byte of 1, 2 or 4 and then that many big-endian bytes; e.g. 02 00 80 gives
     * 128. Any other length returns 0 and leaves the value bytes in the stream for the caller to
     * read as ids.
     */
    private int readDataInteger(ByteArrayInputStream s) {
        int _res = 0;
        switch (s.read()) {
        case 1:
            _res = s.read();
            break;
        case 2:
            _res = (s.read() << 8) + s.read();
            break;
        case 4:
            _res = (s.read() << 24) + (s.read() << 16) + (s.read() << 8) + s.read();
            break;
        }
        return _res;
    }

    /**
     * Sends one RR with the current sequence numbers and discards the reply; the counters stay
     * unchanged.
     */
    public void poll() throws EzHdlcException, IOException {
        Frame _frame = new Frame();
        _frame.Kind = Frame.FrameKind.RR;
        _frame.Segmented = false;
        _frame.SrcAddress = localAddress_;
        _frame.DstAddress = remoteAddress_;
        _frame.RSequenceNr = RSN;
        _frame.SSequenceNr = SSN;
        _frame.PollFinal = true;
        sendReceiveBytes(_frame.getPDUByteStream());
    }

    public byte[] sendReceive(byte[] outData) throws EzHdlcException, IOException {
        TrialWatch.CheckTimeover();
        TrialWatch.CheckTransactionCount();
        Frame _outFrame = null;
        Frame _inFrame = new Frame();
        Frame _retryFrame = null;
        int _retryCount = 0;
        byte[] _response = null;
        ByteArrayOutputStream _inStream = new ByteArrayOutputStream();
        int _sentQty = 0;
        boolean _remoteReady = true;
        boolean _done = false;
        do {
            if (_remoteReady) {
                if (_retryFrame != null) {
                    // The count rises before the test, so five retries in a row are sent and the
                    // sixth throws.
                    if (++_retryCount > RecoveryMaxRetry)
                        throwHDLCException("Max retry reached");
                    else {
                        _response = sendReceiveBytes(_retryFrame.getPDUByteStream());
                        _retryFrame = null;
                    }
                }
                else {
                    if (_sentQty < outData.length) {
                        _outFrame = new Frame(Frame.FrameKind.I, localAddress_, remoteAddress_, RSN, SSN);
                        ByteArrayOutputStream _outFrameData = new ByteArrayOutputStream();
                        // Only the first segment carries the prefix, and the prefix counts against
                        // the limit: with 128 and 300 bytes, segments hold 125, 128 and 47 data
                        // bytes.
                        if (_sentQty == 0)
                            _outFrameData.write(LLCRequestPrefix, 0, LLCRequestPrefix.length);
                        while (_sentQty < outData.length && _outFrameData.size() < maxInfoFieldLengthTransmit_)
                            _outFrameData.write(outData[_sentQty++]);
                        // Set while bytes remain, so only the last segment is unsegmented.
                        _outFrame.Segmented = (outData.length - _sentQty) > 0;
                        // SSN advances before the reply is read, so an acknowledging remote
                        // reports this new value; 7 wraps to 0.
                        SSN = (byte) ((SSN + 1) % 8);
                        _outFrame.Data = _outFrameData.toByteArray();
                        _response = sendReceiveBytes(_outFrame.getPDUByteStream());
                    }
                    else {
                        // Request fully sent: an RR asks the remote for its next reply segment.
                        _outFrame = new Frame(Frame.FrameKind.RR, localAddress_, remoteAddress_, RSN, SSN);
                        _response = sendReceiveBytes(_outFrame.getPDUByteStream());
                    }
                }
            }
            else {
                _outFrame = new Frame(Frame.FrameKind.RR, localAddress_, remoteAddress_, RSN, SSN);
                _response = sendReceiveBytes(_outFrame.getPDUByteStream());
            }
            try {
                // No reply schedules an RR retry instead of failing at once.
                if (_response.length == 0)
                    _retryFrame = new Frame(Frame.FrameKind.RR, localAddress_, remoteAddress_, RSN, SSN);
                else {
                    _inFrame.setFromPduByteStr(_response);
                    switch (_inFrame.Kind) {
                        case I:
                            if (_sentQty < outData.length)
                                throwHDLCException("unexpected I frame");
                            if (_inFrame.SSequenceNr != RSN)
                                throwHDLCException("IS synch lost");
                            if (_inFrame.RSequenceNr != SSN)
                                throwHDLCException("IR synch lost");
                            RSN = (byte) ((RSN + 1) % 8);
                            _inStream.write(_inFrame.Data, 0, _inFrame.Data.length);
                            _done = !_inFrame.Segmented;
                            break;

                        case RNR:
                            if (_inFrame.RSequenceNr != SSN)
                                throwHDLCException("RNR synch lost");
                            // RNR stops data sending; later passes send RR until an RR marks the
                            // remote ready again.
                            _remoteReady = false;
                            break;

                        case RR:
                            if (_inFrame.RSequenceNr != SSN) {
                                // The remote still expects the frame just sent, so it is resent
                                // unchanged with its old sequence number.
                                if (_inFrame.RSequenceNr == _outFrame.SSequenceNr)
                                    _retryFrame = _outFrame;
                                else
                                    throwHDLCException("RR synch lost");
                            }
                            _remoteReady = true;
                            break;

                        default:
                            throwHDLCException("Unexpected frame kind");
                            break;
                    }
                    // Any reply handled without scheduling a retry clears the consecutive retry
                    // count.
                    if (_retryFrame == null)
                        _retryCount = 0;
                }
            }
            catch (EzHdlcException e) {
                // Only frame parse errors are retried with an RR; sequence and other HDLC errors
                // end the exchange.
                if (e.kind != EzHdlcException.EzHdlcExceptionKind.Frame)
                    throw e;
                _retryFrame = new Frame(Frame.FrameKind.RR, localAddress_, remoteAddress_, RSN, SSN);
            }
        } while (_done == false);
        byte[] _inData = _inStream.toByteArray();
        // The reassembled reply must begin with the response prefix, which is removed; a 5-byte
        // reply yields its last two bytes.
        if ((_inData.length < 3) || (_inData[0] != LLCResponsePrefix[0]) || (_inData[1] != LLCResponsePrefix[1])
                || (_inData[2] != LLCResponsePrefix[2]))
            throwHDLCException("LLC prefix missing in Response");
        ByteArrayOutputStream _data = new ByteArrayOutputStream();
        _data.write(_inData, 3, _inData.length - 3);
        _response = _data.toByteArray();
        return _response;
    }

    /**
     * Writes one frame, then reads byte by byte until the length announced in the header is
     * reached. End of stream or a socket timeout discards partial bytes and returns an empty
     * array, which callers treat as no response.
     */
    private byte[] sendReceiveBytes(byte[] bytesToSend) throws EzHdlcException, IOException {
        boolean _timeout = false;
        int _expectedSize = Integer.MAX_VALUE;
        ByteArrayOutputStream _bytesReceived = new ByteArrayOutputStream();
        try {
            if (callbacks_ != null)
                callbacks_.onSentStream(bytesToSend);
            outStream_.write(bytesToSend);
            while ((_timeout == false) && (_bytesReceived.size() < _expectedSize)) {
                int _b = inStream_.read();
                // A -1 is written too, but the reset that follows keeps it out of the result.
                _bytesReceived.write(_b);
                _timeout = (_b == -1);
                if (_timeout == false) {
                    if (_bytesReceived.size() == 3) {
                        // frame length from the format field, plus both flags
                        byte[] _header = _bytesReceived.toByteArray();
                        // E.g. a second byte A0 and a third byte 1A give 0 * 256 + 26 + 2 = 28
                        // bytes in total.
                        _expectedSize = ((_header[1] & 0x07) * 256) + (_header[2] & 0xFF) + 2;
                    }
                }
                else
                  _bytesReceived.reset();
            }
        }
        catch (SocketTimeoutException e) {
            _bytesReceived.reset();
        }
        if ((callbacks_ != null) && (_bytesReceived.size() != 0))
            callbacks_.onReceivedStream(_bytesReceived.toByteArray());
        return _bytesReceived.toByteArray();
    }

    /**
     * Searches the input for a flag byte followed by a byte with high nibble A, then reads the
     * frame by its header length. Unparsable and non-UI frames are dropped and the search repeats;
     * null comes only on timeout or end of stream.
     */
    private Frame getPushedUIFrame() throws IOException {
        boolean _timeout = false;
        int _expectedSize = Integer.MAX_VALUE;
        ByteArrayOutputStream _bytesReceived = null;
        ByteArrayOutputStream _bytesUIframe = null;
        do {
            try {
                // report bytes of a previous attempt skipped before its frame was read
                if ((callbacks_ != null) && (_bytesReceived != null) && (_bytesReceived.size() != 0))
                    callbacks_.onReceivedStream(_bytesReceived.toByteArray());
                _bytesReceived = new ByteArrayOutputStream();
                _bytesUIframe = new ByteArrayOutputStream();
                int _b;
                do {
                    _b = inStream_.read();
                    _timeout = _b == -1;
                } while ((_timeout == false) && (_b != Frame.HDLCFrameFlag));
                _bytesReceived.write(_b);
                if (_timeout)
                    continue;
                _b = inStream_.read();
                _bytesReceived.write(_b);
                _timeout = _b == -1;
                // A wrong second byte restarts the search; its bytes are reported at the top of
                // the loop.
                if (_timeout || ((_b & 0xF0) != 0xA0))
                    continue;
                _expectedSize = Integer.MAX_VALUE;
                // The buffer already holds two bytes, so the next read completes the three-byte
                // header.
                while ((_timeout == false) && (_bytesReceived.size() < _expectedSize)) {
                    _b = inStream_.read();
                    _bytesReceived.write(_b);
                    _timeout = (_b == -1);
                    if (_timeout)
                        break;
                    if (_bytesReceived.size() == 3) {
                        byte _header[] = _bytesReceived.toByteArray();
                        _expectedSize = ((_header[1] & 0x07) * 256) + (_header[2] & 0xFF) + 2;
                    }
                }
            }
            catch (SocketTimeoutException e) {
                _timeout = true;
            }
            if ((callbacks_ != null) && (_bytesReceived.size() != 0))
                callbacks_.onReceivedStream(_bytesReceived.toByteArray());
            if (_timeout == false) {
                Frame _frame = null;
                try {
                    _frame = new Frame();
                    _frame.setFromPduByteStr(_bytesReceived.toByteArray());
                    if (_frame.Kind == Frame.FrameKind.UI)
                        return _frame;
                }
                catch (EzHdlcException e) {
                }
                // already reported above
                _bytesReceived.reset();
            }
        } while (_timeout == false);
        return null;
    }
    
    /**
     * Byte 6 below 0x80 is the length itself; otherwise its low three bits give 1 or 2 following
     * length bytes, e.g. 82 01 10 means 272 bytes from index 9. Returns null for other sizes or
     * when the length exceeds the bytes present.
     */
    private byte[] getGBTPayLoad(byte[] pdu) {
        int _size, _index;
        byte _b = pdu[6];
        if ((_b & 0x80) != 0) {
            switch (_b & 0x07) {
            case 1:
                if (pdu.length < 8)
                    return null;
                _size = pdu[7] & 0xFF;
                _index = 8;
                break;
            case 2:
                if (pdu.length < 9)
                    return null;
                _size = (pdu[7] & 0xFF) * 256 + (pdu[8] & 0xFF);
                _index = 9;
                break;
            default:
                return null;
            }
        }
        else {
            _size = _b;
            _index = 7;
        }
        if (_size > pdu.length - _index)
            return null;
        ByteArrayOutputStream _s = new ByteArrayOutputStream();
        _s.write(pdu, _index, _size);
        return _s.toByteArray();
    }

    /**
     * Takes one UI frame and strips the response prefix; data is returned only for an unsegmented
     * frame carrying the prefix, and null otherwise.
     */
    private byte[] getPushedTotalData() throws IOException {
        byte[] _response = null;
        boolean _result = false;
        do {
            Frame _frame = getPushedUIFrame();
            if (_frame != null) {
                byte[] _data = _frame.Data;
                if ((_data.length >= 3) && (_data[0] == LLCResponsePrefix[0]) &&
                        (_data[1] == LLCResponsePrefix[1]) && (_data[2] == LLCResponsePrefix[2])) {
                    ByteArrayOutputStream _s = new ByteArrayOutputStream();
                    _s.write(_data, 3, _data.length - 3);
                    _response = _s.toByteArray();
                    if (!_frame.Segmented)
                        return _response;
                }
            }
        } while (_result);
        return null;
    }

    /**
     * A plain pushed APDU is returned as is, while GBT blocks are joined until the last-block bit
     * is set. Blocks must run 1, 2, 3 and so on; a wrong number or a bad length discards the
     * collected data and starts over.
     */
    public byte[] getPushedAPDU() throws EzHdlcException, IOException {
        int _expectedBlockNr = -1;
        byte _a[];
        do {
            boolean _inGBT = false;
            ByteArrayOutputStream _response = new ByteArrayOutputStream();
            do {
                // get total stream (without LLC prefix)
                _a = getPushedTotalData();
                if (_a == null)
                    return null;
                // Untagged data outside a block sequence is a complete APDU.
                if (((_a.length == 0) || (_a[0] != GBTTag)) && (_inGBT == false))
                    return _a;
                // Inside a sequence, untagged or too-short data is skipped.
                if ((_a.length >= 7) && (_a[0] == GBTTag)) {
                    byte _blockControl = _a[1];
                    boolean _lastBlock = (_blockControl & 0x80) != 0;
                    // The block number is bytes 2 and 3, big-endian.
                    int _blockNr = (_a[2] & 0xFF) * 256 + (_a[3] & 0xFF);
                    byte[] _payLoad = getGBTPayLoad(_a);
                    if (_payLoad == null)
                        break; // invalid length encoding
                    // The payload is written before the number check, and a failed check drops it
                    // with the whole buffer.
                    _response.write(_payLoad);
                    if (_inGBT == false) {
                        _inGBT = true;
                        _expectedBlockNr = 1;
                    }
                    if (_blockNr != _expectedBlockNr)
                        break; // invalid next block number
                    ++_expectedBlockNr;
                    if (_lastBlock)
                        return _response.toByteArray();
                }
            } while (true);
        } while (true);
    }

    private void throwHDLCException(String message) throws EzHdlcException {
        throw new EzHdlcException(message, EzHdlcException.EzHdlcExceptionKind.HDLC);
    }

}
