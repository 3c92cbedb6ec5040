package icube.wrapper;

//! This class represents parameters for the wrapper
public final class WRAPPERParameters
{
	//! Representation of ICUBE Server address
	public int ServerAddress;
	 
	//! Representation of ClientAddress returned by that server
	public int ClientAddress;

	//! Callback interface used by the wrapper
	public ICallbacks   Callbacks;
}
