/*
 * Opens a serial port with fixed settings, brings up an HDLC link over its streams, and for each
 * command-line argument sends the XML file it names as a PDU and prints the reply as XML. main
 * builds the demo and calls doIt. doIt first calls initializeParameters to fill hdlcParameters and
 * portName, then opens the port and stores the connected HDLCProtocol in hdlc, which
 * processXmlFile uses. The protocol reports frames and state changes back to the callbacks at the
 * end of the class, which print them with the time elapsed since the object was built. The port is
 * closed in a finally block however doIt ends.
 */
package icube.demo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import icube.ezhdlc.EzHdlcException;
import icube.ezhdlc.HDLCParameters;
import icube.ezhdlc.HDLCProtocol;
import icube.ezhdlc.HDLCProtocolState;
import icube.ezhdlc.ICallbacks;
import icube.ezhdlc.Utils;
import icube.ezhdlc.Version;
import icube.xmlpdu.XmlPduInterface;
import icube.xmlpdu.infra.XmlPduException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HdlcDemo  implements ICallbacks {

	//--------        --------        --------        --------        --------
	public class DemoException extends Exception { 
		public DemoException(String message) { 
			super(message); 
		}  
	} 

	//--------        --------        --------        --------        --------
	private HDLCParameters hdlcParameters;

	/**
	 * Fills hdlcParameters and portName. doIt reads both, so it calls this before opening the port
	 * or building the protocol.
	 */
	public void initializeParameters() {

		final int SERVERMAC_ADDRESS		= 0x0001;	

		hdlcParameters = new HDLCParameters(); 
		// Registering this object routes the protocol's sent and received byte streams and its
		// state changes to onSentStream, onReceivedStream and onStateChange.
		hdlcParameters.Callbacks = this;
		hdlcParameters.ClientMACAddress = 0x10;

		hdlcParameters.ServerAddressSize = 1;
		hdlcParameters.ServerUpperMACAddressValue = SERVERMAC_ADDRESS;
		hdlcParameters.ServerLowerMACAddressValue = 0;

		portName = "COM15";
	}

	//--------        --------        --------        --------        --------
	private HDLCProtocol hdlc;

	/**
	 * Needs hdlc to be created and connected by doIt first. Reading, conversion and exchange
	 * errors are not caught here and reach doIt.
	 */
	public boolean processXmlFile(String filePath) throws XmlPduException, EzHdlcException, IOException  {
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
			// Closing in finally releases the file even when a read throws.
			reader.close();
		}
		System.out.print(outXml.toString());						
		
		byte[] outPdu = XmlPduInterface.XmlToPdu(outXml);

		System.out.println();						
		// Sends the request PDU over the connected link and takes the reply PDU from the same
		// call.
		byte[] inPdu = hdlc.sendReceive(outPdu);  
		StringBuffer inXml = XmlPduInterface.PduToXml(inPdu);
		System.out.print(inXml.toString());				

		success = true;

		return success;
	}

	//--------        --------        --------        --------        --------
	//--------		  Channel  		--------        --------        --------
	private SerialPort serialPort;

	private void doIt(String[] args) throws DemoException {

		initializeParameters();

		System.out.println(Version.getVersionStr());
		System.out.println(icube.xmlpdu.Version.getVersionStr());
		System.out.println(icube.wrapper.Version.getVersionStr());
		
        InputStream inputStream;
        OutputStream outputStream;

		try {
		    serialPort = SerialPort.getCommPort(portName);
			// If the port is already open it is treated as in use, and the demo stops before
			// changing its settings.
			if (serialPort.isOpen()) {
				throw new DemoException("COMChannel() - PortInUse");
			}
			// 9600 baud, 8 data bits, 1 stop bit, no parity. Reads block for up to 3000 ms and
			// writes for up to 1000 ms.
			serialPort.setComPortParameters(9600, 8, 1, SerialPort.NO_PARITY);
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 3000, 1000);	
			if (!serialPort.openPort()) {
				// The library's last error code is appended so a failed open can be told apart
				// from a busy port.
				throw new DemoException("COMChannel() - PortInUse " + serialPort.getLastErrorCode());
			}
	        inputStream = serialPort.getInputStream();
	        outputStream = serialPort.getOutputStream();

		} catch (SerialPortInvalidPortException e) {
			throw new DemoException("SerialPort - InvalidPortException" + e.getMessage());
		} 
		try {
		
			// The protocol works only on the port's streams, so it must be built after openPort
			// succeeds.
			hdlc = new  HDLCProtocol(hdlcParameters,inputStream, outputStream);
			hdlc.connect();

			System.out.println("Connected to: " + portName);
			
			for (int i = 0; i < args.length; i++) {
				boolean success = processXmlFile(args[i]);
				if (!success)
					break;
			}
			System.out.println("Disconnecting");
			// Reached only when every file has been processed. On any exception the finally block
			// closes the port without a disconnect.
			hdlc.disconnect();				

		} catch (EzHdlcException e) {
			throw new DemoException("EzHdlcException - " + e.getMessage());			
		} catch (IOException e) {
			throw new DemoException("IOException - " + e.getMessage() + serialPort.getLastErrorCode());	
		} catch (XmlPduException e) {
			throw new DemoException("XmlPduException - " + e.getMessage());			
		} finally {
			// Runs on success and on every wrapped exception, so the port is never left open after
			// doIt.
			if (serialPort != null) {
				serialPort.closePort();
			}
		}

	}

	private String portName;	

	//--------        --------        --------        --------        --------
	public static void main(String[] args) {
		try {
			HdlcDemo demo = new HdlcDemo();
			demo.doIt(args);
		} catch (Exception  e) {
			// Every failure, including DemoException, ends up as one printed message line.
			System.out.printf("%s\n", e.getMessage() );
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
		// Prints elapsed milliseconds as seconds with three decimals. For example, 45 ms formats
		// as "045", which is shorter than 4 characters, so it becomes "0.045". 12345 ms puts the
		// dot at position 2, giving "12.345", padded to 9 characters.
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
