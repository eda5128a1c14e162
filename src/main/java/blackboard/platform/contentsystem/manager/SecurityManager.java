/*
 * Grants, revokes, purges and checks rights on content system locations for a principal. The
 * principal is given as an id string or as a Course, User or CourseMembership, with the same
 * method shape repeated for each. The rights are passed as PermissionType varargs, so one call can
 * carry any number of them, including none. Grant, revoke and purge each have an explicit boolean
 * recurse variant and a separate "Recurse" method taking the id string. The canUser and isOwner
 * checks take no user argument.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;

/**
 * Grants, revokes and checks access to content system entries.
 */
public interface SecurityManager
{
  /** A right on a content system entry. */
  enum PermissionType
  {
    /**
     * Four rights; updateAccessControl takes one boolean for each, in the same order: read, write,
     * delete, manage.
     */
    Readable, Writeable, Deletable, Permissionable
  }

  /**
   * The principal is a raw id string here. The object-typed overloads below take a Course, User or
   * CourseMembership instead.
   */
  void grantPermissions(String location, String principalID, boolean recurse, PermissionType... perms) throws PersistenceException;

  /**
   * Separate method for the recursive case that takes no recurse flag.
   */
  void grantPermissionsRecurse(String location, String principalID, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, Course obj, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, Course obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, User obj, PermissionType... perms) throws PersistenceException;

  void grantPermissions(Resource doc, String principalID, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, User obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, CourseMembership obj, PermissionType... perms) throws PersistenceException;

  void grantPermissions(String location, CourseMembership obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  /**
   * Checks by principal id, against a location string or, in the next overload, a Resource.
   */
  boolean principalIdHasPermissions(String principalId, String location, PermissionType... permission) throws PersistenceException;

  boolean principalIdHasPermissions(String principalId, Resource doc, PermissionType... permission) throws PersistenceException;

  /**
   * Checks an explicit User, where canUserDelete, canUserRead and canUserModify below name no
   * user.
   */
  boolean userHasPermissions(User user, Resource doc, PermissionType... permission) throws PersistenceException;

  void revokePermissions(String location, String principalID, boolean recurse, PermissionType... perms) throws PersistenceException;

  void revokePermissionsRecurse(String location, String principalID, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, Course obj, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, Course obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, User obj, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, User obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, CourseMembership obj, PermissionType... perms) throws PersistenceException;

  void revokePermissions(String location, CourseMembership obj, boolean recurse, PermissionType... perms) throws PersistenceException;

  /**
   * Purge, unlike revoke, takes no PermissionType list, so each call covers a location and a
   * principal without naming rights.
   */
  void purgePermissions(String location, String principalId, boolean recurse) throws PersistenceException;

  void purgePermissionsRecurse(String location, String principalId) throws PersistenceException;

  void purgePermissions(String location, Course obj) throws PersistenceException;

  void purgePermissions(String location, Course obj, boolean recurse) throws PersistenceException;

  void purgePermissions(String location, User obj) throws PersistenceException;

  void purgePermissions(String location, User obj, boolean recurse) throws PersistenceException;

  void purgePermissions(String location, CourseMembership obj) throws PersistenceException;

  void purgePermissions(String location, CourseMembership obj, boolean recurse) throws PersistenceException;

  /**
   * These checks take no user parameter, so the user they refer to has to come from the
   * implementation's own context.
   */
  boolean canUserDelete(Resource doc) throws PersistenceException;

  boolean canUserRead(String path) throws PersistenceException;

  boolean canUserModify(Resource doc) throws PersistenceException;

  boolean isOwner(Resource doc) throws PersistenceException;

  boolean isPubliclyReadable(String location) throws PersistenceException;

  /**
   * Each boolean sets one right outright instead of adding or removing it: bRead maps to Readable,
   * bWrite to Writeable, bDelete to Deletable, and bManage to Permissionable.
   */
  void updateAccessControl(String path, String principalId, boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws PersistenceException;

  /**
   * Same as the overload above, plus a recursive flag.
   */
  void updateAccessControl(String path, String principalId, boolean read, boolean write, boolean delete, boolean manage, boolean recursive) throws PersistenceException;
}
