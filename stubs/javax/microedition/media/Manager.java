/*
 * Stand-in for the phone's microphone and speaker (MicroEmulator's Manager returns no player for
 * capture:// locators or for audio/amr). It comes before the emulator's Manager on the class path.
 *
 * - createPlayer("capture://...") gives a capture player whose RecordControl writes the 6-byte AMR
 *   header in its own write, then one 32-byte frame every 20 ms while the player is started and
 *   recording, read from the file named by the system property capture.file (its own header
 *   skipped) until that file ends.
 * - createPlayer(stream, "audio/amr") gives a player that reads the stream into its buffer at
 *   offset 6 (after the header), appends what it reads to the file named by playback.file, and
 *   reports END_OF_MEDIA when the stream gives -1.
 * - createPlayer(stream, "audio/mpeg") plays the resource for a second and reports END_OF_MEDIA.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new CapturePlayer();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IOException("no stream");
        }
        if (type.equals("audio/amr")) {
            return new StreamPlayer(stream, true);
        }
        if (type.equals("audio/mpeg")) {
            return new StreamPlayer(stream, false);
        }
        throw new MediaException("no player for " + type);
    }

    /** State, listeners and the thread that plays. */
    abstract static class BasePlayer implements Player, Runnable {
        int state = UNREALIZED;
        Thread thread;
        private final Vector listeners = new Vector();

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() {
            prefetch();
            if (state != STARTED) {
                state = STARTED;
                thread = new Thread(this);
                thread.start();
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            deallocate();
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "audio/amr";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String type) {
            return null;
        }

        void report(String event) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
            }
        }
    }

    /** The speaker: AMR from the stream goes to playback.file; mpeg only takes its time. */
    static final class StreamPlayer extends BasePlayer {
        private final InputStream stream;
        private final boolean amr;

        StreamPlayer(InputStream stream, boolean amr) {
            this.stream = stream;
            this.amr = amr;
        }

        public void run() {
            try {
                if (amr) {
                    byte[] buf = new byte[6 + 1024];
                    OutputStream out = new FileOutputStream(System.getProperty("playback.file", "playback.amr"), true);
                    int n;
                    while (state == STARTED && (n = stream.read(buf, 6, buf.length - 6)) >= 0) {
                        out.write(buf, 6, n);
                    }
                    out.close();
                } else {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                System.out.println("stand-in player: " + e);
            }
            if (state == STARTED) {
                state = PREFETCHED;
                report(PlayerListener.END_OF_MEDIA);
            }
        }
    }

    /** The microphone, recording frames of capture.file. */
    static final class CapturePlayer extends BasePlayer implements RecordControl {
        private OutputStream out;
        private boolean recording;

        public Control getControl(String type) {
            return type.endsWith("RecordControl") ? this : null;
        }

        public void setRecordStream(OutputStream stream) {
            out = stream;
        }

        public void startRecord() {
            recording = true;
        }

        public void stopRecord() {
            recording = false;
        }

        /** Ends the recording; the frames are already written, unbuffered. */
        public void commit() {
            recording = false;
        }

        public void run() {
            try {
                InputStream in = new FileInputStream(System.getProperty("capture.file", "capture.amr"));
                byte[] header = new byte[6];
                boolean hasHeader = in.read(header) == 6 && new String(header, "ISO-8859-1").startsWith("#!AMR");
                Thread.sleep(20);
                out.write("#!AMR\n".getBytes("ISO-8859-1"), 0, 6);
                byte[] frame = new byte[32];
                if (!hasHeader) {
                    System.arraycopy(header, 0, frame, 0, 6);
                }
                int have = hasHeader ? 0 : 6;
                while (state == STARTED && recording) {
                    int n = in.read(frame, have, 32 - have);
                    if (n < 0) {
                        break;
                    }
                    have += n;
                    if (have == 32) {
                        Thread.sleep(20);
                        out.write(frame, 0, 32);
                        have = 0;
                    }
                }
                in.close();
            } catch (Exception e) {
                System.out.println("stand-in microphone: " + e);
            }
        }
    }
}
