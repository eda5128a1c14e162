package blackboard.cms.apis;

import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSEntry;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardInstitutionRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Static class providing useful methods around permissions manipulation.
 */
public class AccessControl
{

	/**
	 * Given a file system entry path and a user id ascertain that user's
	 * principal id and update the specified path's permissions to include
	 * the user with the specified permissions.  Permission can be read,
	 * write, delete and manage although manage is generally not used.
	 *
	 * @param path		the file system entry path
	 * @param username	the user id to updated permissions for
	 * @param bRead		user read access  true = allow false = deny
	 * @param bWrite	user write access
	 * @param bDelete	user delete access
	 * @param bManage	user manage access (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForUser(String path, String username, boolean bRead,
		boolean bWrite, boolean bDelete, boolean bManage) throws AccessControlException
	{
		try
		{
			User usr = UserDbLoader.Default.getInstance().loadByUserName(username);
			String principalId = AccessControl.getPrincipalIdForUser(usr);
			// Always recursive, and inherited rights mirror the direct ones.
			AccessControl.updateAccessControl(path, principalId, true, bRead, bWrite, bDelete, bManage, true);
		}
		catch (KeyNotFoundException knfe)
		{
			// Error codes used in this class: 1 means the entry is missing, 2 the user and 3 the
			// course.
			throw new AccessControlException(2, "The user " + username + " does not exist.");
		}
		catch (PersistenceException pe)
		{
			throw new RuntimeException(pe);
		}
	}

	/**
	 * Given a list of content system link system entries this method
	 * determines whether the original user has the right to update
	 * that content system link to add the additional
	 * permissions passed in for the given users.
	 *
	 * Only those entries the original user has permissions to alter
	 * will have their permissions updated.
	 *
	 * Each CS Link string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalUser	  the user performing the permission update.
	 * @param csLinks		  the content system links to update permissions on.
	 * @param usernames		  a list of usernames to grant the permissions to.
	 * @param bRead			  read right - true = allow, false = deny
	 * @param bWrite		  write right
	 * @param bDelete		  delete right
	 * @param bManage		  manage right (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForUsers(User originalUser, List<String> csLinks,
		List<String> usernames, boolean bRead, boolean bWrite,
		boolean bDelete, boolean bManage) throws AccessControlException
	{
		// Ownership and manage rights on each link are checked against this id, not against the
		// principals receiving the grant.
		String origUser = AccessControl.getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		for (String username : usernames)
		{
			// All principal ids are resolved before any link is touched, so a failed lookup leaves
			// every link unchanged.
			pids.add(getPrincipalIdForUsername(username));
		}
		AccessControl.updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Given a list of content system link system entries this method
	 * determines whether the original user has the right to update
	 * that content system link to add the additional permission of
	 * logged in users having to be a part of this system.
	 *
	 * Only those entries the original user has permissions to alter
	 * will have their permissions updated.
	 *
	 * Each CS Link string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalUser	  the user performing the permission update.
	 * @param csLinks		  the content system links to update permissions on.
	 * @param bRead			  read right - true = allow, false = deny
	 * @param bWrite		  write right
	 * @param bDelete		  delete right
	 * @param bManage		  manage right (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForAllSystemAccounts(User originalUser, List<String> csLinks,
		boolean bRead, boolean bWrite,
		boolean bDelete, boolean bManage) throws AccessControlException
	{
		String origUser = AccessControl.getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		// Must match the literal tested in removeAccessPermissions, or the explicit-deny branch
		// there will not recognise this principal.
		pids.add("AUTHENTICATED@PUBLIC");
		AccessControl.updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Given a list of file system entries this method
	 * determines whether the original user has the right to update
	 * that content system item to add the additional permission of this
	 * content being publically available.
	 *
	 * Only those entries the original user has permissions to alter
	 * will have their permissions updated.
	 *
	 * Each CS Link string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalUser	  the user performing the permission update.
	 * @param csLinks		  the CS items to update
	 * @param bRead			  read right - true = allow, false = deny
	 * @param bWrite		  write right
	 * @param bDelete		  delete right
	 * @param bManage		  manage right (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForPublic(User originalUser, List<String> csLinks,
													boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws
		AccessControlException
	{
		String origUser = getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		// Must match the literal tested in removeAccessPermissions.
		pids.add("ALL_PRINCIPALS@PUBLIC");
		updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Given a list of file system entries this method
	 * determines whether the original user has the right to update
	 * that content system item to add the additional permission of
	 * anyone without a session being able to access that item.
	 *
	 * Only those entries the original user has permissions to alter
	 * will have their permissions updated.
	 *
	 * Each CS Link string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalUser	  the user performing the permission update.
	 * @param csLinks		  the CS items to update
	 * @param bRead			  read right - true = allow, false = deny
	 * @param bWrite		  write right
	 * @param bDelete		  delete right
	 * @param bManage		  manage right (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForUnauthenticated(User originalUser, List<String> csLinks,
															 boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws
		AccessControlException
	{
		String origUser = getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		pids.add(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
		updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Given a list of file system entry paths and a list of course ids ascertain the
	 * course ids principal ids and update the specified paths' permissions to include
	 * those courses with the specified permissions.  Permission can be read,
	 * write, delete and manage although manage is generally not used.
	 *
	 * Only those entries the original user has permissions to alter
	 * will have their permissions updated.
	 *
	 * Each CS Link string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalUser		the user performing the permission update.
	 * @param csLinks			the file system entry paths
	 * @param courseIds			the list of course ids to update permissions for
	 * @param bRead				read right - true = allow, false = deny
	 * @param bWrite			write right
	 * @param bDelete			delete right
	 * @param bManage			manage right (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForCourses(User originalUser, List<String> csLinks,
													 List<String> courseIds, boolean bRead, boolean bWrite,
													 boolean bDelete, boolean bManage) throws AccessControlException
	{
		String origUser = AccessControl.getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		for (String courseId : courseIds)
			pids.add(BlackboardCourseGroup.toBridelinGroupPrincipalID(courseId));
		AccessControl.updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Grants the specified permissions on the given content system links to the
	 * given institution roles, where the original user may alter them.
	 */
	public static void updateAccessControlForInstitutionRoles(User originalUser, List<String> csLinks,
															  List<PortalRole> roles, boolean bRead, boolean bWrite,
															  boolean bDelete, boolean bManage) throws AccessControlException
	{
		String origUser = AccessControl.getPrincipalIdForUser(originalUser);
		List<String> pids = new ArrayList<String>();
		for (PortalRole role : roles)
			pids.add(BlackboardInstitutionRoleGroup.toBridelinGroupPrincipalID(role.getRoleID()));
		AccessControl.updateAccessControl(origUser, csLinks, pids, true, bRead, bWrite, bDelete, bManage);
	}

	/**
	 * Given a file system entry path and a course id ascertain
	 * the course id principal id and update the specified path's permissions to include
	 * the course with the specified permissions.  Permission can be read,
	 * write, delete and manage although manage is generally not used.
	 *
	 * @param path		the file system entry path
	 * @param courseId	the course id to updated permissions for
	 * @param bRead		user read access  true = allow false = deny
	 * @param bWrite	user write access
	 * @param bDelete	user delete access
	 * @param bManage	user manage access (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForCourse(String path, String courseId, boolean bRead,
													boolean bWrite, boolean bDelete, boolean bManage) throws
		AccessControlException
	{
		try
		{
			Course crs = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
			// Loading the course first confirms that it exists, giving error code 3 instead of a
			// grant to a group with no course behind it.
			String principalId = BlackboardCourseGroup.toBridelinGroupPrincipalID(crs.getCourseId());
			AccessControl.updateAccessControl(path, principalId, true, bRead, bWrite, bDelete, bManage, true);
		}
		catch (KeyNotFoundException knfe)
		{
			throw new AccessControlException(3, "The course " + courseId + " does not exist.");
		}
		catch (PersistenceException pe)
		{
			throw new RuntimeException(pe);
		}
	}

	/**
	 * Given a file system entry path, a course and a course role
	 * ascertain the course principal id for that role and then update the
	 * specified path's permissions to include the course with the specified
	 * permissions.  Permission can be read, write, delete and
	 * manage although manage is generally not used.
	 *
	 * @param path		the file system entry path
	 * @param crs		the course to updated permissions for
	 * @param role		the course role
	 * @param bRead		user read access  true = allow false = deny
	 * @param bWrite	user write access
	 * @param bDelete	user delete access
	 * @param bManage	user manage access (generally not used)
	 * @param bSetInherited	also apply the permissions as inherited ones on directories
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForCourseRole(String path, Course crs, CourseMembership.Role role,
														boolean bRead, boolean bWrite, boolean bDelete, boolean bManage, boolean bSetInherited) throws
		AccessControlException
	{
		// This overload does no existence check on the course. The courseId overload is the one
		// that reports error code 3.
		String principalId = BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(crs.getCourseId(), role);
		updateAccessControl(path, principalId, true, bRead, bWrite, bDelete, bManage, bSetInherited);
	}

	/**
	 * Given a file system entry path, a course id and a course role
	 * ascertain the course principal id for that role and then update the
	 * specified path's permissions to include the course with the specified
	 * permissions.  Permission can be read, write, delete and
	 * manage although manage is generally not used.
	 *
	 * @param path		the file system entry path
	 * @param courseId	the course id to updated permissions for
	 * @param role		the course role
	 * @param bRead		user read access  true = allow false = deny
	 * @param bWrite	user write access
	 * @param bDelete	user delete access
	 * @param bManage	user manage access (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControlForCourseRole(String path, String courseId, CourseMembership.Role role,
														boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws
		AccessControlException
	{
		try
		{
			Course c = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
			// Inherited rights are always set here, so directories pass the same rights on to new
			// children.
			AccessControl.updateAccessControlForCourseRole(path, c, role, bRead, bWrite, bDelete, bManage, true);
		}
		catch (KeyNotFoundException knfe)
		{
			throw new AccessControlException(3, "The course " + courseId + " does not exist.");

		}
		catch (PersistenceException pe)
		{
			throw new RuntimeException(pe);
		}
	}

	///////////// Raw Bridelin Type APIs Follow /////////////

	/**
	 * Given a file system entry path update the specified path's permissions
	 * to include the users or groups as determined by their principal ids
	 * to have the specified permissions.
	 *
	 * Permission can be	read, write, delete and manage although manage is generally not used.
	 *
	 * @param path 				the file system path to modify
	 * @param principalId		the user or group to apply the updates to
	 * @param recursive			whether to apply to all child nodes
	 * @param bRead				read permission  true = allowed to be read
	 * @param bWrite			write permission
	 * @param bDelete			delete permission
	 * @param bManage			manage permission (generally not used)
	 * @param bSetInherited		set the inherited boolean
	 * @throws AccessControlException
	 */
	public static void updateAccessControl(String path, String principalId, boolean recursive,
			boolean bRead, boolean bWrite, boolean bDelete, boolean bManage, boolean bSetInherited) throws
		AccessControlException
	{
		Context ctx = null;
		try
		{
			ctx = BridelinContextUtil.getContext();
			BridelinContextUtil.overrideSecurityManager(ctx);

			FileSystemEntry fse = null;
			fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, ctx);
			// A missing path is reported as error code 1 rather than as a null-pointer failure
			// below.
			if (fse == null)
				throw new AccessControlException(1, "The entry " + path + " does not exist.");

			// An entry that is neither a file nor a directory is left unchanged, and no error is
			// raised.
			if (fse instanceof FileSystemFile)
			{
				// Files take only the four direct flags. Recursion and bSetInherited do not apply
				// to them.
				fse.getAccessControlEntry(principalId).setAccessControlEntry(bRead, bWrite, bDelete, bManage);
			}
			else if (fse instanceof FileSystemDirectory)
			{
				DirectoryAccessControlEntry dae = (DirectoryAccessControlEntry) fse.getAccessControlEntry(principalId);
				// With bSetInherited the inherited flags mirror the direct ones, so for example
				// read-only on the directory also means read-only inherited by new children.
				// Without it, all inherited rights are set to false.
				if (bSetInherited)
					dae.setAccessControlEntry(recursive, bRead, bWrite, bDelete, bManage, bRead, bWrite, bDelete, bManage);
				else
					dae.setAccessControlEntry(recursive, bRead, bWrite, bDelete, bManage, false, false, false, false);
			}
		}
		catch (Exception e)
		{
			// AccessControlException is rethrown as is so its error code reaches the caller.
			// Everything else, including BridelinException, becomes an unchecked RuntimeException.
			if (e instanceof AccessControlException)
				throw(AccessControlException) e;
			else
				throw new RuntimeException(e);
		}
		finally
		{
			// Runs on every exit, including the AccessControlException for a missing entry.
			BridelinContextUtil.releaseContext(ctx);
			BridelinContextUtil.restoreSecurityManager(ctx);
		}
	}

	/**
	 * Given a list of file system entry paths update those specified paths permissions
	 * to include the users or groups as determined by their principal ids
	 * to have the specified permissions.
	 *
	 * Only those entries the original principal has permissions to alter
	 * will have their permissions updated.
	 *
	 * Permission can be read, write, delete and manage although manage is generally not used.
	 *
	 * Each content system path string specified is an absolute path which includes
	 * the file system id for the node.
	 *
	 * @param originalPrincipalId	  the user performing the permission update.
	 * @param csLinks				  the file system paths to modify
	 * @param principalIds			  the users or groups to apply the updates to
	 * @param recursive				  whether to apply to all child nodes
	 * @param bRead					  read permission  true = allowed to be read
	 * @param bWrite				  write permission
	 * @param bDelete				  delete permission
	 * @param bManage				  manage permission (generally not used)
	 * @throws AccessControlException
	 */
	public static void updateAccessControl(String originalPrincipalId, List<String> csLinks, List<String> principalIds,
										   boolean recursive, boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws AccessControlException
	{
		Context ctx = null;
		try
		{
			ctx = BridelinContextUtil.getContext();
			BridelinContextUtil.overrideSecurityManager(ctx);
			// Superuser status and entry lookups below are taken from this wrapper around ctx.
			CSContext csContext = CSContext.getContext(ctx);

			CSEntry csentry = null;
			for (String cslink : csLinks)
			{
				FileSystemEntry fse = null;
				try
				{
					// A malformed link throws IllegalArgumentException, which is treated the same
					// as a missing entry and reported with error code 1.
					csentry = csContext.findEntry(cslink);
					fse = (csentry == null) ? null : csentry.getFileSystemEntry();
				}
				catch (IllegalArgumentException iae)
				{
					fse = null;
				}
				if (fse == null)
				{
					// Pending changes in this context are rolled back before the error is thrown.
					if (csContext != null)
						csContext.rollback();
					throw new AccessControlException(1, "The entry " + cslink + " does not exist.");
				}

				// When the original principal is neither superuser, owner nor manager, the entry
				// is skipped for every principal without any exception, so callers cannot tell a
				// skipped link from an updated one.
				for (String pid : principalIds)
				{
					// Only a superuser, the owner of the cs link or a principal
					// with manage access may update the access on the link for others.
					try
					{
						if (fse instanceof FileSystemFile)
						{
							if (csContext.isSuperUser() ||
								(fse.getEntryOwnerPrincipalID().equalsIgnoreCase(originalPrincipalId)) ||
								(csentry.getAccessControlEntry(originalPrincipalId) != null &&
								 csentry.getAccessControlEntry(originalPrincipalId).canManage()))
								fse.getAccessControlEntry(pid).setAccessControlEntry(bRead, bWrite, bDelete, bManage);
						}
						else if (fse instanceof FileSystemDirectory)
						{
							// The owner comparison ignores case. As for files, the original
							// principal's entry is checked for null before canManage is read.
							if (csContext.isSuperUser() ||
								fse.getEntryOwnerPrincipalID().equalsIgnoreCase(originalPrincipalId) ||
								(csentry.getAccessControlEntry(originalPrincipalId) != null &&
								 csentry.getAccessControlEntry(originalPrincipalId).canManage()))
							{
								DirectoryAccessControlEntry dae = (DirectoryAccessControlEntry) fse.getAccessControlEntry(pid);
								// In this list form, inherited rights are always cleared, whatever
								// was asked for, and the recursive flag decides whether children
								// are updated too.
								dae.setAccessControlEntry(recursive, bRead, bWrite, bDelete, bManage, false, false, false, false);
							}
						}
					}
					catch (BridelinException e)
					{
						// A failed update rolls back the pending changes of this context.
						if (csContext != null)
							csContext.rollback();
						throw new RuntimeException(e);
					}
				}
			}
		}
		finally
		{
			BridelinContextUtil.releaseContext(ctx);
			BridelinContextUtil.restoreSecurityManager(ctx);
		}
	}

	/**
	 * Can be used to grant a file system entry broad permissions
	 * for the list of principals.  That is, allow read, write and manage but not delete for the
	 * entry itself and, for directories, allow read, write, delete and manage as
	 * inherited permissions for its children.
	 *
	 * @param path the file system path to update
	 * @param principalList	the list of users or groups to apply to
	 * @throws AccessControlException
	 */
	public static void updateAccessPermissions(String path, List<String> principalList) throws AccessControlException
	{
		Context ctx = null;
		try
		{
			ctx = BridelinContextUtil.getContext();
			BridelinContextUtil.overrideSecurityManager(ctx);

			FileSystemEntry fse = null;
			try
			{
				// Only the default virtual server is searched. An IllegalArgumentException from a
				// bad path is reported as a missing entry, error code 1.
				fse = FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), path, true, ctx);
			}
			catch (IllegalArgumentException iae)
			{
				fse = null;
			}

			if (fse == null)
				throw new AccessControlException(1, "The entry " + path + " does not exist.");

			for (String principalId : principalList)
			{
				if (fse instanceof FileSystemFile)
				{
					// Read, write and manage are granted, but not delete.
					fse.getAccessControlEntry(principalId).setAccessControlEntry(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE,
							Boolean.TRUE);
				}
				else if (fse instanceof FileSystemDirectory)
				{
					DirectoryAccessControlEntry dae = (DirectoryAccessControlEntry) fse.getAccessControlEntry(principalId);
					// Not recursive. The directory itself gets read, write and manage but not
					// delete, while its inherited rights also include delete. Children can
					// therefore be deleted by these principals even though the directory cannot.
					dae.setAccessControlEntry(
							false,
							Boolean.TRUE, Boolean.TRUE, Boolean.FALSE,
							Boolean.TRUE,
							Boolean.TRUE, Boolean.TRUE, Boolean.TRUE,
							Boolean.TRUE);
				}
			}
			// Committed once, after all principals are applied, so a failure partway rolls every
			// change back together.
			ctx.commitContext();
		}
		catch (Exception e)
		{
			// A failed rollback is swallowed so that the exception which caused it is the one the
			// caller sees.
			try
			{
				if (ctx != null)
					ctx.rollbackContext();
			}
			catch (BridelinException e1)
			{ // nothing
			}
			if (e instanceof AccessControlException)
				throw(AccessControlException) e;
			else
				throw new RuntimeException(e);
		}
		finally
		{
			BridelinContextUtil.restoreSecurityManager(ctx);
		}
	}

	/**
	 * Can be used to ensure that a file system entry has the specified
     * principal id(s) removed.
	 * Entries specifically created for the specified principals on the entry are
	 * deleted.  The public and authenticated principals instead have all
	 * permissions denied, recursively for directories.
	 *
	 * @param path the file system path to update
	 * @param principalList	the list of users or groups to apply to
	 * @throws AccessControlException
	 */
	public static void removeAccessPermissions(String path, List<String> principalList) throws AccessControlException
	{
		Context ctx = null;
		try
		{
			ctx = BridelinContextUtil.getContext();
			BridelinContextUtil.overrideSecurityManager(ctx);

			FileSystemEntry fse = null;
			try
			{
				// Same lookup and error handling as in updateAccessPermissions.
				fse = FileSystem.findEntry(VirtualServer.getDefaultVirtualServer(), path, true, ctx);
			}
			catch (IllegalArgumentException iae)
			{
				fse = null;
			}

			if (fse == null)
				throw new AccessControlException(1, "The entry " + path + " does not exist.");

			for (String principalId : principalList)
			{
				// The public and authenticated principals get an explicit deny on every right
				// instead of having their entry deleted. The comparison ignores case, so any
				// casing of these ids takes this branch.
				if ("ALL_PRINCIPALS@PUBLIC".equalsIgnoreCase(principalId) ||
					"AUTHENTICATED@PUBLIC".equalsIgnoreCase(principalId))
				{
					if (fse instanceof FileSystemFile)
					{
						// Every right on the file is denied.
						fse.getAccessControlEntry(principalId).setAccessControlEntry(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
							Boolean.FALSE);
					}
					else if (fse instanceof FileSystemDirectory)
					{
						DirectoryAccessControlEntry dae = (DirectoryAccessControlEntry) fse.getAccessControlEntry(principalId);
						// Recursive, and both direct and inherited rights are all denied, so
						// children are closed as well.
						dae.setAccessControlEntry(
							true,
							Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
							Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
							Boolean.FALSE);
					}
				}
				else
					fse.deleteAccessControlEntry(principalId);
			}
			// Committed only after every principal has been handled.
			ctx.commitContext();
		}
		catch (Exception e)
		{
			try
			{
				if (ctx != null)
					ctx.rollbackContext();
			}
			catch (BridelinException e1)
			{ // nothing
			}
			if (e instanceof AccessControlException)
				throw(AccessControlException) e;
			else
				throw new RuntimeException(e);
		}
		finally
		{
			BridelinContextUtil.restoreSecurityManager(ctx);
		}
	}

	////////////////// Utility APIs follow //////////////////

	public static String getPrincipalIdForUser(User user)
	{
		// Null is returned when the lookup fails, and the failure is logged only at debug level.
		// Callers pass that null on as the original principal without checking it.
		String principalID = null;
		try
		{
			principalID = BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());
		}
		catch (PersistenceException pe)
		{
			LogServiceFactory.getInstance().logDebug("failure attempting principal match", pe);
		}
		return principalID;
	}

	/**
	 * Unlike getPrincipalIdForUser, lookup failures surface here as a RuntimeException rather than
	 * a null id or an AccessControlException with an error code.
	 */
	public static String getPrincipalIdForUsername(String username)
	{
		try
		{
			User user = UserDbLoader.Default.getInstance().loadByUserName(username);
			return BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());
		}
		catch (PersistenceException pe)
		{
			throw new RuntimeException(pe);
		}
	}

}
