package blackboard.cms.portfolio;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A pass that lets its holder view a portfolio without an account of their own.
 */
public class PortfolioPass extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(PortfolioPass.class);
}
