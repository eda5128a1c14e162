package blackboard.cms.platform.contentsystem.search;

/**
 * How far below the search root a DASL query reaches. The text of each constant is the value of
 * the D:depth element.
 */
public enum SearchDepth
{
  IMMEDIATE_CHILDREN("1"), //$NON-NLS-1$
  INFINITY("infinity"); //$NON-NLS-1$

  private final String _davDepth;

  SearchDepth(String davDepth)
  {
    _davDepth = davDepth;
  }

  @Override
  public String toString()
  {
    return _davDepth;
  }
}
