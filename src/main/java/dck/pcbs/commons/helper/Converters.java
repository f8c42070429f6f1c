package dck.pcbs.commons.helper;

/**
 * Fixed-width text helpers for the settlement records.
 */
public class Converters {

    /**
     * Left-pads with '0' to the width, e.g. ("7", 2) gives "07"; a longer value stays whole.
     */
    public static String padLeftZeros(String value, int width) {
        return padLeft(value, "0", width);
    }

    /**
     * Left-pads the value with pad until it is width characters long; a longer value stays whole.
     */
    public static String padLeft(String value, String pad, int width) {
        StringBuilder sb = new StringBuilder();
        // A pad of two or more characters can overshoot, e.g. ("7", "ab", 4) gives "abab7".
        while (sb.length() + value.length() < width) {
            sb.append(pad);
        }
        return sb.append(value).toString();
    }

    /**
     * "10270000" gives the bytes 0x10, 0x27, 0x00, 0x00.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length drops the last character, e.g. "ABC" gives the one byte 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // A pair that isn't hex throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
