package blackboard.cms.platform.contentsystem.search;

/**
 * Match on the text of the comments of entries (X:comment-contains).
 */
public class SearchCommentsContainsCriterion extends SearchCriterion
{
  public SearchCommentsContainsCriterion(String text)
  {
    super((String)null, null, text, Operator.COMMENTS_CONTAINS);
  }
}
