// Stand-in for the host platform's course role loader: the course membership roles the host defines.
package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.CourseRole;

import java.util.ArrayList;
import java.util.List;

public interface CourseRoleDbLoader
{
  List<CourseRole> loadAll() throws PersistenceException;

  CourseRole loadByIdentifier(String identifier) throws PersistenceException;

  final class Default
  {
    private static final CourseRoleDbLoader INSTANCE = new CourseRoleDbLoader()
    {
      @Override
      public List<CourseRole> loadAll()
      {
        List<CourseRole> roles = new ArrayList<CourseRole>();
        // Roles come only from the built-in CourseMembership.Role values, leaving out NONE, so
        // custom course roles, which the host's loader reads from its database, never appear here.
        for (CourseMembership.Role role : CourseMembership.Role.getValues())
        {
          if (role != CourseMembership.Role.NONE)
          {
            roles.add(toCourseRole(role));
          }
        }
        return roles;
      }

      @Override
      public CourseRole loadByIdentifier(String identifier) throws PersistenceException
      {
        for (CourseRole role : loadAll())
        {
          if (role.getIdentifier().equals(identifier))
          {
            return role;
          }
        }
        throw new KeyNotFoundException("No course role " + identifier);
      }

      private CourseRole toCourseRole(CourseMembership.Role role)
      {
        return new CourseRole(role.getIdentifier(), RoleUtil.getCourseRoleName(role), RoleUtil.getOrgRoleName(role));
      }
    };

    private Default()
    {
    }

    public static CourseRoleDbLoader getInstance()
    {
      return INSTANCE;
    }
  }
}
