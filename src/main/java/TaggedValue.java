/**
 * Pairs a one-byte tag with a ByteCodec payload: decode reads the tag from the start of the
 * string, lets the payload decode the rest and returns the characters consumed, and encode puts
 * the tag before the payload's encoded bytes.
 */
public class TaggedValue {

    public byte tag;
    public ByteCodec      payload;

    public TaggedValue() {
        tag     = 0x00;
        payload = new ByteCodec();
    }

    public int decode(String stream) {
        int istream = 0;
        tag         = NumberParser.parseByte(stream);           istream += 1;
        istream += payload.decode(stream.substring(istream));
        return istream;
    }

    public byte[] encode() {
        byte[] bytes = new byte[1 + payload.encode().length];
        bytes[0] = tag;
        System.arraycopy(payload.encode(), 0, bytes, 1, payload.encode().length);

        return bytes;
    }
}
