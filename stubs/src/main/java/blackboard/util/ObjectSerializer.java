// Stand-in for the host platform's object serializer: Java serialization as Base64 text (task arguments).
package blackboard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * Converts a Serializable object to Base64 text of its Java serialization and back; empty text
 * deserializes to null.
 */
public class ObjectSerializer
{
  public static String serializeObject(Object o)
  {
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject((Serializable) o);
      out.flush();
      return Base64.encodeBase64String(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot serialize " + o, e);
    }
  }

  public static Object deSerializeObject(String s)
  {
    if (s == null || s.isEmpty())
    {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(s))))
    {
      return in.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new IllegalArgumentException("Cannot deserialize object", e);
    }
  }
}
