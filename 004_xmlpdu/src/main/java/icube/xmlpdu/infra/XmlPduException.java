package icube.xmlpdu.infra;

//! Specialized exception thrown by xmlpdu
/*!
  The XmlPduException is thrown when XML and PDU can not be translated into each other.
*/
public class XmlPduException extends Exception
{
	//! Construct a XmlPduException with the given message
	/*!
	  \param message is the translation message of the exception
	 */
    public XmlPduException(String message)
    {
        super(message);
    }
}
