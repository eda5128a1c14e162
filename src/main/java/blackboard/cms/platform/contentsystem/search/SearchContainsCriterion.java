package blackboard.cms.platform.contentsystem.search;

/**
 * Full-text match on the content of files (X:contains without a name scope).
 */
public class SearchContainsCriterion extends SearchCriterion
{
  public SearchContainsCriterion(String text)
  {
    super((String)null, null, text, Operator.CONTAINS);
  }
}
