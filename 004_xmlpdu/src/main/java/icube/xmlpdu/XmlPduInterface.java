package icube.xmlpdu;

import gurux.dlms.GXDLMSTranslator;
import gurux.dlms.TranslatorOutputType;
import icube.xmlpdu.infra.XmlPduException;

//! Translates between a DLMS/COSEM APDU and its XML form (DLMS UA standard XML)
/*!
  The work is handed on to gurux.dlms's translator; any failure it reports becomes an
  XmlPduException carrying its message.
*/
public final class XmlPduInterface
{
    public static byte[] XmlToPdu(StringBuffer xml) throws XmlPduException
    {
        try
        {
            return new GXDLMSTranslator(TranslatorOutputType.STANDARD_XML).xmlToPdu(xml.toString());
        }
        catch (Exception e)
        {
            throw new XmlPduException(String.valueOf(e.getMessage()));
        }
    }

    public static StringBuffer PduToXml(byte[] pdu) throws XmlPduException
    {
        try
        {
            return new StringBuffer(new GXDLMSTranslator(TranslatorOutputType.STANDARD_XML).pduToXml(pdu));
        }
        catch (Exception e)
        {
            throw new XmlPduException(String.valueOf(e.getMessage()));
        }
    }
}
