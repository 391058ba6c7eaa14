/**
 * A slice of AMR audio. The tones are single AMR frames (silent placeholder audio).
 */
public class AudioChunk {

    public static final byte[] START_TONE = tone(1);

    public static final byte[] END_TONE = tone(2);

    public static final byte[] PLAIN_TONE = tone(3);

    public final byte[] data;

    public AudioChunk(byte[] buffer, int offset, int length) {
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
    }

    /** One 32-byte AMR 12.2 frame: header byte 0x3C, then silent payload tagged with id. */
    private static byte[] tone(int id) {
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        frame[31] = (byte) id;
        return frame;
    }
}
