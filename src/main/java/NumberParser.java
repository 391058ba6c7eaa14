/**
 * Reads numbers from payload strings that hold one byte per char, little-endian.
 */
public class NumberParser {

    /** The same value as parseShort. */
    public static short parse(String s) {
        return parseShort(s);
    }

    /** A signed short from the first two chars, low byte first. */
    public static short parseShort(String s) {
        return (short) ((s.charAt(0) & 0xFF) | ((s.charAt(1) & 0xFF) << 8));
    }

    public static byte parseByte(String s) {
        return (byte) s.charAt(0);
    }

    /** The first char, used as an item count. */
    public static char parseCount(String s) {
        return s.charAt(0);
    }
}
