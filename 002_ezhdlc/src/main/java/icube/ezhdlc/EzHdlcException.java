/*
 * Checked exception for this HDLC code, tagged with a kind. The kind-taking constructor prefixes
 * the message with that kind, the message-only one uses Other, and the copy constructor keeps both
 * message and kind.
 */
package icube.ezhdlc;

/**
 * Generic exception class
 */
public class EzHdlcException extends Exception {

    public enum EzHdlcExceptionKind {
        HDLC,
        Frame,
        Trial,
        Other
    }

    public EzHdlcExceptionKind kind;
    public EzHdlcException(String message){
        super(message);
        this.kind = EzHdlcExceptionKind.Other;
    }
    public EzHdlcException(String message,EzHdlcExceptionKind kind){
        super("EzHdlcException("+kind.toString()+") - " + message);
        this.kind = kind;
    }
    public EzHdlcException(EzHdlcException e){
        super(e.getMessage());
        this.kind = e.kind;
    }

}
