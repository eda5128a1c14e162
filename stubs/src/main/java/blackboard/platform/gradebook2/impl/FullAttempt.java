// Stand-in for the host platform's full attempt: only its data type, which names attempt ids.
package blackboard.platform.gradebook2.impl;

import blackboard.persist.DataType;

public class FullAttempt
{
  public static final DataType DATA_TYPE = new DataType(FullAttempt.class);
}
