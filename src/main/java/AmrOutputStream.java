/*
 * Feeds audio bytes to a PipeWriter as AudioChunks, dropping the 6-byte AMR file header so that
 * only frame data reaches the pipe. Single bytes collect in frameBuffer and go out as one chunk
 * per 640 bytes. Array writes go straight to writeToPipe, and flush sends a closing tone chunk.
 * The static skipAmrHeader flag is shared by every instance: the constructor and startPipe set it,
 * and the next array write clears it.
 */
import java.io.IOException;
import java.io.OutputStream;

public class AmrOutputStream extends OutputStream {

    public AmrOutputStream(PlayerSink playerSink,Object owner) {
    	amrHeader="#!AMR";
    	
    	// 32 times 20 gives the 640-byte chunk size used for single-byte writes.
    	frameSize=32*20;
    	frameBuffer=new byte[frameSize];
    	
    	// owner goes into a static PipeWriter field, so each new stream replaces it for all
    	// writers.
    	PipeWriter.owner=owner;
    	pipeWriter=new PipeWriter(playerSink);

    	skipAmrHeader=true;
    	sendingEndTone=false;
    }
    
    public static boolean startPipe(boolean endSession){
    	// Sets header skipping again before the pipe starts, so the first array write after a
    	// start drops its leading 6 bytes.
    	skipAmrHeader=true;
    	return PipeWriter.startPipe(endSession);
    }
    
    public static boolean isPipeReady(){
    	return PipeWriter.isPipeReady();
    }

    public void close() throws java.io.IOException {
    }

    public void flush() throws java.io.IOException {

    	Logger.defaultLogger.log("PSr flush", 1<<12);
    	// With skipEndTone set, a plain tone is sent instead of the end tone and sendingEndTone is
    	// left unchanged.
    	if(FringMidlet.skipEndTone){
    		pipeWriter.writeChunk(new AudioChunk(AudioChunk.PLAIN_TONE,0,AudioChunk.PLAIN_TONE.length));
    	}
    	else{
    		Logger.defaultLogger.log("PSr flush AudioChunkInfo.END_TONE", 1<<12);
    		sendingEndTone=true;
    		pipeWriter.writeChunk(new AudioChunk(AudioChunk.END_TONE,0,AudioChunk.END_TONE.length));
    	}
    	
    }
	public     int counter=0;
	
    public void write(int b) {
    	// counter is the fill level of frameBuffer; it returns to 0 after each full frame, so it
    	// stays below frameSize.
    	frameBuffer[counter]=(byte)b;

    	if(counter%32==0)
    		Logger.defaultLogger.log("PSr Write Int counter="+counter+" ,b="+b);

    	counter++;
    	
    	if(counter%frameSize==0){
    		Logger.defaultLogger.log("PSr Write Int Start prepare Frame");

    		// The frame goes into a fresh array before sending, so refilling frameBuffer from
    		// index 0 cannot change the bytes handed to the chunk.
    		byte [] tmp=new byte[frameSize];
    		System.arraycopy(frameBuffer,0,tmp,0,tmp.length);
    		writeToPipe(tmp, 0, tmp.length);
    		
    		counter=0;
    		Logger.defaultLogger.log("PSr Write Int complete prepare frame ");
    	}
    	
    	
    }
    
    private final String amrHeader;
    
	public   void writeToPipe(byte[] b, int off, int len){
		try {
			Logger.defaultLogger.log("PSr write: len = "+len+" StartPos: "+off,1<<12);

			// A 6-byte write whose bytes, read as a string, start with the AMR header text is
			// dropped. Pipe exceptions are logged and swallowed, so callers never see them.
			if(len==6&&new String(b).startsWith(amrHeader)){
				Logger.defaultLogger.log("Ignoring AMR header ! ");
			}else{
				pipeWriter.writeChunk(new AudioChunk(b,off,len));
			}
					
		} catch (Exception e) {
			Logger.defaultLogger.log("PSr writeToPipe exception: "+e);
		}
	}
	
	private static boolean skipAmrHeader=false;
	public   PipeWriter pipeWriter;
	
	public   void write(byte [] b) throws IOException {
		Logger.defaultLogger.log("PSr sending to writer 2: "+b.length);
		write(b, 0, b.length);
	}
    
    public void write(byte b[], int off, int len) throws IOException {
    	Logger.defaultLogger.log("PSr sending to writer 3: off "+off+" len "+len);
    	
    	// the first write after starting carries the 6-byte AMR file header
    	if(skipAmrHeader){
    		Logger.defaultLogger.log("PSr ignoring AMR header, start off= "
    				+off + 6
    				+" len= "
    				+len);
    		// Only one array write per start is trimmed, because the flag is cleared right after.
    		writeToPipe(b, off+6, off+len);
    		skipAmrHeader=false;
    	}
    	else
    		writeToPipe(b, off, off+len);
    }
    
    public byte[] frameBuffer;
	public int frameSize;
    
    public   void sendStartTone(){
    	Logger.defaultLogger.log("PSr sendStartTone AudioChunkInfo.START_TONE", 1<<12);
		pipeWriter.writeChunk(new AudioChunk(AudioChunk.START_TONE, 0, AudioChunk.START_TONE.length));
    }

	public void setSendingEndTone(boolean sendingEndTone) {
		this.sendingEndTone = sendingEndTone;
	}

	private boolean sendingEndTone;
}
