package blackboard.cms.statistics;

import blackboard.persist.impl.mapping.annotation.Column;

/**
 * Statistics record that can also carry the pass (ticket) an access was made with: the ticket key
 * and the principal the ticket was issued by.
 */
public abstract class TicketStatisticsEntry extends StatisticsEntry
{
  /**
   * The ticket key of the pass used, if any.
   */
  @Column(value = "pass_id", def = "passId")
  String _passId;

  /**
   * The principal id of the pass owner, if any.
   */
  @Column(value = "pass_principal_id", def = "passPrincipalId")
  String _passPrincipalId;

  public String getPassId()
  {
    return _passId;
  }

  public void setPassId(String passId)
  {
    _passId = passId;
  }

  public String getPassPrincipalId()
  {
    return _passPrincipalId;
  }

  public void setPassPrincipalId(String passPrincipalId)
  {
    _passPrincipalId = passPrincipalId;
  }
}
