/*
 * A byte-stream connection that is opened with a timeout, exposes its input and output streams,
 * and then is closed.
 */
package icube.demo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IChannel {

    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
    String getID();
    boolean isOpen();
    void open(int timeout) throws ChannelException;
    void close() throws ChannelException;

}
