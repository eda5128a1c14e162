// Stand-in for the host platform's URLUTF8Encoder: percent-encodes text as UTF-8 for URLs, and decodes it.
package blackboard.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class URLUTF8Encoder
{
  public enum Option
  {
    /** A space becomes "%20" instead of "+". */
    ALTERNATE_SPACE,
    /** A "/" is kept as it is. */
    SKIP_SLASH
  }

  private static final String UNRESERVED = "-_.!~*'()";

  public static String encode(String s)
  {
    return encode(s, new Option[0]);
  }

  /** Letters, digits and "-_.!~*'()" are kept; every other character becomes %XX escapes of its UTF-8 bytes. */
  public static String encode(String s, Option[] options)
  {
    if (s == null)
    {
      return null;
    }
    List<Option> opts = Arrays.asList(options == null ? new Option[0] : options);
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0)
      {
        sb.append((char) c);
      }
      else if (c == ' ' && !opts.contains(Option.ALTERNATE_SPACE))
      {
        sb.append('+');
      }
      else if (c == '/' && opts.contains(Option.SKIP_SLASH))
      {
        sb.append('/');
      }
      else
      {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return sb.toString();
  }

  /** Reverses encode: "+" becomes a space and %XX escapes become their UTF-8 characters; a broken escape is kept as it is. */
  public static String decode(String s)
  {
    if (s == null)
    {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      if (ch == '+')
      {
        out.write(' ');
      }
      else if (ch == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
      {
        out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
        i += 2;
      }
      else
      {
        byte[] bytes = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
