/*
 * Plays an AMR audio stream that arrives through a Pipe by handing it to a succession of Players,
 * and plays MP3 tones from resources alongside. When the current stream player reaches end of
 * media, playerUpdate either swaps in a new player over the same pipe through switchPlayer, if
 * enough bytes are buffered, or clears the pipe and stops. After stopping it either completes a
 * pending hang-up or deallocates the player. activatePlayer starts a tone only when no stream
 * player or tone exists and the recorder is not recording; a tone named "ringtone" loops. Two
 * monitors are in use: the instance for playerUpdate and activatePlayer, and the private lock for
 * switchPlayer and destroyPlayback. Hang-up state is shared with HangupTask through package
 * accessors.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioPlayback implements PlayerListener {
    
    public final int K_MaxPlayers                = 13;
    public final int K_Buffer_Unit               = 32;
    public final int K_Buffer_min                = 0 * K_Buffer_Unit;
    public final int K_Buffer_fredirec           = 0 * K_Buffer_Unit;
    public final int K_Buffer_VLaim              = 0 * K_Buffer_Unit;
    /**
     * The pipe must hold more than this many bytes before playback moves to a new stream player;
     * playerUpdate and switchPlayer both compare pipe.available() against it, so at 0 a single
     * buffered byte is enough.
     */
    public int minBufferBytes                           = K_Buffer_min;
    public final int K_IntermittencyThd           = 50 * 20;
    public final int K_BufferThd_Outliers       = 650;
    public final int K_BufferThd_Extremes         = 1600;
    /**
     * Non-final threshold checked by updatePlaybackTime: above it, four frames are dropped, so
     * with 32-byte frames a 1700-byte backlog over 1600 loses 128 bytes.
     */
    public int K_FreeBufferThd_Extremes         = K_BufferThd_Extremes;
    public final long K_TimeoutBetweenPlayers
                                                        = 1000;
    /**
     * Delay in milliseconds that HangupTask schedules itself with.
     */
    public final long K_HangupTimeout            = 1000;
    private Player player;
    private Player waitingPlayer;
    /**
     * Tone player kept apart from the stream players, so that its END_OF_MEDIA events take the
     * looping branch of playerUpdate.
     */
    private Player ringtonePlayer;
    private PlayerSink recorder;
    /**
     * Static, so all instances share it; true only when the tone last activated was "ringtone",
     * which makes playerUpdate restart it.
     */
    private static boolean ringtoneActive = false;
    
    private Pipe pipe;
    public long playbackTimeMs;
    public int playbackFrameSize;
    
    public boolean supportsMixing;
    /**
     * Changed only through the setters; the gating checks below ask recorder.isRecEnabled()
     * instead.
     */
    private boolean recEnabled = false;
    private boolean recActive  = false;
    
    /**
     * Bits are OR'd in before switchPlayer runs (0x04 on end of media), logged there, and reset to
     * 0 only after a switch.
     */
    private int switchReason = 0; //for debugging
    private Object lock = new Object();
    
    private HangupTask hangupTimer;
    /**
     * Consumed by whichever comes first, playerUpdate finding the pipe drained or HangupTask
     * firing; each resets the flag, so the hang-up is acted on once.
     */
    private boolean hangupRequested = false;
    
    
    public void setRecEnabled(boolean recEnabled) { this.recEnabled = recEnabled; }
    public void setRecActive (boolean recActive ) { this.recActive  = recActive ; }
    
    public AudioPlayback(PlayerSink recorder) {
        
        this.recorder         = recorder;
      
        // True when the supports.mixing property starts with "tr", as "true" does.
        supportsMixing        = System.getProperty("supports.mixing").startsWith("tr");
                
        
        pipe        = new Pipe();
    }

    PlayerSink getRecorder() { return recorder; }
    Pipe getPipe() { return pipe; }
    boolean isHangupRequested() { return hangupRequested; }
    void setHangupRequested(boolean requested) { hangupRequested = requested; }
    void setHangupTimer(HangupTask timer) { hangupTimer = timer; }
    
    /**
     * Only END_OF_MEDIA is acted on, and only for the current stream player or the tone player;
     * events from other players are just logged.
     */
    public synchronized void playerUpdate(Player player, String event, Object eventData) { 
        Logger.instance.log(
        	"AUp player = " + player + 
        	" EVENT " + event, 
        	16);
         
        if (this.player == player) {
            if (event.equals(END_OF_MEDIA)) {
                // If the recorder refuses to play, nothing happens here and the ended player stays
                // current.
                if (pipe.available() > minBufferBytes) {    
                    if (recorder.canPlay()) {
                    // The backlog is trimmed before the switch, so the new player starts on the
                    // shortened buffer.
                    updatePlaybackTime(); 
                    switchReason |= 0x04;                                             
                    switchPlayer();
                    }
                } else {
                    this.setRecActive(false);
             
                    // Bytes at or below the threshold are thrown away, so the next player starts
                    // on fresh data.
                    pipe.clear(); 
                    Logger.instance.log(
                    	"AUp no data in buffer :( " +
                    	hangupRequested, 
                    	16);
                    try {
                        this.player.stop();
                        
                    } catch (MediaException ex) {
                        Logger.instance.log(
                        	"AUp ex: " +
                        	ex, 
                        	16);
                    }                    
                    // The hang-up completes here rather than in HangupTask; the timer is cancelled
                    // so it does not fire as well.
                    if (hangupRequested) {
                        hangupRequested = false;
                        Logger.instance.log(
                        	"AUp reqest to hangup :)", 
                        	16);
                        if (hangupTimer != null) { 
                            hangupTimer.cancel(); 
                            hangupTimer = null; 
                        }
                        recorder.sendEvent(9);                        
                    } else {
                        // The ended player stays current but releases its resources; a later
                        // switchPlayer closes it.
                        player.deallocate(); 
                    }
                    }
            }
        } else if (player == ringtonePlayer) {
            if (event.equals(END_OF_MEDIA)) {
                //play again
                if (!FringMidlet.isBusy && ringtoneActive) {
                  try{
                    ringtonePlayer.start();
                  } catch(Exception ex) {
                    Logger.instance.log(
                    	"AUp playerUpdate m_AudioSecondaryPlayer.start() ex: " + 
                        ex);
                  } 
                } else {
                  try {
                	  player.stop();
                	  player.close();                
                	  if (player == ringtonePlayer) {
                		  ringtonePlayer = null;
                	  }
                  } catch (Exception ex) {
                	  Logger.instance.log(
                		  "AUp" + 
                		  player + 
                		  " ringtone ex: " + 
                		  ex);                      
                  } 
                }                 
            }
        }
    }

    public void switchPlayer() {
        // Checked before taking the lock: while the recorder is recording, no switch happens
        // whatever the buffer holds.
        if (recorder.isRecEnabled()) {
           Logger.instance.log(
           	"AUp WARNING SwitchPlayer is not allowed while recEnabled is true, reason = " + 
           		switchReason +
           		" isRecEnabled()= " + 
           		recorder.isRecEnabled(), 
           	16);
           return;
        }
        
        synchronized(lock) {
            // Checked again under the lock, since the buffer may have drained after the caller
            // looked.
            if (pipe.available() <= minBufferBytes) {
                Logger.instance.log( 
                	"AUp WARNING cannot SwitchPlayer for empty pipe");
                return;
            }
            long timeNow = System.currentTimeMillis();
            Logger.instance.log(
            	"AUp + SwitchPlayer, reason = " + 
                switchReason, 
                16);
            try{
                // A new AMR player reads from the shared pipe, and the pipe is connected right
                // after it is created.
                if (waitingPlayer == null) {
                    Logger.instance.log(
                    	"AUp Allocate P2", 
                    	16);

                    waitingPlayer = Manager.createPlayer(pipe, "audio/amr");
                    waitingPlayer.addPlayerListener(this);
                    pipe.connect(); 
                }

                Logger.instance.log(
                	"AUp m_AudioPlayerWaiting realize", 
                	16);
                waitingPlayer.realize();

                Logger.instance.log(
                	"AUp m_AudioPlayerWaiting realize done", 
                	16);
                // realize then prefetch get the player ready before it is switched in, so start()
                // below has less to do.
                waitingPlayer.prefetch();
                                
            } catch(IOException ex){
            	Logger.instance.log(
            		"AUp m_AudioPlayerWaiting ERROR create player " + 
            		ex);    
            } catch(MediaException ex){
            	Logger.instance.log(
            		"AUp m_AudioPlayerWaiting ERROR create player " + 
            		ex);    
            }            
            if (waitingPlayer == null) {
                // No player could be created: the current one stays.
                return;
            }
            
            //switch m_AudioPlayer to waiting player
                Logger.instance.log( 
                	"AUp Switch player " + 
                		player + 
                		"-> Player " + 
                		waitingPlayer, 
                	16);
                if (player != null) {
                    // The player handing over has ended and is released.
                    player.close();
                }
                player = waitingPlayer;
                player.addPlayerListener(this);
                waitingPlayer  = null;
                              
            try {
                Logger.instance.log(
                	"AUp stopSeconderyPlayer() ", 
                	16);
                // Any tone is closed before the stream starts, so the two do not play at once.
                stopSecondaryPlayer();                      

                try {
                    if (recorder.canPlay()) {
                       Logger.instance.log(
                    	   "AUp SwitchPlayers -> player. Start", 
                    	   16);
                       player.start();
                    } else {
                        Logger.instance.log(
                    	   "AUp WARNING SwitchPlayers cannot be started", 
                    	   16);                        
                        // The new player stays current but is not started, and recording is marked
                        // inactive.
                        this.setRecActive(false);
                    }
                } catch(MediaException e) { 
                    Logger.instance.log(
                    	"AUp switchPlayers m_AudioPlayer.start() state = " +
                    	player.getState() +
                    	" ex: " + 
                    	e);
                }
                    
                // Includes creation, realize, prefetch and start, since timeNow was taken before
                // all of them.
                long delay = System.currentTimeMillis() - timeNow;
                Logger.instance.log(
                	"AUp + Player -> Start " +  
                    	delay, 
                    	16);
                // The early returns skip this, so their reason bits carry over to the next
                // attempt.
                switchReason = 0;
                Logger.instance.log(
                	"AUp Available = " + 
                	pipe.available(), 
                	16);
            } catch (Exception se) {
                Logger.instance.log(
                	"AUp switchPlayers m_AudioPlayer.start()2 m_AudioPlayer " + 
                	player + 
                	" ex: " + 
                	se);
            }
            Logger.instance.log(
            	"AUp - switchPlayer", 
            	16);
        }
    }

    /**
     * ringtoneActive is left unchanged.
     */
    public void stopSecondaryPlayer() {
        try {
            if (null != ringtonePlayer) {
                ringtonePlayer.close();
                ringtonePlayer = null;
            }
        } catch (Exception ex) {
            Logger.instance.log(
            	"AUp play tone ex: " + 
            	ex);
        }
    }
        
    /* Destroys all dispatchable objects that have been created along with the volatile class fields */
    public void destroyPlayback(){
    	Logger.instance.log(
    		"AUp destroy Playback", 
    		16);
        
        // Holds the same lock as switchPlayer, so no handover runs while the players close; each
        // close has its own try, so one failure does not stop the other.
        synchronized (lock) {            
            try {
                if (null != player) {
                    Logger.instance.log(
                    	"AUp m_AudioPlayer.close", 
                    	16);
                    player.close();                  
                    player = null;
                }
            } catch (Exception ex) {
                Logger.instance.log(
                	"AUp closing m_AudioPlayer ex: " + 
                	ex);
            }
        
            try {
                if (null != waitingPlayer) {
                    Logger.instance.log(
                    	"AUp m_AudioPlayerWaiting.close", 
                    	16);
                    waitingPlayer.close();                  
                    waitingPlayer = null;
                }
            } catch (Exception ex) {
                Logger.instance.log(
                	"AUp closing m_AudioPlayerWaiting ex: " + 
                	ex);
            }
        }
        
        this.setRecEnabled(false);
        this.setRecActive (false);

        Logger.instance.log(
        	"AUp End of destroyPlayback", 
        	16);
    }

    /**
     * Loads name + ".mp3", so "ringtone" loads ringtone.mp3. When it cannot start, the reason
     * logged is chosen in this order: recorder recording, tone already active, stream player
     * present.
     */
    public synchronized void activatePlayer(String name) {
        Player tonePlayer = null;
        Logger.instance.log("AUp activatePlayer " + name, 16);
        if ((this.player == null) && 
            (ringtonePlayer == null) && 
            !recorder.isRecEnabled()) {
            if (name.equals("ringtone")) {
                ringtoneActive = true;
            } else {
                ringtoneActive = false;
            }
            try {
                InputStream is = this.getClass().getResourceAsStream(name+".mp3");
                tonePlayer = Manager.createPlayer( is, "audio/mpeg");
                tonePlayer.addPlayerListener(this);
                tonePlayer.start();
            } catch (Exception ex) {
                Logger.instance.log(
                	"AUp player " + 
                		name + 
                		" ex: " + 
                		ex);
                if (tonePlayer != null) {
                    tonePlayer.close();
                    tonePlayer = null;
                }
            }
            // A player that failed is closed and not kept, so the next call tries again.
            ringtonePlayer = tonePlayer;
        } else {
            if (recorder.isRecEnabled()) {
                 Logger.instance.log(
                 	"AUp WARNING cannot play " + 
                 		name + 
                 		". the recorder is active", 
                 	16);    
            } else if (ringtonePlayer != null) {
                 Logger.instance.log(
                 	"AUp WARNING player " + 
                 		name + 
                 		" already active", 
                 	16);  
            } else {
                Logger.instance.log( 
                	"AUp WARNING cannot play " + 
                		name + 
                		". anouther player is playing", 
                	16);  
            }
        }
    }

    private void updatePlaybackTime() {
        if (pipe.available() > K_FreeBufferThd_Extremes) {
            cutFrames();
        }
        // Whole frames (integer division drops a partial frame) times 20 times 940; 3200 bytes at
        // 32 bytes a frame gives 100 × 20 × 940 = 1,880,000. playbackFrameSize must be non-zero.
        playbackTimeMs = (long) pipe.available() / playbackFrameSize * 20L * 940L;
    }
    
    private void cutFrames() {
        try {
            // Four frames of bytes, which is 128 for 32-byte frames.
            long skipBytes = playbackFrameSize * 4;
            pipe.skip(skipBytes);
        } catch (Exception ex) {
            Logger.instance.log(
            	"AUp cutFrames ex: " + 
            	ex);
        }
    }
}
