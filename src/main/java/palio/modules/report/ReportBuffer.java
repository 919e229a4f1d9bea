/*
 * Collects a report's content as bytes and hands it to subclass hooks that store it, plain or
 * compressed, in a database table whose table and column names are supplied at open time. open
 * records the report id, connector and column names, resets the byte count and calls internalOpen.
 * Only a true result from internalOpen enables the other operations. Every append overload ends in
 * the byte[] form, which passes the bytes to internalAppend and adds their length to a running
 * total that save and saveCompressed hand to their hooks. Calls made before a successful open, or
 * after close, do nothing.
 */
package palio.modules.report;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import palio.PalioException;
import palio.connectors.SQLConnectable;

public abstract class ReportBuffer
{
  public static final String DEFAULT_CHARSET_ENCODING = "windows-1250";
  protected static final int DEFAULT_COMPRESSED_BUFFER_SIZE = 1048576;
  private long currentReportSize;
  private boolean wasOpened = false;
  protected SQLConnectable connector;
  protected Long reportId;
  protected String tableName;
  protected String contentColumn;
  protected String sizeColumn;
  protected String compressedContentColumn;
  protected String compressedSizeColumn;
  protected String compressedEntryName;
  
  /**
   * Calling this while the buffer is already open returns false and changes no field. After close
   * it can be called again.
   */
  public final boolean open(Long reportId_, SQLConnectable connector_, String tableName_, String contentColumn_, String sizeColumn_, String compressedContentColumn_, String compressedSizeColumn_, String compressedEntryName_)
    throws PalioException, IOException
  {
    if (wasOpened) {
      return false;
    }
    currentReportSize = 0L;
    reportId = reportId_;
    connector = connector_;
    tableName = tableName_;
    contentColumn = contentColumn_;
    sizeColumn = sizeColumn_;
    compressedContentColumn = compressedContentColumn_;
    compressedSizeColumn = compressedSizeColumn_;
    compressedEntryName = compressedEntryName_;
    // If internalOpen returns false, the buffer stays unopened, but the fields above keep the new
    // values.
    wasOpened = internalOpen();
    return wasOpened;
  }
  
  protected abstract boolean internalOpen()
    throws PalioException, IOException;
  
  public final ReportBuffer append(String content, String charsetEncoding)
    throws PalioException, UnsupportedEncodingException, IOException
  {
    if (content != null) {
      return append(content.getBytes(charsetEncoding));
    }
    return this;
  }
  
  public final ReportBuffer append(String content)
    throws PalioException, UnsupportedEncodingException, IOException
  {
    if (content != null) {
      // This literal is the same value as DEFAULT_CHARSET_ENCODING.
      return append(content.getBytes("windows-1250"));
    }
    return this;
  }
  
  public ReportBuffer append(byte[] content)
    throws PalioException, IOException
  {
    if (!wasOpened) {
      // Returns null rather than this, so a caller can tell that nothing was accepted.
      return null;
    }
    if (content != null)
    {
      internalAppend(content);
      // The count is in bytes, not characters. For example, a 5-character string encoded in
      // windows-1250, a one-byte-per-character charset, adds 5.
      currentReportSize += content.length;
    }
    return this;
  }
  
  protected abstract void internalAppend(byte[] content)
    throws PalioException, IOException;
  
  protected final long getContentSize()
  {
    return currentReportSize;
  }
  
  public final void save()
    throws PalioException, IOException
  {
    if (!wasOpened) {
      return;
    }
    internalSave(currentReportSize);
  }
  
  public abstract void internalSave(long contentSize)
    throws PalioException, IOException;
  
  public final void saveCompressed()
    throws PalioException, IOException
  {
    if (!wasOpened) {
      return;
    }
    internalSaveCompressed(currentReportSize);
  }
  
  public abstract void internalSaveCompressed(long contentSize)
    throws PalioException, IOException;
  
  public final void close()
    throws PalioException, IOException
  {
    if (!wasOpened) {
      return;
    }
    internalClose();
    // The flag is cleared only after internalClose returns, so if that call throws, the buffer
    // stays open.
    wasOpened = false;
  }
  
  public abstract void internalClose()
    throws PalioException, IOException;
}
