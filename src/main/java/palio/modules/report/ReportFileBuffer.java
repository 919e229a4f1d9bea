/*
 * Report buffer that spools appended bytes to a temporary file and on save copies that file, raw
 * or zipped, into BLOB columns of the report's row. internalOpen must run first to create the file
 * and stream; internalAppend writes to the stream; each save flushes and closes the stream before
 * reading the file back; internalClose deletes the file. Once the stream is closed it is null, so
 * later appends are dropped.
 */
package palio.modules.report;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.PalioException;
import palio.connectors.SQLConnectable;

public class ReportFileBuffer
  extends ReportBuffer
{
  public static String DEFAULT_FILE_NAME = "report_temporary";
  public static int DEFAULT_FILE_BUFFER_SIZE = 131072;
  protected BufferedOutputStream outBuffer = null;
  protected File outFile = null;
  
  protected String getTempFileName()
  {
    return DEFAULT_FILE_NAME + "_" + reportId.toString();
  }
  
  public boolean internalOpen()
    throws IOException
  {
    // A null suffix makes Java use ".tmp"; the prefix is the default name plus the report id, well
    // over the three characters createTempFile needs.
    outFile = File.createTempFile(getTempFileName(), (String)null);
    outBuffer = new BufferedOutputStream(new FileOutputStream(outFile), DEFAULT_FILE_BUFFER_SIZE);
    return true;
  }
  
  protected void internalAppend(byte[] content)
    throws IOException
  {
    // After a failed write or any save or close, the stream is null and the content is dropped
    // without error.
    if (outBuffer == null) {
      return;
    }
    try
    {
      outBuffer.write(content);
    }
    catch (IOException ex)
    {
      // Closes and clears the stream so later appends are ignored, then rethrows the original
      // error.
      outBuffer.close();
      outBuffer = null;
      throw ex;
    }
  }
  
  protected void writeContent(String contentCol, String sizeCol, File srcFile)
    throws PalioException, IOException
  {
    Object[] params = { reportId };
    FileInputStream tmpFile = new FileInputStream(srcFile);
    // On Oracle the column is first set to empty_blob() so the select for update below returns a
    // LOB to write into.
    if (connector.getType() == SQLConnectable.ORACLE) {
      connector.write("update " + tableName + " set " + contentCol + "=empty_blob() where id=?", params);
    }
    long fileSize;
    try
    {
      fileSize = tmpFile.getChannel().size();
      // The whole file is read into one array sized from the channel size cast to int, so the
      // content must fit in a single array.
      byte[] tmpBytes = new byte[(int)fileSize];
      int data = 0;
      int index = 0;
      while ((data >= 0) && (index < fileSize))
      {
        data = tmpFile.read();
        if (data >= 0)
        {
          tmpBytes[index] = ((byte)data);
          index++;
        }
      }
      // The stored size is the count actually read, e.g. 1000 if the read loop hits end of file
      // after 1000 bytes.
      fileSize = index;
      // The LOB write runs in its own transaction and is committed before transactionStop; the
      // size update after it runs outside that transaction.
      connector.transactionStart();
      try
      {
        connector.writeLob("select " + contentCol + " from " + tableName + " where id=? for update ", params, tmpBytes);
        connector.commit();
      }
      finally
      {
        connector.transactionStop();
      }
    }
    finally
    {
      tmpFile.close();
    }
    connector.write("update " + tableName + " set " + sizeCol + "=? where id=?", new Object[] { Long.valueOf(fileSize), reportId });
  }
  
  public void internalSave(long contentSize)
    throws PalioException, IOException
  {
    if (outFile == null) {
      return;
    }
    if (outBuffer != null) {
      try
      {
        outBuffer.flush();
      }
      finally
      {
        outBuffer.close();
        outBuffer = null;
      }
    }
    writeContent(contentColumn, sizeColumn, outFile);
  }
  
  public void internalSaveCompressed(long contentSize)
    throws PalioException, IOException
  {
    if (outFile == null) {
      return;
    }
    if (outBuffer != null) {
      try
      {
        outBuffer.flush();
      }
      finally
      {
        outBuffer.close();
        outBuffer = null;
      }
    }
    // ".zip" is added to the prefix, so the temp file still gets the default suffix.
    File compressedFile = File.createTempFile(getTempFileName() + ".zip", (String)null);
    BufferedInputStream source = null;
    ZipOutputStream encoder = null;
    try
    {
      source = new BufferedInputStream(new FileInputStream(outFile), DEFAULT_FILE_BUFFER_SIZE);
      encoder = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(compressedFile), DEFAULT_FILE_BUFFER_SIZE));
      // Level 9 is the strongest deflate setting; the archive holds one entry named
      // compressedEntryName.
      encoder.setLevel(9);
      encoder.putNextEntry(new ZipEntry(compressedEntryName));
      int data = 0;
      while (data >= 0)
      {
        data = source.read();
        if (data >= 0) {
          encoder.write(data);
        }
      }
      encoder.closeEntry();
      encoder.finish();
      encoder.flush();
    }
    finally
    {
      if (source != null) {
        source.close();
      }
      if (encoder != null) {
        encoder.close();
      }
    }
    writeContent(compressedContentColumn, compressedSizeColumn, compressedFile);
    // Only the zip file is deleted here; outFile stays until internalClose.
    compressedFile.delete();
  }
  
  public void internalClose()
    throws PalioException, IOException
  {
    if (outBuffer != null) {
      try
      {
        outBuffer.flush();
      }
      finally
      {
        outBuffer.close();
        outBuffer = null;
      }
    }
    // Requires a prior internalOpen, since outFile is dereferenced without a null check.
    outFile.delete();
    outFile = null;
  }
}
