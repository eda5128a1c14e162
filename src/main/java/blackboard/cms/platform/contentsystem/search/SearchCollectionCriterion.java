package blackboard.cms.platform.contentsystem.search;

/**
 * Matches folders (collections) only, or files only.
 */
public class SearchCollectionCriterion extends SearchCriterion
{
  /**
   * @param isCollection true to match folders, false to match everything but folders
   */
  public SearchCollectionCriterion(boolean isCollection)
  {
    // is-collection takes no property and no value.
    super((String)null, null, null, isCollection ? Operator.IS_COLLECTION : Operator.IS_NOT_COLLECTION);
  }
}
