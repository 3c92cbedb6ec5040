/*
 * Runs both demo programs end to end against the Meter program from the stubs module and checks
 * only what each demo prints. Before any test, socat makes a linked pty pair whose ends appear in
 * the working directory as COM15 and meter-side, and Meter.main serves the meter-side end on a
 * background thread; after all tests, socat is killed. Each test sends a demo's output through run
 * and looks for fixed text in it, so changing a demo's printed messages breaks these tests.
 */
package icube.demo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fazecast.jSerialComm.SerialPort;

import stubs.Meter;

/** Both demos against the stand-in meter: HDLC on a socat pair linked as COM15 here, the wrapper on TCP 4058. */
class DemoTest {
    /**
     * Passed to each demo as its argument list, in this order.
     */
    private static final String[] FILES = { "xml/aarq.xml", "xml/get-ldn.xml", "xml/get-register.xml" };
    /**
     * Result element that the test expects in the printed response XML.
     */
    private static final String ACCEPTED = "<x:result>0</x:result>";
    /**
     * Octet-string element that must appear in a printed response for the test to pass.
     */
    private static final String DEVICE_NAME = "<x:octet-string>5354414E44494E2D4D455445522D3031</x:octet-string>";
    private static Process socat;

    @BeforeAll
    static void startMeter() throws Exception {
        // socat is found on the PATH, so the tests need it installed and a platform with ptys.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM15", "pty,raw,echo=0,link=meter-side").start();
        // Polls up to 100 times at 50 ms, about 5 s in all, until both link files exist; if they
        // never appear, the loop just ends without failing.
        for (int i = 0; i < 100 && !(new File("COM15").exists() && new File("meter-side").exists()); i++)
            Thread.sleep(50);
        Thread meter = new Thread(() -> {
            try {
                Meter.main(new String[] { "meter-side" });
            } catch (Exception e) {
                // ends with the socat pair
            }
        });
        // A daemon thread, so that the JVM can exit while Meter.main is still blocked reading.
        meter.setDaemon(true);
        meter.start();
        // A fixed one-second wait gives Meter time to bind TCP 4058 and open its pty end; no
        // readiness is checked.
        Thread.sleep(1000);
    }

    @AfterAll
    static void stopMeter() throws Exception {
        socat.destroy();
        socat.waitFor();
    }

    /**
     * Swaps System.out for an autoflushing buffer and restores the original in finally, so a
     * throwing demo still leaves the console intact; returns everything the demo printed.
     */
    private static String run(Runnable demo) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            demo.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void hdlcDemoTalksToTheMeter() {
        String printed = run(() -> HdlcDemo.main(FILES));
        assertTrue(printed.contains("CB_s: NRM") && printed.contains(ACCEPTED) && printed.contains(DEVICE_NAME), printed);
        // The disconnect to NDM must be printed after the last response, so the session closes
        // only after all three requests.
        assertTrue(printed.indexOf("CB_s: NDM") > printed.indexOf(DEVICE_NAME), printed);
        // pom.xml is not a DLMS APDU in XML, so the demo must report the translation failure
        // rather than send anything.
        printed = run(() -> HdlcDemo.main(new String[] { "pom.xml" }));
        assertTrue(printed.contains("XmlPduException - "), printed);
        // Holding COM15 open here makes the demo's own open fail with PortInUse, so it must never
        // print Connected to; the port is released in finally even if the demo throws.
        SerialPort busy = SerialPort.getCommPort("COM15");
        assertTrue(busy.openPort());
        try {
            printed = run(() -> HdlcDemo.main(FILES));
        } finally {
            busy.closePort();
        }
        assertTrue(printed.contains("COMChannel() - PortInUse") && !printed.contains("Connected to"), printed);
    }

    @Test
    void wrapperDemoTalksToTheMeter() {
        String printed = run(() -> WrapperDemo.main(FILES));
        assertTrue(printed.contains(ACCEPTED) && printed.contains(DEVICE_NAME), printed);
    }
}
