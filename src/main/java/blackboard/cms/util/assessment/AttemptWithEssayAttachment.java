/*
 * Holds an attempt id and a QTI result data id, both set only by the constructor and read back
 * through the two getters.
 */
package blackboard.cms.util.assessment;

import blackboard.persist.Id;

public class AttemptWithEssayAttachment
{
  private Id _attemptId;
  private Id _qtiDesultDataId;
  
  /**
   * c'tor
   */
  public AttemptWithEssayAttachment(Id attemptId, Id qtiDesultDataId)
  {
    super();
    _attemptId = attemptId;
    _qtiDesultDataId = qtiDesultDataId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public Id getQtiResultDataId()
  {
    return _qtiDesultDataId;
  }
}
