// Stand-in for the host platform's grade book item: only its data type, which names grade book ids.
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;

public class GradableItem
{
  public static final DataType DATA_TYPE = new DataType(GradableItem.class);
}
