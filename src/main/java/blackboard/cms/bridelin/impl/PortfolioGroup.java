/*
 * Group principal for a portfolio, known only by the id string it is built with. The identifier,
 * ID, title and display name all return that string unchanged, and the principal id adds the
 * "G:P:" prefix. Nothing is loaded.
 */
package blackboard.cms.bridelin.impl;

/**
 * Defines Portfolio membership: every session that has validated access to the portfolio.
 */
public class PortfolioGroup extends BaseGroup
{
  /**
   * Principal IDs read "G:P:<portfolio id external string>".
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:P:";

  private final String _portfolioId;

  public PortfolioGroup(String portfolioId)
  {
    _portfolioId = portfolioId;
  }

  @Override
  public String getIdentifier()
  {
    return _portfolioId;
  }

  @Override
  public String getDisplayTitle()
  {
    return _portfolioId;
  }

  @Override
  public String getPrincipalID()
  {
    return toBridelinGroupPrincipalID(_portfolioId);
  }

  @Override
  public String getDisplayName()
  {
    return _portfolioId;
  }

  @Override
  public String getID()
  {
    return _portfolioId;
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  public static String toBridelinGroupPrincipalID(String portfolioId)
  {
    // For example, "P42" gives "G:P:P42", and stripping the four prefix characters restores "P42".
    return PRINCIPAL_ID_PREFIX + portfolioId;
  }
}
