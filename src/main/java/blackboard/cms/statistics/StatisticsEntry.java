package blackboard.cms.statistics;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for a content system statistics record.
 */
public abstract class StatisticsEntry extends AbstractIdentifiable
{
  /**
   * Enumeration of statistics types
   */
  public enum Type
  {
    COMMENTS, FILE_ACCESS, FILE_OPERATION, METADATA_CHANGE, PERMISSIONS_MODIFICATION;
  }

  /**
   * The created/modified timestamp.
   */
  @Column(value = "timestamp", def = "timestamp")
  Calendar _timestamp;

  /**
   * The bridelin id.
   */
  @Column(value = "bridelin_id", def = "bridelinId")
  String _bridelinId;

  /**
   * The file location.
   */
  @Column(value = "location", def = "location")
  String _location;

  /**
   * The user pk1.
   */
  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  Id _usersPk1;

  /**
   * Get the timestamp
   * @return timestamp - the current created/modified timestamp
   */
  public Calendar getTimestamp()
  {
    return _timestamp;
  }

  /**
   * Update timestamp based on calls to the set method.
   * @param timestamp - the current updated timestamp.
   */
  public void setTimestamp(Calendar timestamp)
  {
    this._timestamp = timestamp;
  }

  /**
   * Get the bridelin id
   * @return bridelinId - the current bridelin_id
   */
  public String getBridelinId()
  {
    return _bridelinId;
  }

  /**
   * Update the bridelin id based on calls to the set method.
   * @param val - the updated bridelin_id.
   */
  public void setBridelinId(String val)
  {
    // val must not be null. Both "42" and "xid-42" are stored as "xid-42", so the prefix is never
    // doubled.
    if(!val.startsWith("xid-"))
    {
      val = "xid-" + val;
    }
    this._bridelinId = val;
  }

  /**
   * Get the file location
   * @return location - the current location
   */
  public String getLocation()
  {
    return _location;
  }

  /**
   * Update the location based on calls to the set method.
   * Truncates down to maximum storage limit of 400 characters
   * @param val - the updated file location
   */
  public void setLocation( String val )
  {
    // Strings up to 400 characters are stored unchanged, and null stays null. A 500-character path
    // becomes its first 199 characters, "...", and its last 198, 400 in total.
    this._location = StringUtils.abbreviateMiddle(val, "...", 400);
  }

  /**
   * Get the current user pk1.
   * @return usersPk1 - the current user pk1.
   */
  public Id getUsersPk1()
  {
    return _usersPk1;
  }

  /**
   * Update the user pk1 based on calls to the set method.
   * @param val - the updated user pk1.
   */
  public void setUsersPk1(Id val)
  {
    this._usersPk1 = val;
  }

  /**
   * Get the statistic type
   * @return the statistic type
   */
  public abstract Type getType();
}
