package blackboard.cms.reference;

import blackboard.db.LeakCheckThread;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.netappreference.NetappReference;
import blackboard.platform.netappreference.NetappReferenceManager;
import blackboard.util.IOUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bridelin.common.InternalException;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.FileContentReference;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Archive reference converter. Several methods to support converting an archive
 * that contains references to a normal file with no references.
 */
public class ArchiveReferenceConverter
{
  /**
   * Buffersize used for the pipedinputstream to the bridelin reading threads.
   */
  private static int PIPE_BUFFER_SIZE = 1024 * 100;

  /**
   * Timeout for waiting for the thread opening files in bridelin to join
   */
  private static int THREAD_JOIN_TIMEOUT = 2000;

  /**
   * Extension for when the zip file is converted to a folder but saved as a
   * zipfile.
   */
  public static String AUTO_ARCHIVE_PERMANENT_ZIP_EXTENSION = "_bb_permanent.zip";

  /**
   * Extension for when the zip file is converted to a folder but saved as a
   * txt.
   */
  public static String AUTO_ARCHIVE_PERMANENT_TXT_EXTENSION = "_bb_permanent.txt";

  /**
   * Where to save the generated txt file for when the zip file is converted to
   * a folder.
   */
  public static String AUTO_ARCHIVE_FOLDER = "/internal/autoArchive/";

  /**
   * Txt extension.
   */
  public static String TXT_EXTENSION = ".txt";

  /**
   * Zip extension.
   */
  public static String ZIP_EXTENSION = ".zip";

  /**
   * For removing a .zip at the end of a string.
   */
  public static String ZIP_EXTENSION_REGEX = "\\.zip\\Z";

  /**
   * Base64 encoding of {"blobId".
   */
  private static final byte[] BLOB_ID_BASE64 = Base64.encodeBase64("{\"blobId\"".getBytes(StandardCharsets.UTF_8));

  /**
   * Holds a log of calls made through here. Should be used to ensure clients
   * aren't keeping these streams open for very long (and leaking server
   * resources).
   */
  private static StringBuilder call_log = null;

  /**
   * Most characters kept in call_log. Past it the oldest calls are dropped, whole, so the log
   * stays bounded over the server's uptime.
   */
  private static final int MAX_CALL_LOG_LENGTH = 1024 * 1024;

  /**
   * Given a filelocation make it archive permanent.
   *
   * @param location
   * @param resultStream
   * @throws Exception
   */
  public static void makeArchivePermanent(String location, OutputStream resultStream) throws Exception
  {
    recordCall();
    ResourceFile file = ContentSystemServiceExFactory.getInstance().getDocumentManager().loadFile(location);
    makeArchivePermanent(file, resultStream);
  }

  /**
   * Makes the file an archive permanent version in the stream specified.
   *
   * @param file
   * @param resultStream
   * @throws Exception
   */
  protected static void makeArchivePermanent(ResourceFile file, OutputStream resultStream) throws Exception
  {
    /**
     * Here we are creating this pipe thread to avoid having to use actual files
     * or streams with the entire file bytes in memory. If we know it will be
     * small streams would be better, but we do not.
     */
    PipedOutputStream pos = new PipedOutputStream();

    try (
        PipedInputStream pis = new PipedInputStream(pos, PIPE_BUFFER_SIZE);
        ZipInputStream zis = new ZipInputStream(pis))
    {
      // Finished, not closed: the caller's stream stays open.
      ZipOutputStream zos = new ZipOutputStream(resultStream);
      /**
       * Start the thread for reading from bridelin
       */
      BridelinReaderThread readFromBridelin = new BridelinReaderThread(file, pos);
      readFromBridelin.start();

      byte[] byteBuf = new byte[PIPE_BUFFER_SIZE];
      ZipEntry zipEntry;
      int totalFiles = 0;
      while ((zipEntry = zis.getNextEntry()) != null)
      {
        rewriteZipEntry(zos, zis, zipEntry, byteBuf);
        totalFiles++;
      }
      zos.finish();

      if (totalFiles == 0)
      {
        // This is not what we think it is
        throw new Exception("Zip archives appears invalid, no files contained");
      }
      readFromBridelin.join(THREAD_JOIN_TIMEOUT);

      // If this thread failed to read the files out of bridelin assume there
      // are more exception in the closing of the streams
      // This is too messy to report, report this so we properly set it to failed
      if (readFromBridelin._exception != null)
      {
        throw readFromBridelin._exception;
      }
    }
  }

  /**
   * This can be used by classes that expect and understand an inputstream to
   * download the file as a zip with all references resolved.
   *
   * @param location
   * @return stream of the archive permanent version
   * @throws Exception
   */
  public static InputStream makeArchivePermanent(String location) throws Exception
  {
    recordCall();
    ResourceFile file = ContentSystemServiceExFactory.getInstance().getDocumentManager().loadFile(location);
    PipedOutputStream pos = new PipedOutputStream();
    InflaterThread thread = new InflaterThread(file, pos);

    PipedInputStream pis = new ExceptionHolderPipedInputStream(pos, PIPE_BUFFER_SIZE, thread);

    thread.start();

    return pis;
  }

  /**
   * rewrite zip entry into archive
   *
   * @param zos
   * @param zis
   * @param zipEntry
   * @param byteBuf
   * @throws IOException
   * @throws StorageServerException
   * @throws InternalException
   * @throws SQLException
   */
  private static void rewriteZipEntry(ZipOutputStream zos, ZipInputStream zis, ZipEntry zipEntry, byte[] byteBuf)
      throws IOException, StorageServerException, InternalException, SQLException
  {

    zos.putNextEntry(new ZipEntry(zipEntry.getName()));

    if (!zipEntry.isDirectory())
    {
      //always rewrite bb-package-info without referencing.
      String name = zipEntry.getName();
      if (name.equals(".bb-package-info"))
      {
        //need to just turn the property off, don't just always rewrite it, we don't know what else might be in there.
        Properties prop = new Properties();
        prop.load(zis);
        if (prop.containsKey("cx.config.file.references"))
        {
          prop.setProperty("cx.config.file.references", "false");
        }
        prop.store(zos, "Bb PackageInfo Property File");
      }
      else if (zipEntry.getSize() == 0)
      {
        IOUtil.writeInputStreamToOutputStream(zis, zos, byteBuf);
      }
      else
      {
        int readBytes = zis.read(byteBuf, 0, PIPE_BUFFER_SIZE);
        FileContentReference refObj = null;
        File snapshot = null;
        //If enough bytes were read, determine if it is a snapshot reference or database reference
        if (readBytes > NetappReferenceManager.SNAPSHOT_PATH_BASE64.length)
        {
          if (Arrays.equals(byteBuf, 0, BLOB_ID_BASE64.length, BLOB_ID_BASE64, 0,
              BLOB_ID_BASE64.length))
          {
            //If it starts with {"blobId"
            refObj = ContentReferenceUtility.fileReferenceFromString(byteBuf, readBytes);
          }
          else if (Arrays.equals(byteBuf, 0, NetappReferenceManager.SNAPSHOT_PATH_BASE64.length,
              NetappReferenceManager.SNAPSHOT_PATH_BASE64, 0,
              NetappReferenceManager.SNAPSHOT_PATH_BASE64.length))
          { //If it has the base64 bytes of a NetappReference
            byte[] base64Reference = Arrays.copyOf(byteBuf, readBytes);
            // find and open the file from the reference
            snapshot = ((NetappReferenceManager)NetappReferenceManager.Factory.getInstance())
                .getFileFromTempReference(base64Reference);

            if (null == snapshot)
            {
              // get json string value of reference
              String decodedReference = new String(Base64.decodeBase64(base64Reference), StandardCharsets.UTF_8);
              ObjectMapper objectMapper = new ObjectMapper();
              NetappReference reference = objectMapper.readValue(decodedReference, NetappReference.class);
              LogServiceFactory.getInstance().logError(
                  "Could not retrieve full file from reference, the snapshot file "
                      + "does not exist or has changed " + reference.getSnapshotPath());
              throw new IOException("Failed restoring reference in archive named: " + name);
            }
          }
        }

        if (refObj != null)
        {
          //Non-snapshot database reference.
          BinaryObject obj = ContentReferenceUtility.constructBinaryObject(refObj);
          if (obj == null)
          {
            throw new IOException("Failed restoring reference in archive named: " + name);
          }
          if (refObj.getSize() != obj.getSize())
          {
            throw new IOException("Blob from database size differs from expected for file: " + name
                + ". To investigate, download this file with expand=false");
          }
          obj.getBytes(zos, 0, refObj.getSize(), false, false, false, false, null, null, null, true);
        }
        else if (snapshot != null)
        {
          //Snapshot File Reference
          try (FileInputStream fis = new FileInputStream(snapshot);)
          {
            IOUtil.writeInputStreamToOutputStream(fis, zos, byteBuf);
          }
        }
        else if (readBytes > 0)
        {
          //Actual file data
          zos.write(byteBuf, 0, readBytes);
          IOUtil.writeInputStreamToOutputStream(zis, zos, byteBuf);
        }
      }
    }
    zos.flush();
    //DO not close the zos here, this is writing to the resultStream. Some classes assume they can use
    //Their result stream as long as they like.
    zos.closeEntry();
    zis.closeEntry();
  }

  /**
   * Records the stacktrace of the call in memory for getCalls().
   */
  private static synchronized void recordCall()
  {
    if (call_log == null)
    {
      call_log = new StringBuilder();
    }
    call_log.append(ExceptionUtils.getStackTrace(new Exception()));
    call_log.append("\n\n");
    if (call_log.length() > MAX_CALL_LOG_LENGTH)
    {
      call_log.delete(0, call_log.indexOf("\n\n", call_log.length() - MAX_CALL_LOG_LENGTH) + 2);
    }
  }

  /**
   * Gets all calls made through this utility in the current excecution in
   * chronological order from oldest to newest.
   *
   * @return recorded stacktraces of the calls
   */
  public static synchronized String getCalls()
  {
    return call_log == null ? "" : call_log.toString();
  }

  /**
   * Reads an bridelin file to a piped output stream. Recording any exceptions for
   * later retrieval.
   */
  static class BridelinReaderThread extends LeakCheckThread
  {
    ResourceFile _file;
    PipedOutputStream _pos;
    Exception _exception;

    BridelinReaderThread(ResourceFile file, PipedOutputStream pos)
    {
      _file = file;
      _pos = pos;
    }

    @Override
    public void doRun()
    {
      try
      {
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().writeToOutputStream(_file, _pos);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed processing zip entry", e);
        _exception = e;
      }
      finally
      {
        //When this finishes we are no-where to write to so mustclose the pis. This does get garbage
        //collected later, but to be sure we always close it here. We also need the reader exception to
        //be recorded before the close to help diagnose.
        IOUtil.silentClose(_pos);
      }
    }
  }

  /**
   * Extracts a file from bridelin, converts it into an archive-permanent, streams
   * out the result
   */
  static class InflaterThread extends LeakCheckThread
  {
    ResourceFile _file;
    PipedOutputStream _pos;
    Exception _exception;

    InflaterThread(ResourceFile file, PipedOutputStream pos)
    {
      _file = file;
      _pos = pos;
    }

    @Override
    public void doRun()
    {
      try
      {
        ArchiveReferenceConverter.makeArchivePermanent(_file, _pos);
      }
      catch (Exception e)
      {
        _exception = e;
      }
      finally
      {
        // See reasons of why we MUST close this stream in BridelinReaderThread
        IOUtil.silentClose(_pos);
      }
    }
  }

  /**
   * This class is a special instance of PipedInputStream in that when it is
   * closed for whatever reason, any exceptions that occured on the supplied
   * inflater thread are thrown on the thread that called close here.
   * <br>
   * This means that only the first error will be reported.
   * <br>
   * But, all exceptions that occur from both threads should still be caught,
   * recorded, and hoepfully, reported.
   */
  static class ExceptionHolderPipedInputStream extends PipedInputStream
  {
    InflaterThread _thread;

    ExceptionHolderPipedInputStream(PipedOutputStream src, int pipeSize, InflaterThread thread) throws IOException
    {
      super(src, pipeSize);
      _thread = thread;
    }

    @Override
    public void close()
    {
      try
      {
        super.close();
        _thread.join(THREAD_JOIN_TIMEOUT);
        if (_thread._exception != null)
        {
          throw _thread._exception;
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
  }
}
