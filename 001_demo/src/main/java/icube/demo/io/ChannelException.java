/*
 * Reports channel failures and tags each one with its source kind: COM, TCP or Other.
 */
package icube.demo.io;

public class ChannelException extends Exception {
    public enum ChannelExceptionKind{COM,TCP,Other};

    public ChannelExceptionKind kind;

    public ChannelException(String message) {
		super(message);
		kind = ChannelExceptionKind.Other;
    }

    /**
     * Prefixes the message with its kind. For example, "open() - x" with TCP becomes
     * "ChannelException(TCP) - open() - x".
     */
    public ChannelException(String message, ChannelExceptionKind _kind) {
        super("ChannelException(" + _kind + ") - " + message);
        kind = _kind;
    }

    /**
     * Copies the message and kind without adding a second prefix.
     */
    public ChannelException(ChannelException e) {
        super(e.getMessage());
        kind = e.kind;
    }
}
