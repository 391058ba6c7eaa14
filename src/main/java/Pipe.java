import java.io.IOException;
import java.io.InputStream;

/**
 * The playback pipe: an InputStream over a PipeStream that the players read, with the write of
 * received audio.
 */
public class Pipe extends InputStream {

    private final PipeStream stream = new PipeStream();

    public int read() throws IOException {
        return stream.readSingle();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return stream.read(buf, off, len);
    }

    public int available() {
        return stream.getBufferedSize();
    }

    public long skip(long n) throws IOException {
        synchronized (stream) {
            return stream.skip(n);
        }
    }

    /** Adds received audio as one chunk and wakes a blocked reader. */
    public void write(byte[] data) {
        synchronized (stream) {
            stream.chunks.addElement(data);
            stream.bufferedSize += data.length;
            stream.written += data.length;
            stream.notifyAll();
        }
    }

    public void clear() {
        synchronized (stream) {
            stream.chunks.removeAllElements();
            stream.bufferedSize = 0;
            stream.available = 0;
            stream.readIndex = 0;
            stream.pendingChunk = null;
        }
    }

    /** Opens the pipe to a new player. */
    public void connect() {
        synchronized (stream) {
            stream.closed = false;
        }
    }
}
