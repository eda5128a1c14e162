// Stand-in for the host platform's course membership: a plain bean (user, course, role, availability).
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class CourseMembership extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(CourseMembership.class);

  /** Course role: a one-letter identifier and a field name. */
  public static final class Role
  {
    private static final List<Role> VALUES = new ArrayList<Role>();

    public static final Role INSTRUCTOR = new Role("P", "INSTRUCTOR");
    public static final Role TEACHING_ASSISTANT = new Role("T", "TEACHING_ASSISTANT");
    public static final Role COURSE_BUILDER = new Role("B", "COURSE_BUILDER");
    public static final Role GRADER = new Role("G", "GRADER");
    public static final Role STUDENT = new Role("S", "STUDENT");
    public static final Role GUEST = new Role("U", "GUEST");
    public static final Role NONE = new Role("N", "NONE");

    private final String _identifier;
    private final String _fieldName;

    private Role(String identifier, String fieldName)
    {
      _identifier = identifier;
      _fieldName = fieldName;
      VALUES.add(this);
    }

    public String getIdentifier()
    {
      return _identifier;
    }

    public String toFieldName()
    {
      return _fieldName;
    }

    public static Role[] getValues()
    {
      return VALUES.toArray(new Role[0]);
    }

    public static Role fromIdentifier(String identifier)
    {
      for (Role r : VALUES)
      {
        if (r._identifier.equals(identifier))
        {
          return r;
        }
      }
      return null;
    }

    public static <T> T fromFieldName(String fieldName, Class<T> type)
    {
      for (Role r : VALUES)
      {
        if (r._fieldName.equalsIgnoreCase(fieldName))
        {
          return type.cast(r);
        }
      }
      return null;
    }

    @Override
    public String toString()
    {
      return _fieldName;
    }
  }

  private Id _courseId = Id.UNSET_ID;
  private Id _userId = Id.UNSET_ID;
  private Role _role = Role.STUDENT;
  private boolean _isAvailable = true;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Role getRole()
  {
    return _role;
  }

  public void setRole(Role role)
  {
    _role = role;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }
}
