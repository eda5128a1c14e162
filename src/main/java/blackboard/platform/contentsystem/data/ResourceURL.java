package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

/**
 * A content system URL taken apart: the resource it names, its version and the course object
 * that links to it.
 */
public interface ResourceURL
{
  /** Whether the current user may open the resource. */
  enum Availability
  {
    Accessible, Protected, Undefined
  }

  String getPermanentId();

  String getDocstoreId();

  int getVersion();

  void setVersion(int version);

  String getBaseName();

  String getMimeType();

  Resource.Type getType();

  String getLocation();

  Id getParentId();

  String getLinkResourceId();

  int getLinkResourceVersion();

  String getLinkResourceToken();

  Availability getUserAvailability();

  boolean isValid();
}
