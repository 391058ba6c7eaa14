/*
 * Converts between Java text and UTF-8 for prefixed strings: decode builds a String from bytes,
 * and encode returns the UTF-8 bytes of a char array packed one byte per char, 0 to 255. If UTF-8
 * is reported unsupported, both log the exception and use the platform's default charset.
 */
import java.io.UnsupportedEncodingException;

/**
 * UTF-8 for prefixed strings: encoded text travels as a String holding one byte per char.
 */
public class TextCodec {

    public static String decode(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.defaultLogger.log("TextCodec decode ex: " + e);
            return new String(bytes);
        }
    }

    public static String encode(char[] text) {
        byte[] bytes;
        try {
            bytes = new String(text).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.defaultLogger.log("TextCodec encode ex: " + e);
            bytes = new String(text).getBytes();
        }
        StringBuffer out = new StringBuffer(bytes.length);
        // For example, "é" becomes the bytes C3 A9 and so the chars U+00C3 and U+00A9.
        for (int i = 0; i < bytes.length; i++) {
            out.append((char) (bytes[i] & 0xFF));
        }
        return out.toString();
    }
}
