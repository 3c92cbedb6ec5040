/*
 * Checks XmlPduInterface both ways on a get request and shows that text which is no APDU in XML
 * gives an XmlPduException.
 */
package icube.xmlpdu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import icube.xmlpdu.infra.XmlPduException;

class XmlPduInterfaceTest {
    /**
     * A get-request-normal with invoke-id-and-priority 0xC1 (193), class 8, instance 0000010000FF,
     * attribute 2 and no access selection, matching the XML below.
     */
    private static final byte[] GET = { (byte) 0xC0, 0x01, (byte) 0xC1, 0x00, 0x08, 0x00, 0x00, 0x01, 0x00, 0x00,
            (byte) 0xFF, 0x02, 0x00 };

    @Test
    void getRequestTurnsIntoBytesAndBack() throws Exception {
        String xml = "<x:xDLMS-APDU xmlns:x=\"http://www.dlms.com/COSEMpdu\"><x:get-request><x:get-request-normal>"
                + "<x:invoke-id-and-priority>193</x:invoke-id-and-priority><x:cosem-attribute-descriptor>"
                + "<x:class-id>8</x:class-id><x:instance-id>0000010000FF</x:instance-id>"
                + "<x:attribute-id>2</x:attribute-id></x:cosem-attribute-descriptor></x:get-request-normal>"
                + "</x:get-request></x:xDLMS-APDU>";
        assertArrayEquals(GET, XmlPduInterface.XmlToPdu(new StringBuffer(xml)));
        // The translator's XML output need not match the input text, so only the instance element
        // is looked for, and the output is parsed again to prove it gives the same bytes.
        String back = XmlPduInterface.PduToXml(GET).toString();
        assertTrue(back.contains("<x:instance-id>0000010000FF</x:instance-id>"), back);
        assertArrayEquals(GET, XmlPduInterface.XmlToPdu(new StringBuffer(back)));
    }

    @Test
    void textThatIsNoPduIsRejected() {
        // Both empty text and an element that names no APDU must be rejected.
        for (String text : new String[] { "", "<x:no-such-apdu xmlns:x=\"http://www.dlms.com/COSEMpdu\"/>" })
            assertThrows(XmlPduException.class, () -> XmlPduInterface.XmlToPdu(new StringBuffer(text)));
    }
}
