/*
 * Report buffer that collects appended bytes in memory and writes them, raw or zipped, into BLOB
 * columns of the report's row. bytesContent caches a snapshot of the buffer for saving; every
 * append clears it so the next save takes a fresh one. internalOpen must run before appends, and
 * internalClose drops both buffers.
 */
package palio.modules.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.PalioException;
import palio.connectors.SQLConnectable;

public class ReportMemoryBuffer
  extends ReportBuffer
{
  /**
   * Starting capacity of 1 MiB; ByteArrayOutputStream grows past it as needed.
   */
  public static int DEFAULT_BUFFER_SIZE = 1048576;
  protected ByteArrayOutputStream buffer = null;
  protected byte[] bytesContent = null;
  
  public boolean internalOpen()
  {
    buffer = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
    bytesContent = null;
    return true;
  }
  
  protected void internalAppend(byte[] content)
  {
    // Clears the cached snapshot so a later save includes this content.
    bytesContent = null;
    buffer.write(content, 0, content.length);
  }
  
  protected void writeContent(String contentCol, String sizeCol, byte[] content, long size)
    throws PalioException
  {
    Object[] params = { reportId };
    if (connector.getType() == SQLConnectable.ORACLE) {
      connector.write("update " + tableName + " set " + contentCol + "=empty_blob() where id=?", params);
    }
    connector.transactionStart();
    try
    {
      connector.writeLob("select " + contentCol + " from " + tableName + " where id=? for update ", params, content);
      connector.commit();
    }
    finally
    {
      connector.transactionStop();
    }
    // The size stored is whatever the caller passed: contentSize for a raw save, the zip byte
    // count for a compressed one.
    connector.write("update " + tableName + " set " + sizeCol + "=? where id=?", new Object[] { Long.valueOf(size), reportId });
  }
  
  public void internalSave(long contentSize)
    throws PalioException, IOException
  {
    if (bytesContent == null) {
      bytesContent = buffer.toByteArray();
    }
    writeContent(contentColumn, sizeColumn, bytesContent, contentSize);
  }
  
  public void internalSaveCompressed(long contentSize)
    throws PalioException, IOException
  {
    if (bytesContent == null) {
      bytesContent = buffer.toByteArray();
    }
    ByteArrayOutputStream compressed = new ByteArrayOutputStream(DEFAULT_COMPRESSED_BUFFER_SIZE);
    ZipOutputStream encoder = new ZipOutputStream(compressed);
    try
    {
      encoder.setLevel(9);
      encoder.putNextEntry(new ZipEntry(compressedEntryName));
      encoder.write(bytesContent);
      encoder.closeEntry();
      encoder.finish();
      encoder.flush();
    }
    finally
    {
      encoder.close();
    }
    // compressed.size() counts the finished zip bytes, e.g. a 10,000-byte report that zips to
    // 1,200 bytes stores 1,200.
    writeContent(compressedContentColumn, compressedSizeColumn, compressed.toByteArray(), compressed.size());
  }
  
  public void internalClose()
    throws PalioException
  {
    bytesContent = null;
    buffer = null;
  }
}
