package blackboard.platform.contentsystem.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;

/**
 * A file or folder of the content system.
 */
public interface Resource
{
  /** Data type of the ids of resources (storage ids such as "45_1"). */
  DataType DATA_TYPE = new DataType(Resource.class);

  /** Whether a resource is a file or a folder. */
  enum Type
  {
    FILE, FOLDER
  }

  Type getType();

  /** @return the storage entry id, e.g. "45_1" */
  String getPermanentId();

  String getCreator();

  Id getCreatorId();

  Calendar getModifiedDate();

  Calendar getCreatedDate();

  String getViewURL() throws MalformedURLException;

  long getFileSize();

  String getIconURL();

  String getPermanentURL();

  String getBaseName();

  String getParentPath();

  Id getParentId();

  String getParentPermanentId();

  /** @return the full path, e.g. "/courses/C1/file.txt" */
  String getLocation();

  boolean isValidEntry();

  Id getId() throws PersistenceException;

  List<String> getAlignments() throws PersistenceException;

  String getFileTypeDescription();

  boolean hasLinks();
}
