import java.io.IOException;

/**
 * The audio side of a call: owns the playback and the recorder, sends recorded chunks over the
 * link as audio frames and feeds the audio received into the playback pipe.
 */
public class PlayerSink implements EventNotifier {

    private final ServerLink link;

    private final JpcModel model;

    public final AudioPlayback playback;

    public final AudioRecorder recorder;

    private boolean active = false;

    private boolean recEnabled = false;

    /** The last talk press was granted: its audio is the midlet's to send and end. */
    private boolean burst = false;

    public PlayerSink(ServerLink link, JpcModel model) {
        this.link = link;
        this.model = model;
        playback = new AudioPlayback(this);
        playback.playbackFrameSize = 32; // one AMR 12.2 frame
        recorder = new AudioRecorder(this);
        link.addListener(this);
    }

    public boolean canPlay() {
        return !recEnabled;
    }

    public boolean isRecEnabled() {
        return recEnabled;
    }

    /** Audio is playing while the playback pipe holds any. */
    public boolean isPlaying() {
        return playback.getPipe().available() > 0;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSendingAudio() {
        return burst;
    }

    /** Deactivating ends the call, as a hang-up. */
    public void setActive(boolean active) {
        if (active) {
            activate(true);
        } else {
            endCall(true);
        }
    }

    /** Event 9 from the playback: the pending hang-up may go now. */
    public void sendEvent(int event) {
        Logger.defaultLogger.log("PSk sendEvent " + event, 16);
        if (event == 9) {
            endCall(true);
        }
    }

    /** Passes a recorder event (3: still recording) to the link's listeners. */
    public void notifyEvent(int event) {
        link.postEvent(event, null);
    }

    public void notifyError(String message) {
        Logger.defaultLogger.log("PSk error: " + message);
        recEnabled = false;
    }

    /** The recorder closed with nothing recorded: the floor is given back. */
    public void onRecorderClosed() {
        recEnabled = false;
        release();
    }

    /** Hangs up once the audio still queued has played, or at once when there is none. */
    public void hangUp() {
        if (isPlaying()) {
            playback.setHangupRequested(true);
            playback.setHangupTimer(new HangupTask(playback));
        } else {
            endCall(true);
        }
    }

    void sendAudio(AudioChunk chunk) {
        try {
            link.sendAudio(chunk.data);
        } catch (IOException e) {
            Logger.defaultLogger.log("PSk sendAudio ex: " + e);
        }
    }

    void receiveAudio(byte[] data) {
        boolean idle = !isPlaying();
        playback.getPipe().write(data);
        if (idle) {
            playback.switchPlayer();
        }
    }

    /** The call is the active session; the phone is busy while it is. */
    private void activate(boolean active) {
        this.active = active;
        FringMidlet.isBusy = active;
    }

    private void release() {
        try {
            link.releaseTalk();
        } catch (IOException e) {
            Logger.defaultLogger.log("PSk release ex: " + e);
        }
    }

    private synchronized void endCall(boolean tellServer) {
        boolean wasActive = active;
        boolean recording = recEnabled;
        activate(false);
        recEnabled = false;
        burst = false;
        if (recording) {
            new Thread() {
                public void run() {
                    recorder.stopRecording();
                }
            }.start();
        }
        playback.stopSecondaryPlayer();
        playback.destroyPlayback();
        playback.getPipe().clear();
        if (tellServer) {
            Logger.defaultLogger.log("PSk hangUp active " + wasActive, 16);
            model.sendHangup();
        }
    }

    public void onEvent(Class source, int event) {
        if (event == ServerLink.CONNECTION_LOST) {
            endCall(false);
        }
    }

    public void onEvent(Class source, int event, Object param) {
        switch (event) {
        case ServerLink.RINGING:
            playback.activatePlayer("ringtone");
            break;
        case 34: // accepted
        case ServerLink.PEER_TALKING:
            playback.stopSecondaryPlayer();
            activate(true);
            break;
        case ServerLink.TALK_GRANTED:
            playback.stopSecondaryPlayer();
            activate(true);
            recEnabled = true;
            burst = true;
            new Thread() {
                public void run() {
                    recorder.startRecording();
                }
            }.start();
            break;
        case ServerLink.TALK_REFUSED:
            burst = false;
            break;
        case 9: // talk released
            if (recEnabled) {
                new Thread() {
                    public void run() {
                        recorder.stopRecording();
                        recEnabled = false;
                        if (FringMidlet.pttMode) {
                            release();
                        }
                    }
                }.start();
            }
            break;
        case ServerLink.AUDIO:
            receiveAudio((byte[]) param);
            break;
        case ServerLink.CALL_ENDED:
            endCall(false);
            break;
        default:
            break;
        }
    }
}
