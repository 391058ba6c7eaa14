/*
 * Schedules itself on its own Timer as soon as it is constructed, first running after one period
 * and then every period milliseconds, so creating it starts the ticks; AudioRecorder passes 1000.
 */
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each run sends event 3 to the recorder's listener; failures are only logged. cancel also
 * cancels its timer.
 */
public class RecordPeriodTask extends TimerTask {

    public Timer timer;

    private AudioRecorder audioRec;

    public RecordPeriodTask(AudioRecorder audioRec, long period) {
        this.audioRec = audioRec;
        timer = new Timer();
        timer.schedule(this, period, period);
    }

    public void run() {
        Logger.defaultLogger.log("AUr + AuCom.recComPeriod", 32);

        try {
            // The listener is private to AudioRecorder, so the static accessor is used.
            AudioRecorder.getListener(audioRec).notifyEvent(3);
        } catch (Exception e) {
            Logger.defaultLogger.log("COM client listen ex: " + e);
        }
        Logger.defaultLogger.log("AUr - AuCom.recComPeriod", 32);
    }

    public boolean cancel() {
        boolean result = super.cancel();
        timer.cancel();
        return result;
    }
}
