package blackboard.cms.platform.contentsystem.search;

/**
 * Direction of a DASL sort clause.
 */
public enum SortOrder
{
  ASCENDING,
  DESCENDING
}
