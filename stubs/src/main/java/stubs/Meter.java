/*
 * Stand-in for a DLMS/COSEM electricity meter, so that the demos have a device to talk to. It is
 * not a meter: gurux.dlms's server does the DLMS work, accepts any client and serves three objects.
 * HDLC runs on the serial device file named on the command line (one end of a socat pty pair),
 * the wrapper on TCP port 4058.
 */
package stubs;

import gurux.dlms.GXDLMSConnectionEventArgs;
import gurux.dlms.GXDLMSServer;
import gurux.dlms.ValueEventArgs;
import gurux.dlms.enums.Authentication;
import gurux.dlms.enums.InterfaceType;
import gurux.dlms.enums.ObjectType;
import gurux.dlms.enums.SourceDiagnostic;
import gurux.dlms.objects.GXDLMSClock;
import gurux.dlms.objects.GXDLMSData;
import gurux.dlms.objects.GXDLMSObject;
import gurux.dlms.objects.GXDLMSRegister;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Meter extends GXDLMSServer {

    public Meter(InterfaceType interfaceType) {
        super(true, interfaceType);
        GXDLMSData name = new GXDLMSData("0.0.42.0.0.255");
        name.setValue("STANDIN-METER-01".getBytes());
        GXDLMSRegister energy = new GXDLMSRegister("1.0.1.8.0.255");
        energy.setValue(12345);
        getItems().add(name);
        getItems().add(energy);
        getItems().add(new GXDLMSClock("0.0.1.0.0.255"));
        initialize();
    }

    /** Answers each request read from in on out until the stream ends. */
    public void serve(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            byte[] request = new byte[count];
            System.arraycopy(buffer, 0, request, 0, count);
            byte[] reply = handleRequest(request);
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final ServerSocket listener = new ServerSocket(4058);
        Thread wrapper = new Thread(() -> {
            while (true) {
                try (Socket socket = listener.accept()) {
                    new Meter(InterfaceType.WRAPPER).serve(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception e) {
                    System.out.println("Meter - wrapper - " + e);
                }
            }
        });
        wrapper.setDaemon(true);
        wrapper.start();
        System.out.println("Meter - wrapper on TCP 4058, HDLC on " + args[0]);
        new Meter(InterfaceType.HDLC).serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
    }

    @Override
    protected boolean isTarget(int serverAddress, int clientAddress) {
        return true;
    }

    @Override
    protected SourceDiagnostic validateAuthentication(Authentication authentication, byte[] password) {
        return SourceDiagnostic.NONE;
    }

    @Override
    protected GXDLMSObject onFindObject(ObjectType objectType, int sn, String ln) {
        return null;
    }

    @Override
    public void read(ValueEventArgs[] args) {
    }

    @Override
    protected void write(ValueEventArgs[] args) {
    }

    @Override
    protected void action(ValueEventArgs[] args) {
    }

    @Override
    protected void connected(GXDLMSConnectionEventArgs e) {
    }

    @Override
    protected void invalidConnection(GXDLMSConnectionEventArgs e) {
    }

    @Override
    protected void disconnected(GXDLMSConnectionEventArgs e) {
    }
}
