/**
 * A slice of AMR audio. The tones are single AMR frames (silent placeholder audio).
 */
public class AudioChunk {

    public static final byte[] START_TONE = tone(1);

    public static final byte[] END_TONE = tone(2);

    public static final byte[] PLAIN_TONE = tone(3);

    public final byte[] data;

    /** Copies buffer[start..end). */
    public AudioChunk(byte[] buffer, int start, int end) {
        data = new byte[end - start];
        System.arraycopy(buffer, start, data, 0, data.length);
    }

    /** One 32-byte AMR 12.2 frame: header byte 0x3C, then silent payload tagged with id. */
    private static byte[] tone(int id) {
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        frame[31] = (byte) id;
        return frame;
    }
}
