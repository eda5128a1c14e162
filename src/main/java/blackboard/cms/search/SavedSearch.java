package blackboard.cms.search;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Properties;

/**
 * A search a user saved: its title, its kind, and the search form's parameters, which can be run
 * again through CriterionSearchUtil.searchFileSystem.
 */
public class SavedSearch extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(SavedSearch.class);

  private Id _userId = Id.UNSET_ID;
  private String _title;
  private String _searchType;
  private Properties _searchProperties = new Properties();

  /**
   * @return the id of the user who owns the search
   */
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * @return the kind of search, e.g. the page or search form it was saved from
   */
  public String getSearchType()
  {
    return _searchType;
  }

  public void setSearchType(String searchType)
  {
    _searchType = searchType;
  }

  /**
   * @return the search form's parameters; never null
   */
  public Properties getSearchProperties()
  {
    return _searchProperties;
  }

  public void setSearchProperties(Properties searchProperties)
  {
    _searchProperties = (searchProperties == null) ? new Properties() : searchProperties;
  }
}
