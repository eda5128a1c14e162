// Stand-in for the host platform's assessment object (test, survey or pool): its data type names the parent of a file link.
package blackboard.data.qti.asi;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class AsiObject extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(AsiObject.class);
}

