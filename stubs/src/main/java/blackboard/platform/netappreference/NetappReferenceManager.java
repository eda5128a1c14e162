// Stand-in for the host platform's snapshot reference manager: turns a base64 JSON snapshot reference back into its file when the file is still there unchanged.
package blackboard.platform.netappreference;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NetappReferenceManager
{
  /** The base64 form with which every reference starts: that of {"snapshotPath" . */
  public static final byte[] SNAPSHOT_PATH_BASE64 =
      Base64.getEncoder().encode("{\"snapshotPath\"".getBytes(StandardCharsets.UTF_8));

  public static final class Factory
  {
    private static final NetappReferenceManager INSTANCE = new NetappReferenceManager();

    private Factory()
    {
    }

    public static NetappReferenceManager getInstance()
    {
      return INSTANCE;
    }
  }

  private final ObjectMapper _mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /** The referenced file; null when it is gone or its size changed. */
  public File getFileFromTempReference(byte[] base64Reference) throws IOException
  {
    NetappReference ref = _mapper.readValue(Base64.getMimeDecoder().decode(base64Reference), NetappReference.class);
    if (ref.getSnapshotPath() == null)
    {
      return null;
    }
    File file = new File(ref.getSnapshotPath());
    if (!file.isFile() || (ref.getSize() >= 0 && file.length() != ref.getSize()))
    {
      return null;
    }
    return file;
  }
}
