import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Logger
{
  public static Logger defaultLogger = new Logger();

  public static Logger instance = defaultLogger;

  private boolean verbose = true;

  private long lastFlushTime = 0L;

  private int messageCount = 0;

  private boolean enabled = true;

  public OutputStream output = null;

  private Vector pendingMessages = new Vector();

  public void log(String paramString)
  {
    log(paramString, 1);
  }

  /**
   * Enabled, the message goes to output when one is set; disabled, it waits in pendingMessages
   * until setEnabled(true) writes it.
   */
  public synchronized void log(String paramString, int msgType) {
    this.messageCount++;
    if (!this.enabled) {
      this.pendingMessages.addElement(paramString + "\n");
      return;
    }
    write(paramString + "\n");
  }

  private void write(String line) {
    if (this.output == null)
      return;
    try {
      this.output.write(line.getBytes());
      this.output.flush();
    } catch (IOException e) {
      System.out.println("log write ex: " + e);
    }
  }

  public void logWithTargets(String paramString,int identifingMsgType,int messageType){
	  // bit 2: console, bit 1: regular log, bit 4: buffered log
	  if((identifingMsgType&2)==2)
		  System.out.println(paramString);

	  // The bits combine: 7 sends to all three targets, 6 to console and buffer.
	  if((identifingMsgType&1)==1)
	    log(paramString, 1);

	  if((identifingMsgType&4)==4)
		logBuffered(paramString,messageType);
  }

  public synchronized void logBuffered(String paramString,int fileLogLevel)
  {
    this.messageCount++;
    this.pendingMessages.addElement(paramString + "\n");
  }
  
  public void logDetail(String s,int msgType){
    if (this.verbose)
      log(s, msgType);
  }
  
  public synchronized void clearLog() {
    this.pendingMessages.removeAllElements();
  }

  public Logger() {
  }

  public synchronized void flushLog() {
    for (int i = 0; i < this.pendingMessages.size(); i++)
      write((String)this.pendingMessages.elementAt(i));
    if (this.output != null)
      this.pendingMessages.removeAllElements();
    this.lastFlushTime = System.currentTimeMillis();
  }

  /**
   * Queued messages are written only when enabling after being disabled with output set; every
   * other call just stores the flag.
   */
  public synchronized void setEnabled(boolean paramBoolean)
  {
    if ((!(paramBoolean)) || (this.enabled) || (this.output == null)) {
      this.enabled = paramBoolean;
	    return;
    }
	  try {
		  Enumeration localEnumeration = this.pendingMessages.elements();
		  while (localEnumeration.hasMoreElements()) {
			  String str = (String)localEnumeration.nextElement();
			  this.output.write(str.getBytes());
		  }
		  this.output.flush();
	  } catch (IOException localIOException) {
		  System.out.println(new StringBuffer().append("print messages vector ex: ").append(localIOException).toString());
	  }
	  // The queue is emptied even when a write failed, so those messages are dropped, not retried.
	  this.pendingMessages.removeAllElements();
	  // Frees the backing array as well as the elements.
	  this.pendingMessages.trimToSize();
	  this.enabled = paramBoolean;
  }
}
