package icube.wrapper;

//! Callback interface used by wrapper
/*
  This interface is used by wrapper to callback when data is sent or received. The wrapper
  does no interpretation of the byte stream, it just sends it to the endpoint specified in
  the wrapper parameters 
*/
public interface ICallbacks
{
	//! Representing stream of bytes that where sent through the wrapper 
	/*!
	  \param stream is the byte stream that was sent through the wrapper
	 */
	void onSentStream(byte []stream);

	//! Representing stream of bytes that where received through the wrapper
	/*!
	  \param stream is the byte stream that was received through the wrapper
	 */
	void onReceivedStream(byte []stream);
}
