import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketStream
    extends ServerLink.StreamBase
{
  private final ServerLink owner;

  public SocketStream(ServerLink serv)
  {
    // Qualified superclass call: StreamBase is an inner class, so it needs the ServerLink instance
    // as its enclosing object.
    serv.super();
    owner = serv;
  }

  public int read(byte[] buf, int off, int len) throws IOException
  {
    return inputStream.read(buf, off, len);
  }

  public boolean isConnected()
  {
    return ServerLink.checkConnection(link, link.getState());
  }

  public boolean open()
  {
    Logger.defaultLogger.log("COMt + openIO ", 128);
    try
    {
      String connString = "socket://" + ServerLink.getHost(owner) + ":" +
          ServerLink.getPort(owner);
      Logger.defaultLogger.log("COMt openIO connecting to " + connString,
                               128);
      // Any failure to connect is logged and reported as false instead of being thrown.
      StreamConnection conn = (StreamConnection) Connector.open(
          connString,
          Connector.READ_WRITE,
          false);
      inputStream = conn.openInputStream();
      outputStream = conn.openOutputStream();
    }
    catch (SecurityException secEx)
    {
      Logger.defaultLogger.log("COMt openIO security EXx: " + secEx);
      return false;
    }
    catch (IOException ioEx)
    {
      Logger.defaultLogger.log("COMt openIO IO ex: " + ioEx);
      return false;
    }
    catch (Exception ex)
    {
      Logger.defaultLogger.log("COMt openIO ex: " + ex);
      return false;
    }
    Logger.defaultLogger.log("COMt - openIO ", 128);

    return true;

  }

  public void write(byte[] buf, int sz) throws IOException
  {
    // Locking on outputStream keeps one buffer plus its flush from interleaving with other writes
    // through this class.
    synchronized (outputStream)
    {
      // buf must hold at least one byte, because buf[0] is read for logging.
      Logger.defaultLogger.log("COMw Write to sock: " + buf[0] +
                               "  Len = " + buf.length + " (+Sync) " +
                               System.currentTimeMillis(),
                               512);
      outputStream.write(buf, 0, sz);
      outputStream.flush();
    }

  }

  public void write(byte[] buf, byte[] buf2) throws IOException
  {
    Logger.defaultLogger.log("COMw Write to sock2, Buffer1: " + buf[0] +
                             "  Len = " + buf.length, 512);

    Logger.defaultLogger.log("COMw Write to sock2, Buffer2: " + buf2[0] +
                             "  Len = " + buf2.length, 512);

    // Both buffers go out under one lock and one flush, so no other write through this class lands
    // between them.
    synchronized (outputStream)
    {
      outputStream.write(buf);
      outputStream.write(buf2);

      outputStream.flush();
    }

  }

  public String getUrl()
  {
    return "http://server.example/skypePTT/template/genGetPCServerA11.xml?imeiPar=";
  }

  public boolean isReady()
  {
    return true;
  }

  public void onStatus(int statusCode, boolean start)
  {
  }

  public void onReset()
  {
  }

  /**
   * Only outputStream is checked; inputStream is not.
   */
  public boolean isOpen()
  {
    if (outputStream == null)
      return false;
    else
      return true;
  }

  public boolean close() throws IOException
  {
    super.closeConnection();
    super.cleanup();
    return true;
  }
}
