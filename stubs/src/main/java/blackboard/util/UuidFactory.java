// Stand-in for the host platform's UUID factory: random UUIDs without dashes.
package blackboard.util;

import java.util.UUID;

public class UuidFactory
{
  public static String createUuid()
  {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
