/**
 * The outgoing audio pipe: hands each chunk of the recording to its PlayerSink. The pipe closes
 * after the closing tone of a talk burst and opens again with startPipe.
 */
public class PipeWriter {

    /** The lock that waiters for the pipe use; shared by every writer. */
    public static Object owner;

    private static boolean pipeReady = true;

    private final PlayerSink sink;

    public PipeWriter(PlayerSink sink) {
        this.sink = sink;
    }

    /** Opens the pipe; true when it was closed before. */
    public static synchronized boolean startPipe(boolean endSession) {
        Logger.defaultLogger.log("PSw startPipe endSession=" + endSession + " ready=" + pipeReady, 1 << 12);
        boolean opened = !pipeReady;
        pipeReady = true;
        return opened;
    }

    public static synchronized boolean isPipeReady() {
        return pipeReady;
    }

    public void writeChunk(AudioChunk chunk) {
        sink.sendAudio(chunk);
        if (isTone(chunk, AudioChunk.END_TONE) || isTone(chunk, AudioChunk.PLAIN_TONE)) {
            synchronized (PipeWriter.class) {
                pipeReady = false;
            }
        }
    }

    private static boolean isTone(AudioChunk chunk, byte[] tone) {
        if (chunk.data.length != tone.length) {
            return false;
        }
        for (int i = 0; i < tone.length; i++) {
            if (chunk.data[i] != tone[i]) {
                return false;
            }
        }
        return true;
    }
}
