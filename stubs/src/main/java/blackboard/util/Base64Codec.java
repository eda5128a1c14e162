// Stand-in for the host platform's Base64 codec (commons-codec does the work).
package blackboard.util;

import org.apache.commons.codec.binary.Base64;

public class Base64Codec
{
  public static String encode(byte[] data)
  {
    return Base64.encodeBase64String(data);
  }

  public static byte[] decode(String data)
  {
    return Base64.decodeBase64(data);
  }
}
