package blackboard.platform.contentsystem.manager;

import blackboard.platform.contentsystem.data.Resource;

/**
 * One page of a folder listing: the entries after the first offset ones, at most limit of them,
 * optionally only files or only folders.
 */
public class ResourceSearch
{
  private final Resource.Type _type;

  private final int _offset;

  private final int _limit;

  /**
   * @param type files or folders only, null for both
   * @param offset number of entries to skip
   * @param limit largest number of entries to return
   */
  public ResourceSearch(Resource.Type type, int offset, int limit)
  {
    _type = type;
    _offset = Math.max(0, offset);
    _limit = Math.max(0, limit);
  }

  public Resource.Type getType()
  {
    return _type;
  }

  /** @return the number of entries skipped */
  public int getOffset()
  {
    return _offset;
  }

  /** @return the position after the last entry of the page, counting from 0 */
  public int getExclusiveEnd()
  {
    return _offset + _limit;
  }
}
