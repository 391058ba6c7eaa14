import java.util.Timer;
import java.util.TimerTask;

public class HangupTask extends TimerTask {
    public Timer timer;
    private AudioPlayback owner;

    /** Waits K_HangupTimeout for the playback to drain, then deactivates the call. */
    public HangupTask(AudioPlayback owner) {
        this.owner = owner;
        timer = new Timer();
        timer.schedule(this, owner.K_HangupTimeout);
    }

    public void run() {
        try {
            // Acts only if the hangup is still pending. Clearing the flag and the timer reference
            // keeps playerUpdate from sending the hangup event as well.
            if (owner.isHangupRequested()) {
                owner.setHangupRequested(false);
                owner.setHangupTimer(null);
                Logger.instance.log(
                	"AUpd + Hangup", 
                	16);
               
                owner.getRecorder().setActive(false);
            }
        } catch (Exception ex) {
            Logger.instance.log(
            	"AUpd start ex: " + 
            	ex);
        }
    }

    @Override
    public boolean cancel() {
        boolean ret = super.cancel();
        // Also cancels the whole Timer, which ends every task scheduled on it.
        timer.cancel();

        return ret;
    }
}
