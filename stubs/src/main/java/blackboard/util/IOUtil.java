// Stand-in for the host platform's stream utilities: quiet closes and stream copies (commons-io does the work).
package blackboard.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class IOUtil
{
  public static void silentClose(Closeable c)
  {
    IOUtils.closeQuietly(c);
  }

  public static long writeInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException
  {
    return IOUtils.copyLarge(in, out);
  }

  public static long writeInputStreamToOutputStream(InputStream in, OutputStream out, byte[] buffer) throws IOException
  {
    return IOUtils.copyLarge(in, out, buffer);
  }
}
