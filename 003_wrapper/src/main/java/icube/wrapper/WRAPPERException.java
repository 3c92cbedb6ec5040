package icube.wrapper;

//! Specialized exception thrown by wrapper
/*!
  The WRAPPERException is thrown by the wrapper in exception cases.
*/
public class WRAPPERException extends Exception
{
	//! Construct a WRAPPERException with the given message
	/*!
	  \param message is the wrapper message of the exception
	 */
    public WRAPPERException(String message)
    { 
        // Every message gets the prefix "WRAPPERException -" with no space after the dash.
        super("WRAPPERException -"+message);
    }
}
