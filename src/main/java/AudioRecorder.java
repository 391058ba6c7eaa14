/*
 * Captures audio through a media Player and its RecordControl and streams the recorded data into
 * an AmrOutputStream, which is given the PlayerSink listener and the shared pipeLock.
 * startRecording builds a capture player and points its record control at the stream. It then
 * starts the player and launches a RecordPeriodTask that ticks the listener every second.
 * stopRecording cancels that task, ends the recording in a way that depends on the platform
 * version, flushes the stream and closes the player. When FringMidlet.useCommitHoldingPeriod is
 * set and a session is active, a CommitHoldingPeriod timer opens the pipe two seconds after
 * stopping and notifies on pipeLock; in that mode no start tone is sent when recording starts.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public class AudioRecorder {

    /**
     * Media time read from the player right after it starts; in this class it is only written to
     * the log.
     */
    private long recordStartTime;
    private static int holdingUnit = 922;
    /**
     * Works out to 1500 × 922 = 1,383,000; no code in this class reads it.
     */
    public static final long holdingPeriod = 1500 * holdingUnit;
    private PlayerSink listener;
    /**
     * Monitor passed to each AmrOutputStream; CommitHoldingPeriod notifies on it after the pipe
     * has been started.
     */
    public static final Object pipeLock = new Object();
    private RecordPeriodTask periodTask;
    public CommitHoldingPeriod commitTask;
    private AmrOutputStream outputStream;
    private boolean recording = false;
    private Player player;
    private RecordControl recordControl;
    /**
     * Static, so each constructor call overwrites the locator that every recorder uses.
     */
    public static String locator;

    private long recordedTime = 0;

    public AudioRecorder(PlayerSink listener) {
        this.listener = listener;
        // The ?encoding=amr locator is chosen only when microedition.platform starts with the
        // prefix tested here; other platforms capture in their default encoding.
        if (System.getProperty("microedition.platform").startsWith("Nokia")) {
            locator = "capture://audio?encoding=amr";
        } else {
            locator = "capture://audio";
        }
        Logger.defaultLogger.log("AUr locator " + locator, 32);
    }

    /**
     * Meant to be paired with stopRecording; each start builds a fresh player, record control and
     * periodic task.
     */
    public void startRecording() {
        Logger.defaultLogger.log("AUr AuCom.recCom", 32);

        if (listener.isPlaying()) {
            Logger.defaultLogger.log("AUr WARNING AudioRecStartReq while PlEnabled");
        }
        recording = true;
        recordedTime = 0;
        // The stream is built once and then reused: later starts reset its pipe with
        // startPipe(false) and clear the end-tone flag instead of creating a new stream.
        if (outputStream == null) {
            outputStream = new AmrOutputStream(listener, pipeLock);
        } else {
            AmrOutputStream.startPipe(false);
            outputStream.setSendingEndTone(false);
        }
        Logger.defaultLogger.log("AUr init 1", 32);
        // Must run before setRecordStream, which needs the RecordControl fetched here; initPlayer
        // logs its failures instead of throwing them.
        initPlayer();
        try {
            recordControl.setRecordStream(outputStream);
        } catch (Exception ex) {
            Logger.defaultLogger.log("AUr setRecordStream(m_OutputStream) ex: " + ex + " m_RecorderCtrl " + recordControl, 32);
            // No record control (the capture player failed) or no stream: nothing can be recorded.
            listener.notifyError("AUr setRecordStream ex: '" + ex + "'");
            return;
        }
        // Under the media API, startRecord only takes effect once the player is started, which
        // happens in the next step.
        recordControl.startRecord();

        try {
            player.start();
            Logger.defaultLogger.log("AUr init 2 ", 32);
            recordStartTime = player.getMediaTime();
            Logger.defaultLogger.log("AUr recStartingTime at start recording = " + recordStartTime, 32);
        } catch (Exception ex) {
            // On failure the listener is told and no periodic task is created.
            listener.notifyError("AUr m_Recorder.start ex: '" + ex + "'");
            return;
        }
        // Fires every 1000 ms, first one second after start, until stopRecording cancels it.
        periodTask = new RecordPeriodTask(this, 1000);

        // With the holding period enabled no start tone is sent here; the pipe is opened by
        // CommitHoldingPeriod after a stop instead.
        if (!FringMidlet.useCommitHoldingPeriod) {
            outputStream.sendStartTone();
        }
    }

    /**
     * Each step has its own try block, so a failure in one step is logged and the later steps
     * still run; for example, a null player in the stop branch is caught and player closing is
     * still attempted.
     */
    public void stopRecording() {
        Logger.defaultLogger.log("AUr + destroyRecorder", 32);
        recording = false;

        try {
            if (null != periodTask) {
                periodTask.cancel();
                periodTask = null;
            }
        } catch (Exception ex) {
            Logger.defaultLogger.log("AUr m_recTimer close ex: " + ex);
        }

        try {
            if (recordControl != null) {
                // Versions containing JP-7 commit the recording, which also ends it, and leave the
                // player running until it is closed below. Other versions stop the player and the
                // recording first, pausing 750 ms before and after, and then flush.
                if (FringMidlet.platformVersion.indexOf("JP-7") != -1) {
                    Logger.defaultLogger.log("AUr destroyRecorder comitting... JP-7");
                    recordControl.commit();
                    outputStream.flush();
                    recordControl = null;
                } else {
                    Logger.defaultLogger.log("AUr destroyRecorder comitting... JP-8");
                    Thread.sleep(750);
                    player.stop();
                    recordControl.stopRecord();
                    Thread.sleep(750);

                    Logger.defaultLogger.log("AUr destroyRecorder flushing... ");
                    outputStream.flush();
                    recordControl = null;

                }
            } else {
                // With no record control nothing was recorded, so the listener is told directly
                // that the recorder closed, but only while a session is active.
                if (FringMidlet.isSessionActive()) {
                    listener.onRecorderClosed();
                }
            }
        } catch (Exception ex) {
            Logger.defaultLogger.log("AUr m_RecorderCtrl close ex: " + ex);
        }
        try {
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            Logger.defaultLogger.log("AUr m_Recorder close ex: " + ex);
        }
        if (FringMidlet.useCommitHoldingPeriod && FringMidlet.isSessionActive()) {
            // The two-second commit timer is started only if the pipe is not already ready.
            if (!AmrOutputStream.isPipeReady()) {
                commitTask = new CommitHoldingPeriod();
                commitTask.start();
            }
        }
        Logger.defaultLogger.log("AUr Recorder destroyed", 32);
    }

    /**
     * Runs create, prefetch, realize, then fetches the RecordControl. An IOException or
     * MediaException is logged and leaves recordControl at its earlier value, which is null after
     * stopRecording.
     */
    public void initPlayer() {
        try {
            player = Manager.createPlayer(locator);
            player.prefetch();
            player.realize();
            recordControl = (RecordControl) player.getControl("RecordControl");
        } catch (IOException ex) {
            Logger.defaultLogger.log("AUr InitPlayers m_Recorder ex: " + ex);
        } catch (MediaException ex) {
            Logger.defaultLogger.log("AUr InitPlayers m_Recorder MediaException: " + ex);
        }
    }

    /**
     * Static accessor that lets RecordPeriodTask reach the private listener.
     */
    public static PlayerSink getListener(AudioRecorder audioRec) {
        return audioRec.listener;
    }

    /**
     * Opens the output pipe once the holding period after recording has passed.
     */
    public class CommitHoldingPeriod extends TimerTask {
        /**
         * Each task owns its own Timer, which start creates.
         */
        public Timer timer;

        /**
         * One-shot: run fires once, 2000 ms after start. A TimerTask can be scheduled only once,
         * so each holding period needs a new instance.
         */
        public void start() {
            timer = new Timer();
            timer.schedule(this, 2000);
            Logger.defaultLogger.log("AUr CommitHoldingPeriod - " + "started for 2000", 32);
        }

        public void run() {
            Logger.defaultLogger.log("AUr + CommitHoldingPeriod", 32);

            try {
                synchronized (pipeLock) {
                    // Called while holding pipeLock so that notify is legal; a thread waiting on
                    // pipeLock is woken only when startPipe(true) returns true.
                    if (AmrOutputStream.startPipe(true)) {
                        pipeLock.notify();
                        Logger.defaultLogger.log("AUr notify pipe", 32);
                    }
                }
            } catch (Exception ex) {
                Logger.defaultLogger.log("AUr ERROR CommitHoldingPeriod " + ex);
            }
            Logger.defaultLogger.log("AUr - CommitHoldingPeriod", 32);
            // The task runs once, so its timer thread ends with it.
            timer.cancel();
        }

        /**
         * Cancels both the task and its timer, so the timer thread stops even if run never fired.
         */
        public boolean cancel() {
            boolean result = super.cancel();
            timer.cancel();
            return result;
        }
    }
}
