/*
 * Shared logger that writes each message with a newline to an optional OutputStream and flushes
 * after every write. While it is disabled, or when logBuffered is used, messages wait in
 * pendingMessages. flushLog and setEnabled(true) write that queue out later. With no output set,
 * directly logged messages are lost, while queued ones are kept.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Logger
{
  /**
   * instance and defaultLogger start as the same object.
   */
  public static Logger defaultLogger = new Logger();

  public static Logger instance = defaultLogger;

  private boolean verbose = true;

  private long lastFlushTime = 0L;

  private int messageCount = 0;

  private boolean enabled = true;

  public OutputStream output = null;

  private Vector pendingMessages = new Vector();

  public void log(String message)
  {
    log(message, 1);
  }

  /**
   * Enabled, the message goes to output when one is set; disabled, it waits in pendingMessages
   * until setEnabled(true) writes it.
   */
  public synchronized void log(String message, int msgType) {
    // messageCount counts every log and logBuffered call, including messages that are queued or
    // dropped.
    this.messageCount++;
    if (!this.enabled) {
      this.pendingMessages.addElement(message + "\n");
      return;
    }
    write(message + "\n");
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

  public void logWithTargets(String message,int targets,int messageType){
	  // bit 2: console, bit 1: regular log, bit 4: buffered log
	  if((targets&2)==2)
		  System.out.println(message);

	  if((targets&1)==1)
	    log(message, 1);

	  if((targets&4)==4)
		logBuffered(message,messageType);
  }

  public synchronized void logBuffered(String message,int fileLogLevel)
  {
    this.messageCount++;
    // Queued whatever the enabled flag is; only flushLog or setEnabled(true) writes it out.
    this.pendingMessages.addElement(message + "\n");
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
    // The queue is cleared only when an output exists, so flushing with no output keeps the
    // messages for later.
    if (this.output != null)
      this.pendingMessages.removeAllElements();
    this.lastFlushTime = System.currentTimeMillis();
  }

  public synchronized void setEnabled(boolean enabled)
  {
    // Only a switch from off to on, with an output set, drains the queue; any other call just
    // stores the flag and leaves queued messages in place.
    if (!enabled || this.enabled || this.output == null) {
      this.enabled = enabled;
	    return;
    }
	  try {
		  Enumeration messages = this.pendingMessages.elements();
		  while (messages.hasMoreElements()) {
			  String message = (String)messages.nextElement();
			  this.output.write(message.getBytes());
		  }
		  this.output.flush();
	  } catch (IOException e) {
		  System.out.println("print messages vector ex: " + e);
	  }
	  // The queue is emptied even if a write failed partway, so those messages are lost.
	  this.pendingMessages.removeAllElements();
	  this.pendingMessages.trimToSize();
	  this.enabled = enabled;
  }
}
