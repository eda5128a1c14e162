package blackboard.cms.search.impl;

import blackboard.cms.search.SavedSearch;
import blackboard.cms.util.PropertiesMapping;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Object map of saved searches: table cms_saved_search (schema/cms-search.sql). The mapping names
 * ("id", "UserId", "SearchType", ...) are the names the queries filter on.
 */
public final class SavedSearchDbMap
{
  public static final String TABLE_NAME = "cms_saved_search"; //$NON-NLS-1$

  public static final DbObjectMap MAP;

  static
  {
    DbBbObjectMap map = new DbBbObjectMap(SavedSearch.class, TABLE_NAME);
    map.addMapping(new IdMapping("id", SavedSearch.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true)); //$NON-NLS-1$ //$NON-NLS-2$
    map.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    map.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
    map.addMapping(new StringMapping("SearchType", "search_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    map.addMapping(new PropertiesMapping("SearchProperties", "search_properties", Mapping.Use.INPUT, //$NON-NLS-1$ //$NON-NLS-2$
                                         Mapping.Use.INPUT, false));
    MAP = map;
  }

  private SavedSearchDbMap()
  {
  }
}
