package icube.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

//! Implements the protocol which wrapps server protocol messages
/*!
  This class is used to build messages that contain the server protocol messages, and
  parse the results. The server protocol messages are serialised prior to calling the wrapper, so all of the wrapper 
  does is wrap those messages package them up and send them to the server.
*/
public class WRAPPERProtocol
{
    //! Representation of the WRAPPERversion
    private static final int WRAPPERVersion = 1;
    
    //! Server address copied from WRAPPERParameters
    private int serverAddress;

    //! Client address copied from WRAPPERParameters
    private int clientAddress;

    //! Callbacks interface from WRAPPERParameters
    private ICallbacks   callbacks;
    
    //! Input stream used to communicate with server
    private InputStream  inStream;

    //! Output stream used to communicate with server
    private OutputStream outStream;

    //! Bytes to send to server
    private ByteArrayOutputStream bytesToSend;

    //! Bytes received from the server
    private ByteArrayOutputStream bytesReceived;

    //! Constructor for WRAPPERProtocol
    /*!
      \param wrapperParameters is a copy of the parameters
      \param inStream is where comms input data
      \param outStream is where comms wants to send data
    */
    public WRAPPERProtocol(WRAPPERParameters wrapperParameters, InputStream inStream, OutputStream outStream)
    {
        // Addresses travel as 16-bit words, but replies are checked against the full int, so both
        // must lie in 0..65535.
        this.clientAddress = wrapperParameters.ClientAddress;
        this.serverAddress = wrapperParameters.ServerAddress;

        // Callbacks may be null; then no copy of the received bytes is kept.
        this.callbacks = wrapperParameters.Callbacks;
        this.inStream = inStream;
        this.outStream = outStream;
    }

    //! This structure function handles a send-receive operation
    /*!
      This function will add some wrapper data to the message and then send it to the server.
      The data is wrapped just before start and then the header is removed on reception.

      \param data contains the  data from the user application
 
      \return the data returned from the server
    */
    public byte[] sendReceive(byte[] data) throws WRAPPERException, IOException
    {
        // Setup byte stream for data sending
        bytesToSend = new ByteArrayOutputStream();

        // Setup byte stream for data reception
        if (this.callbacks != null)
        {
            // Created only when callbacks are set; readBytes writes to it under the same check.
            bytesReceived = new ByteArrayOutputStream();
        }
        
        // Construct header
        this.packWord(WRAPPERVersion);
        // The header is four big-endian words: version, client, server, payload length. That puts
        // eight bytes before the data.
        this.packWord(clientAddress);
        this.packWord(serverAddress);
        // Only the low 16 bits of the length are sent, so payloads must not exceed 65535 bytes.
        this.packWord(data.length);

        // Append the data
        bytesToSend.write(data);

        // Convert to byte stream and send it.
        byte bytes[] = bytesToSend.toByteArray();
        outStream.write(bytes);
        
        // Clear bytesToSend from memory
        bytesToSend = null;

        // Check if we want to callback with what we ship
        if (this.callbacks != null)
        {
             // Gets the whole frame as written, header included.
             this.callbacks.onSentStream(bytes);
        }

        // Validate reception
        receiveAndValidateWord(WRAPPERVersion, "Unexpected wrapper version: ");
        // The reply carries the addresses swapped: server as source, then client. A mismatch
        // throws and leaves the rest of the reply unread.
        receiveAndValidateWord(serverAddress,  "Unexpected source address: ");
        receiveAndValidateWord(clientAddress,  "Unexpected destination address: ");

        // Extract data length from header
        int _length = getWord();
        
        // Extract data from stream
        byte _bytes[] = readBytes(_length);

        // Check callbacks

        if (this.callbacks != null)
        {
            // Holds the reply header and payload, since every readBytes call appended to it. Not
            // reached when validation throws.
            this.callbacks.onReceivedStream(bytesReceived.toByteArray());
            // Clear bytesReceived from memory
            bytesReceived = null;
        }
        
        // return bytes from stream
        return _bytes;
    }
    
    //! Takes an integer and packs it into buffer
    /*!
      This function does what is needed to pack a word into byteToSend stream as big-endian
      
      \param word is an integer containing the word to pack
 
      \return the function will place bytes into byteToSend stream 
    */
    private void packWord 	(int word) 					    throws IOException
    {
        byte bytes[] = new byte[2];
        // Bits above 16 are dropped: 0x1234 gives 0x12 0x34, and 70000 (0x11170) gives 0x11 0x70.
        bytes[0] = (byte) (word >> 8);
        bytes[1] = (byte) (word & 255);
        this.bytesToSend.write(bytes);
    }

    //! Takes a number of bytes from instream, this can cause a timeout exception
    /*!
      \param count representing the number of bytes to read

      \returns a buffer containing the data read from stream
    */
    private byte[] readBytes    (int count)       throws IOException, WRAPPERException
    {
        int _c = count;
        int _o = 0;

        byte buffer[] = new byte[count];

        try
        {
            // A read may return fewer bytes than asked, so loop until count bytes arrive; a count
            // of 0 reads nothing.
            while (_c > 0)
            {
                int bytesRead = inStream.read(buffer, _o, _c);
                
                if (bytesRead != -1)
                {
                    _c -= bytesRead;
                    _o += bytesRead;
                }
                else
                {
                    // -1 means end of stream, reported with the same message as a socket timeout.
                    throw new WRAPPERException("Timeout - no response from server");
                }
            }

            // Add bytes to bytesReceived for callbacks
            if (this.callbacks != null)
            {
                // Appended only after a complete read, so a failed read leaves nothing recorded.
                this.bytesReceived.write(buffer);
            }
		}
        catch(SocketTimeoutException e)
        {
            // Other IOExceptions pass through unchanged.
            throw new WRAPPERException("Timeout - no response from server");
        }

        // return read bytes
        return buffer;
    }
      
    //! Takes a word stored as big-endian and return it as an integer
    /*!
    
      \returns an int containing the first two bytes readaccording 
               to big-ending parsing
    */
    private int getWord() throws IOException, WRAPPERException
    {
        // Read next two bytes
        byte buffer[] = this.readBytes(2);

        // Translate to int according to big-ending
        return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
    }
      
    //! Function for validating a word read from byte stream
    /*!
    		
      \param word is the word that is expected to be read
      \param message will be output if word is not matching
     */
    private void receiveAndValidateWord(int word, String message)
    throws IOException, WRAPPERException
    {
        int test;

        test = this.getWord();

        if (test != word)
        {
            throw new WRAPPERException(message + Integer.toString(test));
        }
    }
}
