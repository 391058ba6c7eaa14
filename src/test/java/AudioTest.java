/*
 * Exercises the push-to-talk audio path. It checks Pipe read behaviour and AmrOutputStream framing
 * into a link that keeps what it would send. It also checks PlayerSink switching players and
 * coping with a refused microphone. Whole calls are dialled from carol's contacts screen to callee
 * clients that call() registers. TestPhone.start() runs once before every test, and the tests
 * share static state in FringMidlet, AudioRecorder and AmrOutputStream, so the flag and locator
 * changes are undone in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Push to talk: carol's phone calls a second user whose audio side is a PlayerSink on its link. */
public class AudioTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
    }

    /** A link that keeps the audio it would send. */
    static class RecordingLink extends ServerLink {
        /**
         * Each array passed to sendAudio is kept in call order, so the framing checks can index
         * chunks.
         */
        final Vector sent = new Vector();

        RecordingLink() {
            super("127.0.0.1", 1);
        }

        public void sendAudio(byte[] data) {
            sent.addElement(data);
        }
    }

    @Test
    public void pipeReadCycleSnapshotsAtOffsetSixAndClosesOnTheSecondEmptyRead() throws Exception {
        Pipe pipe = new Pipe();
        byte[] data = new byte[5000];
        // Marks the first byte the opening read leaves behind, so the last read shows where
        // reading resumed.
        data[3968] = 42;
        pipe.write(data);
        byte[] buf = new byte[6 + 4096];
        // The first read returns 3968 of the 4096 bytes asked for. The next two reads return -1:
        // the first still reports all 5000 bytes available, and the second drops that to 1032
        // (5000 - 3968). The final read returns those 1032 bytes with byte 3968 landing at buf[6].
        assertEquals(3968, pipe.read(buf, 6, 4096));
        assertEquals(-1, pipe.read(buf, 6, 4096));
        assertEquals(5000, pipe.available());
        assertEquals(-1, pipe.read(buf, 6, 4096));
        assertEquals(1032, pipe.available());
        assertEquals(1032, pipe.read(buf, 6, 4096));
        assertEquals(42, buf[6]);
        pipe.clear();
        pipe.write(new byte[25]);
        // After clear, skipping 10 of 25 new bytes leaves 15.
        pipe.skip(10);
        assertEquals(15, pipe.available());

        // a chunk longer than the reads comes out once, in order
        Pipe parts = new Pipe();
        byte[] chunk = new byte[160];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        parts.write(chunk);
        // Read 50 bytes from 0, then 50 from 50; a request for 100 then gets only the 60 left,
        // starting at 100.
        int[][] reads = { { 50, 50, 0 }, { 50, 50, 50 }, { 100, 60, 100 } }; // len, got, first byte
        for (int i = 0; i < reads.length; i++) {
            assertEquals(reads[i][1], parts.read(buf, 6, reads[i][0]));
            assertEquals(reads[i][2], buf[6]);
        }
    }

    @Test
    public void recordingIsFramedWithoutHeaderAndClosedByItsTone() throws Exception {
        RecordingLink link = new RecordingLink();
        AmrOutputStream out = new AmrOutputStream(new PlayerSink(link, null), AudioRecorder.pipeLock);
        // Resets pipe readiness before writing; once flush has cleared readiness, the later call
        // returns true.
        AmrOutputStream.startPipe(false);
        // The six-byte header is dropped, so the first chunk sent is just the three bytes that
        // follow it.
        out.write("#!AMR\n".getBytes(), 0, 6);
        out.write(new byte[] { 1, 2, 3 }, 0, 3);
        // 640 one-byte writes arrive as a single 640-byte chunk whose last byte is (byte) 639,
        // that is 127.
        for (int i = 0; i < 640; i++) {
            out.write(i);
        }
        // The start tone makes the pipe ready, and flush then sends END_TONE and clears readiness,
        // giving four chunks.
        out.sendStartTone();
        assertTrue(PipeWriter.isPipeReady());
        out.flush();
        assertEquals(4, link.sent.size());
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) link.sent.elementAt(0));
        assertEquals(640, ((byte[]) link.sent.elementAt(1)).length);
        assertEquals((byte) 639, ((byte[]) link.sent.elementAt(1))[639]);
        assertArrayEquals(AudioChunk.START_TONE, (byte[]) link.sent.elementAt(2));
        assertArrayEquals(AudioChunk.END_TONE, (byte[]) link.sent.elementAt(3));
        assertFalse(PipeWriter.isPipeReady());
        assertTrue(AmrOutputStream.startPipe(false));
        // With skipEndTone set, flush closes the burst with PLAIN_TONE instead; resetting the
        // static flag keeps later bursts ending with the end tone.
        FringMidlet.skipEndTone = true;
        try {
            out.flush();
        } finally {
            FringMidlet.skipEndTone = false;
        }
        assertArrayEquals(AudioChunk.PLAIN_TONE, (byte[]) link.sent.lastElement());

        // the header and a frame in one write at an offset, then a frame through write(byte[])
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        frame[31] = 7;
        byte[] headed = new byte[42];
        System.arraycopy("#!AMR\n".getBytes(), 0, headed, 4, 6);
        System.arraycopy(frame, 0, headed, 10, 32);
        AmrOutputStream.startPipe(false);
        // One offset write covering header and frame (indices 4 to 41) sends only the frame, at
        // index 5 after the PLAIN_TONE at 4.
        out.write(headed, 4, 38);
        out.write(frame);
        assertEquals(7, link.sent.size());
        assertArrayEquals(frame, (byte[]) link.sent.elementAt(5));
        assertArrayEquals(frame, (byte[]) link.sent.elementAt(6));
        // Leaves the shared pipe state reset for later tests.
        AmrOutputStream.startPipe(false);
    }

    @Test
    public void switchClosesTheEndedPlayerAndARefusedMicrophoneRecordsNothing() throws Exception {
        PlayerSink sink = new PlayerSink(new RecordingLink(), null);
        Player first;
        // Holding the playback monitor keeps the first player's end-of-media handling from running
        // until its reference is read; once the monitor is released, the player must reach CLOSED.
        synchronized (sink.playback) { // its end of media waits for this
            sink.receiveAudio(new byte[32]);
            first = (Player) TestPhone.field(sink.playback, "player");
        }
        TestPhone.await("first player closed", () -> first.getState() == Player.CLOSED);

        String locator = AudioRecorder.locator;
        AudioRecorder.locator = "none://"; // the capture player is refused
        try {
            sink.recorder.startRecording(); // ends without an exception
        } finally {
            // Restoring the static locator lets later calls record from the usual source.
            AudioRecorder.locator = locator;
        }
        // A refused capture player leaves no period task, so nothing is recorded.
        assertNull(TestPhone.field(sink.recorder, "periodTask"));
    }

    private static Object ringtone(PlayerSink sink) throws Exception {
        return TestPhone.field(sink.playback, "ringtonePlayer");
    }

    /** A callee with its audio side, in a call from carol that it has accepted. */
    private static Object[] call(String user) throws Exception {
        // Registers with the user name as its password too; the sink works on this client's link
        // and model.
        TestPhone.Client callee = new TestPhone.Client().register(user, user);
        PlayerSink sink = new PlayerSink(callee.link, callee.model);
        TextField input = (TextField) TestPhone.field(TestPhone.ui.getContacts(), "input");
        // Setting the text and firing itemStateChanged on the UI thread mirrors typing the name,
        // so DIAL then targets that user.
        TestPhone.onUi(() -> {
            input.setString(user);
            TestPhone.ui.getContacts().itemStateChanged(input);
        });
        TestPhone.command(CommandSet.DIAL, TestPhone.ui.getContacts());
        // The RINGING event's value is the caller's name.
        assertEquals("carol", callee.awaitEvent(ServerLink.class, ServerLink.RINGING));
        TestPhone.await("ringing", () -> ringtone(sink) != null);
        // Returned as client then sink; callers cast each element.
        return new Object[] { callee, sink };
    }

    @Test
    public void callRingsUntilAcceptedAndCancelStopsTheRing() throws Exception {
        Object[] c = call("wes");
        TestPhone.Client wes = (TestPhone.Client) c[0];
        PlayerSink sink = (PlayerSink) c[1];
        // Ringing alone does not mark carol as busy.
        assertTrue(FringMidlet.isBusy == false);
        TestPhone.command(CommandSet.CANCEL_CALL, TestPhone.ui.getContacts());
        wes.awaitEvent(ServerLink.class, ServerLink.CALL_ENDED);
        TestPhone.await("ring stopped", () -> ringtone(sink) == null);
        TestPhone.command(CommandSet.DIAL, TestPhone.ui.getContacts());
        wes.awaitEvent(ServerLink.class, ServerLink.RINGING);
        TestPhone.await("ringing again", () -> ringtone(sink) != null);
        wes.model.sendAcceptRequest();
        // Accepting both activates the sink and clears its ringtone player.
        TestPhone.await("accepted", () -> sink.isActive() && ringtone(sink) == null);
        TestPhone.command(CommandSet.TALK, TestPhone.ui.getContacts());
        // TALK starts carol's recorder, seen as a non-null periodTask.
        TestPhone.await("carol records", () -> TestPhone.field(FringMidlet.getPlayerSink().recorder, "periodTask") != null);
        wes.model.sendHangup(); // the call ends while carol is talking: her recording stops
        TestPhone.await("carol's call ended", () -> !FringMidlet.isSessionActive() && FringMidlet.getState() == 2);
        TestPhone.await("recording stopped", () -> TestPhone.field(FringMidlet.getPlayerSink().recorder, "periodTask") == null);
        // The remote hangup also releases carol's push-to-talk.
        assertTrue(FringMidlet.isPttReleased());
    }

    @Test
    public void talkBurstArrivesInOrderWithTonesAndTheFloorIsExclusive() throws Exception {
        File capture = File.createTempFile("capture", ".amr");
        File playback = File.createTempFile("playback", ".amr");
        capture.deleteOnExit();
        playback.deleteOnExit();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            byte[] frame = new byte[32];
            frame[0] = 0x3C;
            // The second byte, 10 to 19, tags each frame, so the final comparison also checks
            // order.
            frame[1] = (byte) (i + 10);
            frames.write(frame);
        }
        FileOutputStream f = new FileOutputStream(capture);
        f.write("#!AMR\n".getBytes());
        f.write(frames.toByteArray());
        f.close();
        // The playback file collects what the callee plays and is read back at the end; these
        // properties stay set after the test.
        System.setProperty("capture.file", capture.getPath());
        System.setProperty("playback.file", playback.getPath());

        Object[] c = call("xia");
        TestPhone.Client xia = (TestPhone.Client) c[0];
        PlayerSink sink = (PlayerSink) c[1];
        xia.model.sendAcceptRequest();
        TestPhone.command(CommandSet.TALK, TestPhone.ui.getContacts());
        assertEquals("carol", xia.awaitEvent(ServerLink.class, ServerLink.PEER_TALKING));
        TestPhone.await("carol records", () -> FringMidlet.isSendingAudio());
        // While carol holds the floor, xia's request is refused with carol named.
        xia.link.startTalk();
        assertEquals("carol", xia.awaitEvent(ServerLink.class, ServerLink.TALK_REFUSED));
        TestPhone.await("all frames played", () -> playback.length() >= 11 * 32);
        TestPhone.command(CommandSet.TALK, TestPhone.ui.getContacts());
        xia.awaitEvent(ServerLink.class, ServerLink.PEER_RELEASED);
        TestPhone.await("end tone played", () -> playback.length() >= 12 * 32);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(AudioChunk.START_TONE);
        expected.write(frames.toByteArray());
        expected.write(AudioChunk.END_TONE);
        byte[] got = Files.readAllBytes(playback.toPath());
        // Playback must be exactly the start tone, the ten frames in order and the end tone, with
        // no file header.
        assertArrayEquals(expected.toByteArray(), got);
        assertTrue(FringMidlet.isSessionActive());

        // hanging up with audio still queued waits for it, then ends the call on both phones
        sink.playback.getPipe().write(new byte[64]);
        sink.hangUp();
        // With audio still queued, hangUp keeps the sink active and arms hangupTimer; once the
        // queue drains, the call ends on carol's phone and the timer is cleared.
        assertTrue(sink.isActive());
        assertNotNull(TestPhone.field(sink.playback, "hangupTimer"));
        TestPhone.await("call ended on carol's phone", () -> !FringMidlet.isSessionActive() && FringMidlet.getState() == 2);
        assertFalse(sink.isActive());
        assertNull(TestPhone.field(sink.playback, "hangupTimer"));
    }
}
