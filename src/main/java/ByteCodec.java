/**
 * A payload with no bytes: decoding uses nothing and encoding gives an empty array.
 */
public class ByteCodec {

    public int decode(String stream) {
        return 0;
    }

    public byte[] encode() {
        return new byte[0];
    }
}
