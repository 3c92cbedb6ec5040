/*
 * Sends XML-described PDUs over TCP. doIt connects a socket to Host and Port and builds a
 * WRAPPERProtocol on its streams. Each argument names an XML file, which is converted to a PDU,
 * exchanged through wrapper, and the reply is printed as XML. The class implements both callback
 * interfaces, so one object logs HDLC-style and wrapper events with elapsed time.
 * initializeParameters must run before the socket opens, because it sets Host, Port and
 * wrapperParameters.
 */
package icube.demo;

import icube.ezhdlc.HDLCProtocolState;
import icube.ezhdlc.ICallbacks;
import icube.ezhdlc.Utils;
import icube.ezhdlc.Version;
import icube.wrapper.WRAPPERException;
import icube.wrapper.WRAPPERParameters;
import icube.wrapper.WRAPPERProtocol;
import icube.xmlpdu.XmlPduInterface;
import icube.xmlpdu.infra.XmlPduException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WrapperDemo implements ICallbacks , icube.wrapper.ICallbacks {

	//--------        --------        --------        --------        --------
	public class DemoException extends Exception { 
		public DemoException(String message) { 
			super(message); 
		}  
	} 

	//--------        --------        --------        --------        --------
	private WRAPPERParameters wrapperParameters;
	private WRAPPERProtocol wrapper;
	
	private Socket socket;

	/**
	 * Sets the client and server addresses and the callback target in wrapperParameters, and the
	 * endpoint used by doIt.
	 */
	public void initializeParameters() {

		final int SERVERMAC_ADDRESS		= 0x0001;	

		wrapperParameters = new WRAPPERParameters();
		// Sends the wrapper's stream and state events to the logging callbacks below.
		wrapperParameters.Callbacks = this;
		wrapperParameters.ClientAddress = 0x10;
		wrapperParameters.ServerAddress = SERVERMAC_ADDRESS;

		
		Host = "127.0.0.1";
		Port = 0x0fda;

	}

	//--------        --------        --------        --------        --------

	public boolean processXmlFile(String filePath) throws XmlPduException, IOException, WRAPPERException  {
		boolean success = false;	
		StringBuffer outXml = new StringBuffer();
		System.out.println("--------        --------        --------        --------        --------");
		System.out.printf("Processing: %s\n",filePath);	
		
		FileReader reader = new FileReader(filePath);
		try{
			while (reader.ready()) {
				outXml.append( (char)reader.read());
			}
		} finally {
			reader.close();
		}
		System.out.print(outXml.toString());						
		
		byte[] outPdu = XmlPduInterface.XmlToPdu(outXml);

		System.out.println();						
		// The request and its reply travel in one call over the socket's streams.
		byte[] inPdu = wrapper.sendReceive(outPdu);  
		StringBuffer inXml = XmlPduInterface.PduToXml(inPdu);
		System.out.print(inXml.toString());				

		success = true;

		return success;
	}

	//--------        --------        --------        --------        --------

	private void doIt(String[] args) throws DemoException {
		System.out.println(Version.getVersionStr());
		System.out.println(icube.xmlpdu.Version.getVersionStr());
		System.out.println(icube.wrapper.Version.getVersionStr());
		
		initializeParameters();
			

        InputStream inputStream;
        OutputStream outputStream;

		try {
			socket = new Socket();
			// Binding to null takes any free local address and port before connecting.
			socket.bind(null);
			// Connecting gives up after 3000 ms. setSoTimeout then makes each read wait at most
			// 3000 ms before throwing.
			socket.connect(new InetSocketAddress(Host, Port), 3000);
			socket.setSoTimeout(3000);
	        inputStream = socket.getInputStream();
	        outputStream = socket.getOutputStream();

		} catch (Exception e) {
			// Any setup failure closes a half-made socket, ignores close errors, clears the field
			// and reports one DemoException.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ce) {
				}
				socket = null;
			}
			throw new DemoException("TCP/IP - error " + e.getMessage());
		} 

		try {
		
			// No connect step is made on the wrapper. It uses the already connected socket streams
			// directly.
			wrapper = new  WRAPPERProtocol(wrapperParameters,inputStream, outputStream);

			for (int i = 0; i < args.length; i++) {
				boolean success = processXmlFile(args[i]);
				if (!success)
					break;
			}
			// Only the message is printed here. The socket itself is closed in the finally block.
			System.out.println("Disconnecting");
				

		} catch (XmlPduException e) {
			throw new DemoException("XmlPduException - " + e.getMessage());
		} catch (WRAPPERException e) {
			throw new DemoException("Wrapper - IOException - " + e.getMessage());
		} catch (IOException e) {
			throw new DemoException("IOException - " + e.getMessage());
		} finally {
			// If close throws, the new DemoException replaces any exception already leaving the
			// try block.
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				} catch (Exception e) {
					throw new DemoException("TCP/IP - close - " + e.getMessage());
				}			
			}
		}

	}


	private String Host;	
	private int Port;	


	//--------        --------        --------        --------        --------
	public static void main(String[] args) {
		WrapperDemo demo = null;
		// Only DemoException is caught and its stack trace printed. Unchecked exceptions still end
		// the program.
		try {
			 demo = new WrapperDemo();
			demo.doIt(args);
		} catch (DemoException e) {
			e.printStackTrace();
		}
	}

	//--------        --------        --------        --------        --------
	//--------        ICallbacks		--------        --------        --------
	//--------        --------        --------        --------        --------
	private long startTime = System.currentTimeMillis();


	public void onReceivedStream(byte[] stream) {
		logLine("CB_R: " + Utils.bytesToHexString(stream));
	}

	public void onSentStream(byte[] stream) {
		logLine("CB_S: " + Utils.bytesToHexString(stream));
	}

	public void onStateChange(HDLCProtocolState state) {
		logLine("CB_s: " + state);
	}

	private void logLine(String log) {
		// Same format as the HDLC demo: 45 ms prints as "0.045", and 12345 ms prints as "12.345".
		long deltaTime = System.currentTimeMillis() -  startTime;
		String dtStr = String.format("%03d", deltaTime);
		if(dtStr.length() < 4){
			dtStr = "0." + dtStr;
		}else{
			int dotPos = dtStr.length() -3;
			dtStr = dtStr.substring(0, dotPos) + "." + dtStr.substring(dotPos);
		}
		System.out.printf("%9s, %s\n", dtStr, log);
	}
}
