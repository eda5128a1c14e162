// Stand-in for the host platform's course: a plain bean (courses and organizations).
package blackboard.data.course;

import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class Course extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Course.class);

  public enum ServiceLevel
  {
    FULL, COMMUNITY, SYSTEM
  }

  private String _courseId;
  private String _batchUid;
  private String _title;
  private String _description;
  private ServiceLevel _serviceLevel = ServiceLevel.FULL;
  private boolean _allowGuests;
  private boolean _allowObservers;
  private boolean _isAvailable = true;
  private BbFile _bannerImageFile;
  private boolean _deleted;

  public String getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(String courseId)
  {
    _courseId = courseId;
  }

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public ServiceLevel getServiceLevelType()
  {
    return _serviceLevel;
  }

  public void setServiceLevelType(ServiceLevel level)
  {
    _serviceLevel = level;
  }

  public boolean isOrganization()
  {
    return _serviceLevel == ServiceLevel.COMMUNITY;
  }

  public boolean getAllowGuests()
  {
    return _allowGuests;
  }

  public void setAllowGuests(boolean allowGuests)
  {
    _allowGuests = allowGuests;
  }

  public boolean getAllowObservers()
  {
    return _allowObservers;
  }

  public void setAllowObservers(boolean allowObservers)
  {
    _allowObservers = allowObservers;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  public BbFile getBannerImageFile()
  {
    return _bannerImageFile;
  }

  public void setBannerImageFile(BbFile file)
  {
    _bannerImageFile = file;
  }

  /** True once the course's row is marked deleted; loaders that honour row status no longer find it. */
  public boolean getIsDeleted()
  {
    return _deleted;
  }

  public void setIsDeleted(boolean deleted)
  {
    _deleted = deleted;
  }
}
