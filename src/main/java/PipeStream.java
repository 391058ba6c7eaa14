import java.io.IOException;
import java.util.Vector;

public class PipeStream
{
  /**
   * Counts empty reads; on every second one the consumed snapshot is subtracted from bufferedSize.
   */
  private int emptyReads = 0;
  /**
   * While true, the next read at offset 6 takes a new snapshot into available and savedSize.
   */
  private boolean limitPending = true;

  /**
   * Each element is a byte array. The head chunk may be partly consumed, with readIndex marking
   * where its unread bytes start.
   */
  public Vector chunks; // buffer: Vector of byte arrays
  public int bufferedSize; // buffer size in bytes
  public int readIndex; // the index to read from
  public int available; // bytes still to hand out in the current read cycle
  public int savedSize; // bufferedSize captured at the start of the read cycle
  public long written;
  public byte[] pendingChunk; // partially read chunk (if any)
  public boolean closed;

  public boolean blocking;
  private long lastUnderrunTime = 0;
  private long lastWriteTime = 0;
  public static int DEFAULT_CAPACITY = 45;
  private final int MIN_CAPACITY = 12;
  /**
   * Integer division: 45 / 2 gives 22.
   */
  private int halfCapacity = DEFAULT_CAPACITY / 2;

  public boolean debugEnabled = false;
  /**
   * The supports.mixing property must be set. If it is absent, getProperty returns null and
   * construction throws NullPointerException.
   */
  public boolean mixingSupported = (System.getProperty(
      "supports.mixing").startsWith("tr"));

  public PipeStream()
  {
    Logger.defaultLogger.log("PSp supports.mixing = '" +
                             System.getProperty("supports.mixing") +
                             "' is " + mixingSupported, 8192);
    Logger.defaultLogger.log("PSp supports.audio.capture = " +
                             System.getProperty(
        "supports.audio.capture"));
    Logger.defaultLogger.log("PSp supports.recording = " +
        System.getProperty(
            "supports.recording") + ", encodings = " +
        System.getProperty("audio.encodings"));

    chunks = new Vector();
    bufferedSize = 0;
    readIndex = 0;
    pendingChunk = null;
    closed = false;
    written = 0;
    blocking = false;
  }

  public synchronized int getBufferedSize()
  {
    return bufferedSize;
  }

  public synchronized void markUnderrun()
  {
    lastUnderrunTime = System.currentTimeMillis();
    Logger.defaultLogger.log("PSp Underrun " + lastUnderrunTime,
                             8192);
  }

  /**
   * bufferedSize is not lowered here as bytes are handed out. It drops only in the empty-read
   * branch or in skip.
   */
  public synchronized int read(byte[] buf, int off, int len) throws IOException
  {
    Logger.defaultLogger.log("PSp pipeStr read off: " + off + " len: " + len +
                             " m_curSz = " + bufferedSize +
                             "  # of cnunks =" + chunks.size(), 8192);

    // a read at offset 6 takes a snapshot of the buffered size, capped at 3968 bytes
    if (off == 6 && this.limitPending)
    {
      // With 5000 buffered, available becomes 3968 and limitPending turns false, so later offset-6
      // reads keep this snapshot until it is re-armed. With 2000 buffered, available is 2000 and
      // the next offset-6 read snapshots again.
      if (bufferedSize > 3968)
      {
        available = 3968;
        this.limitPending = false;
        this.savedSize = available;
      }
      else
      {
        available = bufferedSize;
        this.savedSize = available;
      }
    }

    Logger.defaultLogger.log("PSp pipeStr 2 read off: " + off + " len: " + len +
                             " tempCurSz: " + available + " cnunks " +
                             chunks.size(), 8192);
    if (blocking)
    {
      // Waits until enough bytes are in the snapshot to fill len. After any wake-up on a closed
      // pipe it returns -1, even if some data is buffered.
      while (available < len)
      {
        Logger.defaultLogger.log("PSp blocking -> wait ", 8192);
        try
        {
          wait();
        }
        catch (InterruptedException ex)
        {
          throw new java.io.InterruptedIOException();
        }

        Logger.defaultLogger.log("PSp pipeStr blocking !!! - returned -1 ",
                                 8192);
        if (closed)
          return -1;
      }
    }

    int bytesToCopy = -1;
    int totalBytesCopied = 0;
    int partSize = -1;

    Logger.defaultLogger.log("PSp pipeStr read not blocking",
                             8192);
    try
    {
      byte[] tempChunk;
      if (available > 0 && chunks.size() != 0)
      {
        do
        {
          // if data have been left out in the last chunk
          if (readIndex != 0 && pendingChunk != null)
          {
            tempChunk = (byte[]) (chunks.firstElement());
            byte[] chunk = new byte[tempChunk.length - readIndex];
            try
            {
              System.arraycopy(tempChunk, readIndex, chunk, 0,
                               chunk.length);
            }
            catch (Exception exx)
            {
              Logger.defaultLogger.log(
                  "PSp read: single read suppoprt: ex: " + exx +
                  " tempChunk.length()= " + tempChunk.length + " m_curInd= " +
                  readIndex + " chunk.length= " + chunk.length,
                  8192);
            }
            readIndex = 0;
            pendingChunk = null;
            chunks.setElementAt(chunk, 0);
            tempChunk = chunk;
          }
          else
            tempChunk = (byte[]) (chunks.firstElement());
          Logger.defaultLogger.log("PSp Read: into While1, chunk.length = " +
                                   tempChunk.length + " m_curInd= " + readIndex,
                                   8192);
          bytesToCopy = tempChunk.length;

          // the whole chunk does not fit
          if (totalBytesCopied + bytesToCopy > len ||
              totalBytesCopied + bytesToCopy > savedSize)
          {
            Logger.defaultLogger.log(
                "PSp into condition1:  TBC=" + totalBytesCopied +
                "BTC= " + bytesToCopy + "len= " + len, 8192);

            // nothing copied yet: copy part of the chunk
            if (totalBytesCopied <= 0)
            {
              do
              {
                Logger.defaultLogger.log("PSp Read: into While2 ",
                                         8192);
                // The copy size is the smaller of what len still allows and what the snapshot
                // still allows. For example, len 100 with a 160-byte head chunk copies 100 and
                // leaves readIndex at 100.
                partSize = len - totalBytesCopied;
                if (partSize > available)
                {
                  partSize = available;
                }
                Logger.defaultLogger.log(
                    "PSp + System.arraycopy1, m_curInd = " + readIndex +
                    " off= " + off + ", ChunkToCopy = " + partSize,
                    8192);
                System.arraycopy(tempChunk, readIndex, buf, off, partSize);

                Logger.defaultLogger.log("PSp - System.arraycopy1 ",
                                         8192);

                readIndex += partSize;
                available -= partSize;
                totalBytesCopied += partSize;

                // chunk used up
                if (readIndex >= tempChunk.length)
                {
                  Logger.defaultLogger.log("PSp into condition 2",
                                           8192);
                  readIndex = 0;
                  chunks.removeElementAt(0);

                  Logger.defaultLogger.log(
                      "PSp condition2: TotalBytesCopied= " + totalBytesCopied +
                      ", len= " + len + "dt.size= " + chunks.size(),
                      8192);
                  if (totalBytesCopied >= len || chunks.size() == 0)
                  {
                    break;
                  }
                  tempChunk = (byte[]) (chunks.firstElement());
                  bytesToCopy = tempChunk.length;
                }
              }
              while (totalBytesCopied < len && available != 0);
              // A chunk left partly read is kept as pendingChunk; the next read starts at readIndex.
              if (readIndex != 0)
              {
                pendingChunk = tempChunk;
              }

              Logger.defaultLogger.log("PSp TotalBytesCopied1 " +
                  totalBytesCopied + " tempCurSz " + available,
                  8192);
              return totalBytesCopied;
            }
            break;
          }

          // the whole chunk can be moved
          chunks.removeElementAt(0);

          System.arraycopy(tempChunk, 0, buf, off + totalBytesCopied,
                           bytesToCopy);

          available -= bytesToCopy;
          totalBytesCopied += bytesToCopy;
        }
        while (available != 0 && chunks.size() != 0);

        Logger.defaultLogger.log(
            "PSp TotalBytesCopied " + totalBytesCopied + " tempCurSz " +
            available + " m_curSz= " +
            bufferedSize, 8192);
        return totalBytesCopied;
      }
      else
      {
        Logger.defaultLogger.log("PSp PipeStream EMPTY", 8192);
        emptyReads++;
        // Two empty reads in a row close the cycle. For example, 5000 buffered with a 3968
        // snapshot leaves bufferedSize at 1032, and the next offset-6 read takes a new snapshot.
        if (emptyReads == 2)
        {
          bufferedSize = bufferedSize - this.savedSize;
          Logger.defaultLogger.log("PSp savedTempCurSz= " + this.savedSize +
                                   " m_curSz = " + bufferedSize + " tempCurSz= " + available,
                                   8192);
          this.limitPending = true;
          emptyReads = 0;
        }
        // nothing to do here, pipe is empty
        return -1;
      }
    }
    catch (Exception ex)
    {
      Logger.defaultLogger.log("PSp PipeStream array read ex: " + ex);

      Logger.defaultLogger.log("PSp off:" + off + " len:" + len + " m_curSz:" +
                               bufferedSize + " tempCurSz:" +
                               available + " m_curInd:" + readIndex +
                               " chunks:" + chunks.size() +
                               " BytesToCopy:" + bytesToCopy + " ChunkToCopy:" +
                               partSize + " TotalBytesCopied:" + totalBytesCopied);
      return -1;
    }
  }

  // single byte reads are not supported
  public synchronized int readSingle() throws IOException
  {
    Logger.defaultLogger.log("PSp Single Read return -1", 8192);
    return -1;
  }

  // skip up to n buffered bytes
  public long skip(long n) throws IOException
  {
    // Skips at most the buffered size, so a larger n clears every chunk.
    int bytesToSkip = n < getBufferedSize() ? (int) n : getBufferedSize();
    int skipped = bytesToSkip;

    while (bytesToSkip > 0 && !chunks.isEmpty())
    {
      byte[] tempChunk = (byte[]) (chunks.firstElement());

      if (bytesToSkip >= tempChunk.length)
      {
        bytesToSkip -= tempChunk.length;
        chunks.removeElementAt(0);

        bufferedSize -= tempChunk.length;

      }
      else
      {
        // A partly skipped head chunk is replaced by a shorter copy. Skipping 10 bytes of a
        // 25-byte chunk leaves a 15-byte chunk.
        byte[] shortenedChunk = new byte[tempChunk.length - bytesToSkip];

        System.arraycopy(tempChunk, bytesToSkip, shortenedChunk, 0,
                         tempChunk.length - bytesToSkip);
        chunks.setElementAt(shortenedChunk, 0);
        bufferedSize -= bytesToSkip;
        bytesToSkip = 0;
      }
    }

    return skipped - bytesToSkip;
  }
}
