/**
 * A payload that reads and writes itself; decode and encode go through readFrom and toBytes.
 */
public abstract class BufferItem extends ByteCodec {

    public abstract int readFrom(String buffer);

    public abstract byte[] toBytes();

    public int decode(String stream) {
        return readFrom(stream);
    }

    public byte[] encode() {
        return toBytes();
    }
}
