package blackboard.cms.search;

/**
 * One content-system entry in search results.
 */
public interface IBridelinSearchItem
{
  /**
   * @return the entry's full path in the content system
   */
  String getLocation();
}
