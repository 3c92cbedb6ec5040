/*
 * Converts between hex text and byte arrays.
 */
package icube.ezhdlc;

public final class Utils {
    /**
     * Spaces are ignored, and each pair of hex digits in either case makes one byte; e.g. "0a 1B"
     * gives 0A 1B. A trailing unpaired digit is dropped, and the worst-case array is trimmed to
     * the bytes actually written.
     */
    public static byte[] hexStringToBytes(String text) throws Exception {
        byte result[] = new byte[text.length() / 2];
        int j = 0;
        int h = 0;
        int k = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                h = (h << 4) + c - '0';
                j++;
            }
            else if ((c >= 'A') && (c <= 'F')) {
                h = (h << 4) + c - 'A' + 10;
                j++;
            }
            else if ((c >= 'a') && (c <= 'f')) {
                h = (h << 4) + c - 'a' + 10;
                j++;
            }
            else if (c != ' ')
                throw new EzHdlcException("hexStringToBytes: Illegal character");
            if (j == 2) {
                result[k++] = (byte) h;
                h = 0;
                j = 0;
            }
        }
        return java.util.Arrays.copyOf(result, k);
    }

    /**
     * Two uppercase digits per byte with no separators; masking after the shift drops sign
     * extension, so byte 0xAB gives "AB".
     */
    public static String bytesToHexString(byte bytes[]) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            result.append(toHexChar((bytes[i] >>> 4) & 0x0F));
            result.append(toHexChar(bytes[i] & 0x0F));
        }
        return result.toString();
    }

    private static char toHexChar(int nibble) {
        if ((nibble >= 0) && (nibble <= 9))
            return (char) ('0' + nibble);
        else
            return (char) ('A' + (nibble - 10));
    }

}
