package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.apis.AccessControlException;
import blackboard.cms.util.CSConfig;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.Identifiable;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.metadata.FilePrincipal;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemAccessException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.text.content.ContentUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SecurityManagerImpl implements SecurityManagerEx
{
	/**
	 * Sent in the reply to root OPTIONS requests from Bb Drive.
	 */
	private static final String ALLOW_RESPONSE_HEADER = "Allow";
	/**
	 * Context attribute key under which the trusted course is stored.
	 */
	private static final String TRUSTED_COURSE_FILE_KEY = "trustedCourseForFiles";

	/**
	 * Processes and grants permissions to a resource based upon a valid Bridelin
	 * Principle Id
	 * 
	 * @param location
	 *            store resource location
	 * @param principalID
	 *            valid Bridelin Principal Id
	 * @param recurse
	 *            flag to recursively apply the principal permission when
	 *            applied to a directory resource
	 * @param perms
	 *            PermissionType list of permissions to process
	 * @throws PersistenceException
	 */
	@Override
	public void grantPermissions(String location, String principalID, boolean recurse, PermissionType... perms) throws PersistenceException
	{
		// The non-recursive grant is the default; recursion only takes effect when the entry is a
		// directory.
		PermissionAction permAction = PermissionAction.Grant;
		if (recurse)
		{
			permAction = PermissionAction.GrantRecursive;
		}
		processPermissions(location, principalID, permAction, perms);
	}

	@Override
	public void grantPermissionsRecurse(String location, String principalID, PermissionType... perms) throws PersistenceException
	{
		processPermissions(location, principalID, PermissionAction.GrantRecursive, perms);
	}

	@Override
	public void grantPermissions(String location, Course obj, PermissionType... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), false, perms);
	}

	@Override
	public void grantPermissions(String location, Course obj, boolean recurse, PermissionType... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

	@Override
	public void grantPermissions(String location, User obj, PermissionType... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), false, perms);
	}

	@Override
	public void grantPermissions(Resource doc, String principalID, PermissionType... perms) throws PersistenceException
	{
		grantPermissions(doc.getLocation(), principalID, false, perms);
	}

	@Override
	public void grantPermissions(String location, User obj, boolean recurse, PermissionType... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

	@Override
	public void grantPermissions(String location, CourseMembership obj, PermissionType ... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), false, perms);
	}

	@Override
	public void grantPermissions(String location, CourseMembership obj, boolean recurse, PermissionType ... perms) throws PersistenceException
	{
		grantPermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

	@Override
	public void grantReadForTargetCourseUsers(Content originalContent, Course destCourse) throws PersistenceException
	{
		List<ContentFile> files = originalContent.getContentFiles();
		Iterator<ContentFile> itr = files.iterator();
		ContentFile file = null;
		String bridelinIdUrl = null;
		String bridelinId = null;
		while (itr.hasNext())
		{
			file = itr.next();
			bridelinIdUrl = file.getName();
			bridelinId = null;
			// Derive bridelin guid from content file
			if (StringUtil.notEmpty(bridelinIdUrl) && ResourceUtil.isConstructedURL(bridelinIdUrl))
			{
				ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(bridelinIdUrl);
				bridelinId = url.getPermanentId();
			}

			if (StringUtil.isEmpty(bridelinId))
			{
				continue;
			}

			// Each file uses its own context and commit, so files granted before a later failure
			// keep their read grant. The security manager is overridden so the grant does not
			// depend on the caller's own rights on the entry.
			Context context = BridelinContextUtil.getContext();
			try
			{
				BridelinContextUtil.overrideSecurityManager(context);
				FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(bridelinId, context);
				// The read grant goes to the destination course's group principal, so every member
				// of that course can read the file.
				String principalId = BlackboardCourseGroup.toBridelinGroupPrincipalID(destCourse.getCourseId());
				BridelinFileSystemUtil.makeFileSystemEntryReadable(fse, principalId);
				context.commitContext();
			}
			catch (Exception e)
			{
				throw new PersistenceException(e);
			}
			finally
			{
				BridelinContextUtil.releaseContext(context);
				BridelinContextUtil.restoreSecurityManager(context);
			}
		}
	}

    
    /**
     * Evaluates for explicitly granted / revoked permissions (unlike calculated permissions)
     * 
     * @param principalId   Bridelin principalID
     * @param location      Location of resource to evaluate
     * @param permission    flags for permission types sought
     * @return   true if PTs granted, false if not
     * @throws PersistenceException
     */
    public boolean principalIdHasPermissions(String principalId, String location, PermissionType ... permission) 
    	   throws PersistenceException
    {
        Context ctx = null;
        try
        {
            ctx = BridelinContextUtil.getContext();
            Principal pal = PrincipalManager.findPrincipalBase(principalId);
            return evaluatePermissions(ctx, pal, location, permission);
        }
        catch ( PersistenceException pe ) { throw pe; }
        catch (Exception exc)
        {
            throw new PersistenceException("Could not evaluate permissions", exc);
        }
        finally
        {
            BridelinContextUtil.releaseContext(ctx);
        }
    }

	@Override
	public boolean principalIdHasPermissions(String principalId, Resource doc, PermissionType... permission) throws PersistenceException
	{
		return this.principalIdHasPermissions(principalId, doc.getLocation(), permission);
	}

	/**
	 * Computes explicit permission types on resource from user perspective
	 * 
	 * @param user
	 *            Valid Blackboard account owner
	 * @param doc
	 *            Store resource to evaluate
	 * @param permission
	 *            Permission type(s) to determine for user on resource
	 * @return true if permission types are granted, else false
	 * @throws PersistenceException
	 */
	public boolean userHasPermissions(User user, Resource doc, PermissionType... permission) throws PersistenceException
	{
		// Checks the given user's own principal; group or course grants count only as far as the
		// evaluation for that principal includes them.
		return principalIdHasPermissions(BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId()), doc, permission);
	}

	/**
	 * Processes and revokes permissions to a resource based upon a valid Bridelin
	 * Principle Id
	 * 
	 * @param location
	 *            store resource location
	 * @param principalID
	 *            valid Bridelin Principal Id
	 * @param recurse
	 *            flag to recursively apply the principal permission when
	 *            applied to a directory resource
	 * @param perms
	 *            PermissionType list of permissions to process
	 * @throws PersistenceException
	 */
	@Override
	public void revokePermissions(String location, String principalID, boolean recurse, PermissionType... perms) throws PersistenceException
	{
		// As with grants, recursion only takes effect when the entry is a directory.
		PermissionAction permAction = PermissionAction.Revoke;
		if (recurse)
		{
			permAction = PermissionAction.RevokeRecursive;
		}
		processPermissions(location, principalID, permAction, perms);
	}

	@Override
	public void revokePermissionsRecurse(String location, String principalID, PermissionType... perms) throws PersistenceException
	{
		processPermissions(location, principalID, PermissionAction.RevokeRecursive, perms);
	}

	@Override
	public void revokePermissions(String location, Course obj, PermissionType ... perms) throws PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject(obj), false, perms);
	}

	@Override
	public void revokePermissions(String location, Course obj, boolean recurse, PermissionType ... perms) throws PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

	@Override
	public void revokePermissions(String location, User obj, PermissionType ... perms) throws PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject(obj), false, perms);
	}

	@Override
	public void revokePermissions(String location, User obj, boolean recurse, PermissionType ... perms) throws PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

	@Override
	public void revokePermissions(String location, CourseMembership obj, PermissionType ... perms) throws PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject (obj), false, perms);
	}

	@Override
	public void revokePermissions(String location, CourseMembership obj, boolean recurse, PermissionType ... perms) throws	PersistenceException
	{
		this.revokePermissions(location, this.getPrincipalIdByObject(obj), recurse, perms);
	}

    /**
     * Processes and purges permissions to a resource based upon a valid Bridelin
     * Principle Id
     * 
     * @param location
     *            store resource location
     * @param principalId
     *            valid Bridelin Principal Id
     * @param recurse
     *            flag to recursively apply the principal permission when
     *            applied to a directory resource
     * @throws PersistenceException
     */
	@Override
	public void purgePermissions(String location, String principalId, boolean recurse) throws PersistenceException
	{
		PermissionAction action = PermissionAction.Purge;
		if (recurse)
		{
			action = PermissionAction.PurgeRecursive;
		}
		// Purge removes the principal's whole entry, so no permission types are passed.
		processPermissions(location, principalId, action);
	}

	@Override
	public void purgePermissionsRecurse(String location, String principalId) throws PersistenceException
	{
		processPermissions(location, principalId, PermissionAction.PurgeRecursive);
	}

	@Override
	public void purgePermissions(String location, Course obj) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), false);
	}

	@Override
	public void purgePermissions(String location, Course obj, boolean recurse) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), recurse);
	}

	@Override
	public void purgePermissions(String location, User obj) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), false);
	}

	@Override
	public void purgePermissions(String location, User obj, boolean recurse) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), recurse);
	}

	@Override
	public void purgePermissions(String location, CourseMembership obj) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), false);
	}

	@Override
	public void purgePermissions(String location, CourseMembership obj, boolean recurse) throws PersistenceException
	{
		this.purgePermissions(location, this.getPrincipalIdByObject(obj), recurse);
	}

	/**
	 * Useful for cache clearing
	 * (Rebuild the Bridelin Context for the logged-in Blackboard user)
	 */
	@Override
	public void rebuildBridelinContext()
	{
		ContextManager cm = ContextManagerFactory.getInstance();
		blackboard.platform.context.Context bbCtx = cm.getContext();
		User user = bbCtx.getUser();
		rebuildBridelinContext(user);
	}

	/**
	 * Useful for cache clearing
	 * (i.e. environment changes) (Rebuild the Bridelin Context for the specified
	 * Blackboard user)
	 * 
	 * @param user
	 *            The specified Blackboard user
	 */
	@Override
	public void rebuildBridelinContext(User user)
	{
		Context ctx = BridelinContextUtil.getContext(user);
		try
		{
			// Clear Bridelin Context cache
			if (user != null)
			{
				BlackboardUser.flushCache(user);
			}
			// The "clear" state attribute exists only while the group membership digest is
			// recalculated; the finally block always removes it. Failures are logged at debug
			// level and never propagate.
			ContextManagerFactory.getInstance().getContext().setAttribute("bb.bridelin.state", "clear");
			PrincipalManager.recalculateGroupMembershipDigest(ctx.getContextUser());
		}
		catch (Exception exc)
		{
			LogServiceFactory.getInstance().logDebug("could not determine if admin override in place", exc);
		}
		finally
		{
			ContextManagerFactory.getInstance().getContext().removeAttribute("bb.bridelin.state");
			BridelinContextUtil.releaseContext(ctx);
		}
	}

	/**
	 * Permission updates with minimal static parameters. <br/>
	 * This is the non-recursive version of the SecurityManager.updateAccessControl method. <br/>
	 * Please do not use this, <b> unless </b> you want it just to apply to <b>this entry</b> and no child entries.
	 * 
	 * @param path
	 *            path to resource
	 * @param principalId
	 *            valid principalId for authenticated principal or anonymous principal
	 * @param bRead
	 *            boolean for readable
	 * @param bWrite
	 *            boolean for writeable
	 * @param bDelete
	 *            boolean for deletable
	 * @param bManage
	 *            boolean for editable
	 */
	@Override
	public void updateAccessControl(String path, String principalId, boolean bRead, boolean bWrite, boolean bDelete, boolean bManage) throws PersistenceException
	{
		// Applies to this entry only, never to its children.
		updateAccessControl(path, principalId, bRead, bWrite, bDelete, bManage, false);
	}

    /**
     * Permission updates with minimal static parameters by: <br/>
     * - retrieving context <br/>
     * - deriving entry from path <br/>
     * - determine if fse supports ACL config; recurse - optional <br/>
     * - set granular permissions on entry <br/>
     * 
     * @param path      path to resource
     * @param principalId     valid principalId for authenticated principal or anonymous principal
     * @param read      boolean for readable
     * @param write     boolean for writeable
     * @param delete    boolean for deletable
     * @param manage    boolean for editable
     * @param recursive boolean for all child items
     * @throws PersistenceException
     */
    @Override
    public void updateAccessControl(String path, String principalId, boolean read, boolean write, boolean delete, boolean manage, boolean recursive)
    	throws PersistenceException
    {
    	Context ctx = null;
        try
        {
            // get bridelin context
            ctx = BridelinContextUtil.getContext();

            //load directory entry for Bridelin Context and path
            FileSystemEntry fse = null;
            fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, ctx);

            // confirm existence of resource at path
            if (fse == null)
            {
                // A missing entry is reported through the catch below as a PersistenceException
                // that wraps this AccessControlException.
                throw new AccessControlException(1, "The entry " + path + " does not exist.");
            }

            // check if we are dealing with a directory object
            if (fse instanceof FileSystemDirectory)
            {
                // For a directory the entry is cast to a directory ACE. With recursive set, the
                // same four flags are passed twice, in the same order as the slots used in
                // processPermissions.
                DirectoryAccessControlEntry dace = (DirectoryAccessControlEntry) fse.getAccessControlEntry(principalId);
                if (recursive)
                {
                    dace.setAccessControlEntry(recursive, Boolean.valueOf(read), Boolean.valueOf(write), Boolean.valueOf(delete), Boolean.valueOf(manage), Boolean.valueOf(read), Boolean.valueOf(write),
                            Boolean.valueOf(delete), Boolean.valueOf(manage));
                }
                else
                {
                    dace.setAccessControlEntry(Boolean.valueOf(read), Boolean.valueOf(write), Boolean.valueOf(delete), Boolean.valueOf(manage));
                }
            }
            else
            {
                // set the access control for a specific file entry
                fse.getAccessControlEntry(principalId).setAccessControlEntry(read, write, delete, manage);
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        finally
        {
            // release the bridelin context
            BridelinContextUtil.releaseContext(ctx);
        }
    }

    /**
     * Bb Object to principalID mapping, for use with Bridelin architecture concepts <br/>
     * - can handle null, which maps to the public principalID value <br/>
     * - for other objects on caliper requests, delegates principalID determination to open <blackboard.bridelin.groupManager> extension interfaces <br/>
     * 
     * @param obj
     *            Blackboard object to map
     * @return valid principalID
     */
    @Override
    public String getPrincipalIdByObject(Identifiable obj)
    {
        StringBuilder sb = new StringBuilder();
        blackboard.platform.context.Context ctx = ContextManagerFactory.getInstance().getContext();
        // Branch order matters: null, Course, CourseMembership and User are mapped directly. Only
        // other object types reach the caliper extension lookup.
        if (obj == null)
        {
            // public / anonymous
            sb.append ("AUTHENTICATED@PUBLIC");
        }
        else if (obj instanceof Course)
        {
            Course crs = (Course) obj;
            sb.append(BlackboardCourseGroup.toBridelinGroupPrincipalID(crs.getCourseId()));
        }
        else if (obj instanceof CourseMembership)
        {
        	CourseMembership crsMem = (CourseMembership)obj;

			// If the course cannot be loaded, the failure is only logged and an empty principal ID
			// is returned.
			try
			{
				Course crs = CourseDbLoader.Default.getInstance().loadById(crsMem.getCourseId());
				String principal = BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(crs.getCourseId(), crsMem.getRole());
				sb.append(principal);
			} catch (Exception ex) {
				LogServiceFactory.getInstance().logDebug("failure attempting course load", ex);
			}

        }
        else if (obj instanceof User)
        {
            User user = (User) obj;
            try
            {
            	sb.append(BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId()));
            }
            catch (PersistenceException pe)
            {
            	LogServiceFactory.getInstance().logDebug("failure attempting to build Bridelin principalID string", pe);
            }
        }
        else if (ctx.getRequestUrl().contains("caliper"))
        {
            // explicitly needed for content permission determination when using open web services
            Collection<FilePrincipal> pList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.bridelin.groupManager");
            try
            {
                // The first extension that returns a non-null principal wins. If none matches, the
                // public principal is used. If an extension throws, the exception is logged and
                // the ID built so far, possibly empty, is returned.
                for (FilePrincipal prcpl : pList)
                {
                    String sPrincipal = prcpl.findPrincipal(obj);
                    if (sPrincipal != null)
                    {
                        sb.append(sPrincipal);
                        break;
                    }
                }
                if (sb.length() == 0)
                {
                    // public / anonymous
                    sb.append ("AUTHENTICATED@PUBLIC");
                }
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logDebug("failure attempting principal match", exc);
            }
        }
        else
        {
            // public / anonymous
            sb.append ("AUTHENTICATED@PUBLIC");
        }

        return sb.toString();
    }

    /**
     * User to DocumentManager delete breadCrumb
     */
    @Override
    public boolean canUserDelete(Resource doc) throws PersistenceException
    {
    	// Always evaluated for the user in the current request context.
    	return userHasPermissions(ContextManagerFactory.getInstance().getContext().getUser(), doc, PermissionType.Deletable);
    }

    /**
     * User to DocumentManager read breadCrumb
     */
    @Override
    public boolean canUserRead(String path) throws PersistenceException
    {
    	Id contextUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    	boolean canUserRead = false;
    	if (contextUserId == null) {
    		// reading course artifacts when logged out
			canUserRead = isPubliclyReadable(path);
    	} else {
    		String principalId = BlackboardUser.bbUserIdToBridelinPrincipalID(contextUserId);
    		canUserRead = principalIdHasPermissions(principalId, path, PermissionType.Readable);
    	}
    	return canUserRead;
    }

    /**
     * User to DocumentManager Document modify breadCrumb
     */
    @Override
    public boolean canUserModify(Resource doc) throws PersistenceException
    {
    	return userHasPermissions(ContextManagerFactory.getInstance().getContext().getUser(), doc, PermissionType.Writeable);
    }

    @Override
    public boolean isOwner(Resource doc) throws PersistenceException
    {
        Context ctx = null;
        try
        {
            ctx = BridelinContextUtil.getContext();
            FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(doc.getLocation(), ctx);
            // A missing entry surfaces as KeyNotFoundException; every other failure is wrapped in
            // a PersistenceException.
            if (fse == null)
            	throw new KeyNotFoundException ("Resource does not exist or rights not allowed to view: " + doc.getLocation());
            // Ownership is judged for the context user, not for any given principal.
            return ctx.isEntryOwner(fse);
        }
        catch (KeyNotFoundException knf) { throw knf; }
        catch (Exception exc)
        {
            throw new PersistenceException("Cannot ascertain ownership rights", exc);
        }
        finally
        {
            BridelinContextUtil.releaseContext(ctx);
        }
    }

    @Override
    public boolean isPubliclyReadable(String location) throws PersistenceException
    {
        Context ctx = null;
        try
        {
            // get bridelin context and load directory entry
            ctx = BridelinContextUtil.getContext();

            //load directory entry for Bridelin Context and path
            FileSystemEntry fse = null;
            fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

            // confirm existence of resource at path
            if (fse == null)
            {
                throw new AccessControlException(1, "The entry " + location + " does not exist.");
            }
            // Only the ALL_PRINCIPALS@PUBLIC entry is consulted, so access granted to specific
            // users or groups does not count as public.
            AccessControlEntry ace = fse.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
            return ace.isReadable();
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        finally
        {
            // release the bridelin context
            BridelinContextUtil.releaseContext(ctx);
        }
    }

    /**
     * Dispatch OPTIONS request to WebDAVServlet, for use when Bridelin default WebDAV feature disabled
     */
    @Override
    public void dispatchWebDAVOptions(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) throws IOException
    {
		//if the request is from bb Drive send back a 200 Http response with the Allow header set to options and return
    	//if from bb drive and we are attempting to perform a propfind we want to send back a 400 bad request Http response and return so 
    	//that we don't handle the propfind
    	if ("/".equals(req.getRequestURI()))
    	{
    		boolean isRequestPropfind = ("PROPFIND".equals(req.getMethod()));
    		boolean isRequestOptions = ("OPTIONS".equals(req.getMethod()));
    		if ((isRequestOptions || isRequestPropfind) && RequestUtil.isRequestFromBbDrive(req))
    		{
    			if (isRequestOptions)
    			{
	    			res.addHeader(ALLOW_RESPONSE_HEADER, "OPTIONS");
    				res.setStatus(HttpServletResponse.SC_OK);
    				return;
    			}
    			else if (isRequestPropfind)
    			{
    				//send back a bad request http response and return
    				res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				return;
    			}
    		}
    	}
    	
        WebdavStatus result = null;
        Properties headers = new Properties();
        HTTPContext ctxHTTP = null;

        // wrap the request
        req = new WebDavRequestWrapper(req);

        try
        {
            ctxHTTP = ContextFactory.create(req, res, headers, "/bbcswebdav", "/bbcswebdav");
            WebdavRequest wdReq = WebdavLogic.createWebdavRequest(ctxHTTP, ctx);
            result = WebdavLogic.doWebdavMethod(ctxHTTP, wdReq, req.getMethod(), headers);
            result.send(ctxHTTP);
        }
        catch (Exception exc)
        {
            LogServiceFactory.getInstance().logDebug("dispatchWebDAVOptions failed", exc);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            BridelinContextUtil.releaseContext(ctxHTTP);
        }
    }

    /**
     * Type of enumerated action - determines call to processPermissions
     */
    private enum PermissionAction
    {
        Grant,
        GrantRecursive,
        Revoke,
        RevokeRecursive,
        Purge,
        PurgeRecursive
    }

    /**
     * Evaluates entry for permissions per permissions list
     * 
     * @param ctx
     *            Bridelin Context
     * @param principal
     *            Bridelin (calculated) principal
     * @param location
     *            Store relative path of resource
     * @param perms
     *            PermissionType list to evaluate for
     * @return true if all perms checked are T, else false
     * @throws PersistenceException
     */
    private boolean evaluatePermissions(Context ctx, Principal principal, String location, PermissionType ... perms)
    	throws PersistenceException
    {
        try
        {
            // load directory entry for Bridelin Context and path
            FileSystemEntry fse = null;
            // The security manager is overridden so the entry can be loaded whatever the context
            // user's own rights are. The checks below are then made for the given principal, and
            // the finally block restores the normal security manager.
            BridelinContextUtil.overrideSecurityManager(ctx);
            fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

            // confirm existence of resource at path
            if (fse == null)
            {
                throw new AccessControlException(1, "The entry " + location + " does not exist.");
            }

            //Special case, entries inside the trusted course files context are always permitted.
            if(isTrustedCourseFilesContext(fse.getName())){
            	return true;
            }
            
            // check the access control      
            for (PermissionType perm : perms)
            {
                switch (perm)
                {
                    case Readable:
                        if (!ctx.isEntryReadable(fse, principal)) 
                        {
                        	return false;
                        }
                        break;
                    case Writeable:
                        if (!ctx.isEntryWriteable(fse, principal)) return false;
                        break;
                    case Permissionable:
                        if (!ctx.isEntryPermissionable(fse, principal)) return false;
                        break;
                    case Deletable:
                        if (!ctx.isEntryDeleteable(fse, principal)) return false;
                        break;
                }
            }
            return true;
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        finally
        {
        	BridelinContextUtil.restoreSecurityManager(ctx);
        }
    }
    
    /**
     * Processes permissions for a specified principal across the default (calculated) permissions, in particular: <br/>
     * - Applies permissions to the entry by type of entry
     *   - processes specific permissions for file / directory distinction, and can apply recursively if flagged
     * - applies specified permissions for non-calculated permissions
     * - throws exception if no entry path exists
     * 
     * @param location
     *            Store resource location
     * @param principal
     *            Bridelin principalId to be processed
     * @param permAction
     *            type of action to process on principal
     * @param perms
     *            list of Permission types to process
     * @throws PersistenceException
     *             thrown if unable to process permissions for any reason
     */
    private void processPermissions(String location, String principal, PermissionAction permAction, PermissionType... perms) throws PersistenceException
    {
        Context ctx = null;
        boolean contextCommitSucceed = false;
        try
        {
            // get bridelin context and load file system entry
            ctx = BridelinContextUtil.getContext();

            // load file system entry
            FileSystemEntry fse = null;
            fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);
            if (fse == null)
                throw new AccessControlException(1, "The entry " + location + " does not exist.");

            boolean grant = false;
            boolean recurse = false;

            // The recursive cases deliberately have no break: each sets recurse and falls through
            // into its plain case, which sets the grant flag or does the purge. recurse is only
            // true when the entry is a directory, so a recursive request on a file is handled as a
            // plain one.
            switch (permAction)
            {
                case GrantRecursive:
                    recurse = (fse instanceof FileSystemDirectory);
                case Grant:
                    grant = true;
                    break;
                case RevokeRecursive:
                    recurse = (fse instanceof FileSystemDirectory);
                case Revoke:
                    grant = false;
                    break;
                case PurgeRecursive:
                    recurse = (fse instanceof FileSystemDirectory);
                case Purge:
                    // Purge deletes the principal's entry outright and ignores perms, so the
                    // permission loop below is never reached for either purge action.
                    if (recurse)
                        ((FileSystemDirectory) fse).deleteAccessControlEntryRecursive(principal);
                    else
                        fse.deleteAccessControlEntry(principal);
                    ctx.commitContext();
                    contextCommitSucceed = true;
                    return;
            }

            // With an empty perms list nothing is changed, but the context is still committed.
            AccessControlEntry ace = fse.getAccessControlEntry(principal);
            for (PermissionType perm : perms)
            {
                switch (perm)
                {
                    case Readable:
                        ace.setReadable(grant);
                        // Each recursive call sets only the slot for this permission type and
                        // passes null in the rest. Read sits in the first and fifth value slots,
                        // write in the second and sixth, delete in the third and seventh, and
                        // permissionable in the fourth and eighth. The cast is valid only because
                        // recurse implies the entry is a directory.
                        if (recurse) ((DirectoryAccessControlEntry) ace).setAccessControlEntry(true, Boolean.valueOf(grant), null, null, null, Boolean.valueOf(grant), null, null, null);
                        break;
                    case Writeable:
                        ace.setWriteable(grant);
                        if (recurse) ((DirectoryAccessControlEntry) ace).setAccessControlEntry(true, null, Boolean.valueOf(grant), null, null, null, Boolean.valueOf(grant), null, null);
                        break;
                    case Permissionable:
                        ace.setPermissionable(grant);
                        if (recurse) ((DirectoryAccessControlEntry) ace).setAccessControlEntry(true, null, null, null, Boolean.valueOf(grant), null, null, null, Boolean.valueOf(grant));
                        break;
                    case Deletable:
                        ace.setDeleteable(grant);
                        if (recurse) ((DirectoryAccessControlEntry) ace).setAccessControlEntry(true, null, null, Boolean.valueOf(grant), null, null, null, Boolean.valueOf(grant), null);
                        break;
                }
            }
            ctx.commitContext();
            contextCommitSucceed = true;
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        finally
        {
            // Any failure before the commit, including a missing entry, rolls the context back so
            // no partial permission change is kept.
            if (!contextCommitSucceed)
            {
                try
                {
                    ctx.rollbackContext();
                }
                catch (Exception exc)
                { /* can't help you, either */}
            }
        }

    }
    
	@Override
	public void setDirectoryQuota(Course course, long quota) throws Exception
	{
		BridelinFileSystemUtil.setDirectoryQuota(course, quota);
	}

	/**
	 * Get the configured directory quota, -1 if no quota is set, or the default
	 * docstore quota if the directory cannot be found or read
	 * 
	 * @param course
	 * @return directory quota
	 */
	@Override
	public long getDirectoryQuota(Course course)
	{
		// A null course is rejected with a localized message rather than falling through to the
		// default quota.
		if (null == course)
		{
			BbResourceBundle admin = BundleManagerFactory.getInstance().getBundle("admin");
			String noCourse = admin.getString("admin.quota.set.null.course");
			throw (new IllegalStateException(noCourse));
		}

		Context context = null;
		FileSystemDirectory fsd = null;

		try
		{
			context = BridelinContextUtil.getContext();
			String courseDirName = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
			fsd = ((FileSystemDirectory) (FileSystem.findEntry(BridelinData.getVirtualServer(), courseDirName, false, context)));
			if (fsd != null)
			{
				long quota = fsd.getDirectoryQuota();

				// A directory quota of -1 means no quota is set and is passed straight through to
				// the caller.
				if (-1 == quota)
				{
					return (-1L); // Indicate no quota has been set
				}

				return quota;
			}
		}
		catch (BridelinException e)
		{
			LogServiceFactory.getInstance().logError(e.getMessage(), e);
		}
		finally
		{
			if (null != context)
			{
				BridelinContextUtil.releaseContext(context);
			}
		}

		ContentSystemSettings.Docstore docstore = ContentSystemSettings.Docstore.Course;
		if (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
		{
			docstore = ContentSystemSettings.Docstore.Organization;
		}

		// Reached when the home directory is missing or a BridelinException was logged. Community
		// courses fall back to the Organization docstore default, and all other courses to the
		// Course default.
		return (docstore.getDefaultQuotaBytes() / 1);
	}

    /**
     * Determine quota for a course.
     * 
     * @param courseId course's external ID (not internal row ID)
     * @return Course quota in bytes
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
	@Override
    public long getDirectoryQuota (String courseId) throws KeyNotFoundException, PersistenceException
	{
		// The course is looked up by its external course ID, not by its internal ID.
		Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
		return (getDirectoryQuota(course));
	}

	/**
	 * Get the quota for a Course Copy destination, -1 if the destination has no
	 * quota set; the quota computed so far is returned if a problem gathering
	 * the configured quota is encountered
	 * 
	 * @param dstCourse
	 * @param srcCourse
	 * @return destination quota
	 */
	@Override
	public long getQuotaForCourseCopy(Course dstCourse, Course srcCourse)
	{
		ContentSystemSettings.Docstore docstore = ContentSystemSettings.Docstore.Course;
		if (srcCourse.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
		{
			docstore = ContentSystemSettings.Docstore.Organization;
		}

		// Returns the source quota if the destination directory is missing, and -1 if the
		// destination has no quota. It returns the destination quota unchanged when the free space
		// already fits the source or the source directory is missing. After a BridelinException it
		// returns whatever dstQuota holds at that point, which can still be 0.
		long dstQuota = 0;
		// The source quota starts at the docstore default for the source course's service level,
		// and is replaced by the source directory's own quota when that directory exists.
		long srcQuota = (docstore.getDefaultQuotaBytes() / 1);
		long dstAvailableSize = 0;
		FileSystemDirectory dstFileSystemDirectory = null;
		FileSystemDirectory srcFileSystemDirectory = null;

		Context context = BridelinContextUtil.getContext();
		try
		{
			dstFileSystemDirectory = ((FileSystemDirectory) (FileSystem.findEntry(BridelinData.getVirtualServer(), ContentSystemServiceExFactory.getInstance().getNavigationManager()
					.getHomeDirectory(dstCourse), false, context)));
			srcFileSystemDirectory = ((FileSystemDirectory) (FileSystem.findEntry(BridelinData.getVirtualServer(), ContentSystemServiceExFactory.getInstance().getNavigationManager()
					.getHomeDirectory(srcCourse), false, context)));

			// Get source quota directly from source filesystemDirectory
			if (null != srcFileSystemDirectory)
			{
				srcQuota = srcFileSystemDirectory.getDirectoryQuota();
			}

			// if dst filesystem is null return source dir quota
			if (null == dstFileSystemDirectory)
			{
				return (srcQuota);
			}
			else
			{
				// if dst filesystem is not null, add the space missing for the
				// source to the dst resource quota
				if (-1 == dstFileSystemDirectory.getDirectoryQuota())
				{
					// If there is no quota on the destination return -1
					return (-1L);
				}

				dstQuota = dstFileSystemDirectory.getDirectoryQuota();
				dstAvailableSize = dstFileSystemDirectory.getAvailableDirectoryQuota();
				/**
				 * If destination available size is not enough to copy source
				 * then increase quota for the amount required to copy the
				 * source.
				 */
				if (null != srcFileSystemDirectory && dstAvailableSize < srcFileSystemDirectory.getEntrySize())
				{
					if (SecurityUtil.userHasEntitlement("system.course.settings.MODIFY"))
					{
						dstQuota = dstQuota + srcFileSystemDirectory.getEntrySize();
					}
					else
					{
						long tempRequiredQuota = (srcFileSystemDirectory.getEntrySize() - dstAvailableSize);
						if (tempRequiredQuota > 0)
						{
							dstQuota = dstQuota + tempRequiredQuota;
						}
					}
				}
				else
				{
					return dstQuota;
				}
			}
		}
		catch (BridelinException e)
		{
			LogServiceFactory.getInstance().logError(e.getExceptionID(), e);
		}
		finally
		{
			if (null != context)
			{
				BridelinContextUtil.releaseContext(context);
			}
		}
		return (dstQuota);
	}

	@Override
	public boolean isContentFileEditable(HttpServletRequest request, Content content, ContentFile contentFile) throws Exception
	{
		boolean editable = false;

		String bridelinIdUrl = null;
		try {
			bridelinIdUrl = ContentUtil.getContentFileUrl(request, content, contentFile);
		} catch (Exception e) {
			// A URL that cannot be built, a null URL, an unparsable location or a missing
			// permanent ID all mean "not editable". Read and access failures on the entry also
			// return false.
			return false;
		}

		if (bridelinIdUrl == null) {
			return false;
		}

		String bridelinId = null;
		// Derive bridelin guid from content file
		Context context = BridelinContextUtil.getContext();
		FileSystemEntry entry;
		try
		{
			ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(bridelinIdUrl);

			if (null == url)
			{
				return false;
			}

			bridelinId = url.getPermanentId();

			if (StringUtil.isEmpty(bridelinId))
			{
				return false;
			}

			entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(bridelinId, context);

			// The below check for MIME type is added as we need to show edit
			// link for only html based contents.
			if (context.isEntryWriteable(entry) && context.isEntryUnlocked(entry) && entry.getFileContentType() != null && entry.getFileContentType().toLowerCase().contains(BridelinFileSystemUtil.FileMime.HTML_MIME.getFileMime().toLowerCase()))
			{
				editable = true;
			}

		}
		catch (EntryReadException | FileSystemAccessException e)
		{
			return false;
		}
		finally
		{
			BridelinContextUtil.releaseContext(context);
		}

		return editable;
	}

	@Override
	public void changeOwnership(String resourcePath, Id userId, boolean recursive) throws KeyNotFoundException, PersistenceException
	{
		Context ctx = BridelinContextUtil.getContext();
        try
        {
        	BridelinContextUtil.overrideSecurityManager(ctx);
        	// A trailing slash is stripped before the lookup.
        	resourcePath = FileSystemUtil.stripTrailingSlash(resourcePath);
            //get resource artifact for fullPath and reference owner p-id
        	FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(resourcePath, ctx);
        	if (fse == null)
        		throw new KeyNotFoundException ("could not find resource: " + resourcePath);

        	String principalId = BlackboardUser.bbUserIdToBridelinPrincipalID (userId);
        	changeOwnership (fse, recursive, principalId);
        }
        catch (KeyNotFoundException knf) { throw knf; }
        catch (Exception exc)
        {
            throw new PersistenceException("Could not load resource.", exc);
        }
        finally
        {
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
        }
	}
	
	private void changeOwnership (FileSystemEntry fse, boolean recursive, String principalId)
		throws BridelinException
	{
		// Children are processed before the directory itself, so the top entry gets its new owner
		// last. A recursive request on a file changes only that file.
		if (fse instanceof FileSystemDirectory && recursive)
		{
			FileSystemDirectory fsd = (FileSystemDirectory) fse;
			FileSystemEntry [] fseList = fsd.getDirectoryContentsNonRecursive (true);
			for (FileSystemEntry fseEntry : fseList)
				changeOwnership (fseEntry, recursive, principalId);
		}
		fse.setOwner (principalId);
	}

	/**
     * Determines write permissions for the Bridelin Context on a path and
     * asserting write permissions for the principal
     * Callers of this method, need to save away the context that they have set to Bridelin with "overrideSecurityManager" and
     * restore it in their finally block.
     *
     * @param path fully qualified store path to the resource
     * @throws FileSystemException
     */
	@Override
	public void assertDocumentCanWriteImportData(String path) throws FileSystemException
    {
		String errorMsg = BundleManagerFactory.getInstance().getBundle("cs_errors").getString("INVALID_OR_UNWRITABLE_DIRECTORY_FOR_IMPORT", path);
        Context ctx = null;

        try
        {
            ctx = BridelinContextUtil.getContext();
            FileSystemEntry fse = null;
            if (StringUtil.notEmpty(path) && path.startsWith("/"))
            {
                fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(path, ctx);
            }
            // The entry must be both writeable and permissionable for the context user. Paths that
            // are empty or do not start with "/" always fail. The failure thrown here is caught
            // and wrapped below, so callers always get errorMsg.
            if (fse == null || !ctx.isEntryWriteable(fse) || !ctx.isEntryPermissionable(fse))
                throw new FileSystemException(errorMsg);
        }
        catch (Exception exc)
        {
            throw new FileSystemException(errorMsg, exc);
        }
        finally
        {
            BridelinContextUtil.releaseContext(ctx);
        }
    }

	@Override
	public String getCourseFilesMaxSize()
	{
		return CSConfig.getCourseFileMaxSize();
	}

	@Override
	public String getOrgFilesMaxSize()
	{
		return CSConfig.getOrgFileMaxSize();
	}

	@Override
	public String removeInvalidEntryNameCharacters(String fileName)
	{
		return BridelinUtil.removeIllegalFilenameChars(fileName);
	}

	@Override
	public boolean assertCourseCSHomeExists(String courseId) throws Exception
	{
		// excecute the confirmation with context override of security manager
		// security manager logic for permission to create a course file directory needs
		// to account for the fact the first instance of navigating to a given course files
		// path will fail permission check at the DS checkCreateEntry check until the
		// folders have been provisioned
		//
		// both the course and the organization top level directories are checked
		Context context = BridelinContextUtil.getContext();
		try
		{
			BridelinContextUtil.overrideSecurityManager(context);

			// The security manager is overridden because, until the folders have been provisioned,
			// the first visit fails the create-entry permission check. The course top level
			// directory is tried before the organization one. An entry that exists but is not a
			// directory does not count.
			FileSystemEntry cfse = FileSystem.findEntry(BridelinData.getVirtualServer(), BridelinData.Courses.getTLDName() + '/' + courseId, false, context);
			if (cfse != null && cfse instanceof FileSystemDirectory)
				return true;
			
			FileSystemEntry ofse = FileSystem.findEntry(BridelinData.getVirtualServer(), BridelinData.Orgs.getTLDName() + '/' + courseId, false, context);
			if (ofse != null && ofse instanceof FileSystemDirectory)
				return true;
			else
				return false;
		}
		finally
		{
			BridelinContextUtil.releaseContext(context);
			BridelinContextUtil.restoreSecurityManager(context);
		}
	}

	// an edge case dependent on the get course by courseId for the test condition
	@Override
	public boolean assertDeletedCourseCSHomeExists(String courseId) throws Exception
	{
		try
		{
			// loads the course regardless of its row status
			((CourseDbLoaderEx) (CourseDbLoaderEx.Default.getInstance())).loadByCourseIdIgnoreRowStatus(courseId);
			return false;
		}
		catch (Exception e)
		{
			if (e instanceof KeyNotFoundException)
			{
				return assertCourseCSHomeExists(courseId);
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Determines readability for the Bridelin Context on a path and
	 * returns an exception with the requisite messaging
	 *
	 * @param path fully qualified store path to the resource
	 * @throws FileSystemException if not readable
	 */
	@Override
	public void assertDocumentIsAccessible(String path) throws FileSystemException
	{
		try
		{
			// Any failure, including the one thrown here, is rethrown carrying the original
			// message.
			if (StringUtil.isEmpty(path) || !path.startsWith("/") || !ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(path).isValidEntry())
			{
				String message = BundleManagerFactory.getInstance()
						.getBundle("cs_errors")
						.getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT",
								path);
				throw new FileSystemException(message);
			}
		}
		catch (Exception exc)
		{
			throw new FileSystemException(exc.getMessage(), exc);
		}
	}

	/**
	 * Determines write permissions for the Bridelin Context on a path and
	 * asserting write permissions for the principal
	 *
	 * @param path fully qualified store path to the resource
	 * @throws FileSystemException
	 */
	@Override
	public void assertDocumentIsEditable(String path) throws FileSystemException
	{
		String errorMsg = BundleManagerFactory.getInstance().getBundle("cs_errors").getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", path);
		Context ctx = null;

		// The security manager is overridden only for paths under the trusted course, and the
		// finally block restores it under the same condition.
		boolean isTrusted = isTrustedCourseFilesContext(path);
		try
		{
			ctx = BridelinContextUtil.getContext();
			if(isTrusted){
				BridelinContextUtil.overrideSecurityManager(ctx);
			}
			FileSystemEntry fse = null;
			if (StringUtil.notEmpty(path) && path.startsWith("/"))
			{
				fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(path, ctx);
			}
			if (fse == null || !ctx.isEntryReadable(fse) || !ctx.isEntryWriteable(fse))
				throw new FileSystemException(errorMsg);
		}
		catch (FileSystemException e)
		{
			throw e;
		}
		catch (Exception exc)
		{
			throw new FileSystemException(errorMsg, exc);
		}
		finally
		{
			if(isTrusted){
				BridelinContextUtil.restoreSecurityManager(ctx);
			}
			BridelinContextUtil.releaseContext(ctx);
		}
	}


	/**
	 * Set directory quota in Bridelin amount
	 * 
	 * @param course
	 * @param quota
	 * @param createIfNull
	 * @throws Exception
	 */
	@Override
	public void setDirectoryQuota(Course course, long quota, boolean createIfNull) throws Exception
	{
		BridelinFileSystemUtil.setDirectoryQuota(course, quota, createIfNull);
	}
	
	/**
	 * Custom WebDavRequestWrapper
	 * 
	 */
	static private class WebDavRequestWrapper extends HttpServletRequestWrapper
	{

		public WebDavRequestWrapper(HttpServletRequest req)
		{
			super(req);
		}

		/**
		 * Steal whats left of URI for webdav request
		 */
		public String getPathInfo()
		{
			// Path info is made the same as the rewritten URI, so the prefix is part of it as
			// well.
			return getRequestURI();
		}

		/**
		 * Steal whats left of URI for webdav request
		 * 
		 */
		public String getRequestURI()
		{
			// Example: a wrapped path info of "/courses/X" becomes "/bbcswebdav/courses/X", and a
			// null path info becomes "/bbcswebdav/".
			StringBuilder sb = new StringBuilder ("/bbcswebdav");
			sb.append(StringUtil.valueOf(super.getPathInfo(), "/"));
			return sb.toString();
		}

		/**
		 * Steal whats left of request for webdav request
		 */
		public StringBuffer getRequestURL()
		{
			// The URL is built from the rewritten URI alone, with no scheme or host.
			if (getRequestURI() == null)
				return null;
			else
				return new StringBuffer (getRequestURI());
		}
	}

	/**
	 * Stores the trusted course in the current context.
	 * 
	 * @param course trusted course
	 */
	@Override
	public void setTrustedCourseFilesContext(Course course){
		ContextManagerFactory.getInstance().getContext().setAttribute(TRUSTED_COURSE_FILE_KEY, course);
	}

	/**
	 * Retrieves trusted course file context
	 * 
	 * @return course trusted course
	 */
	@Override
	public Course getTrustedCourseFilesContext(){
		return (Course) ContextManagerFactory.getInstance().getContext().getAttribute(TRUSTED_COURSE_FILE_KEY);
	}
	
	/**
	 * This method determines if the path passed in as parameter belongs to current trusted course file context.
	 * @param path
	 * @return true if the path is the trusted course home directory or lies below it
	 */
	@Override
	public boolean isTrustedCourseFilesContext(String path){
		// Empty paths, and requests with no trusted course stored in the current context, are
		// never treated as trusted.
		if(StringUtil.isEmpty(path)){
			return false;
		}
		
		Course crs = getTrustedCourseFilesContext();
		
		if(null == crs){
			return false;
		}
		
		String courseHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getDefaultHomeDirectory(crs);
		// The trailing "/" keeps sibling names from matching. With a home of "/courses/ABC",
		// "/courses/ABC/a.doc" and "/courses/ABC" itself match, but "/courses/ABC2/a.doc" does
		// not.
		return (path.startsWith(courseHomeDir+"/") || path.equals(courseHomeDir)) ;
	}

	@Override
	public String findResourceGuid(String resourceId, boolean createIfNotFoundForExport) throws PersistenceException
	{
		Context ctx = null;
		String guid = null;
		try
		{
			// get bridelin context and load directory entry
			ctx = BridelinContextUtil.getContext();
			// The security manager is overridden only when a missing GUID may be created for
			// export.
			if (createIfNotFoundForExport)
			{
				BridelinContextUtil.overrideSecurityManager(ctx);
			}

			// load directory entry for Bridelin Context and path
			FileSystemEntry fse = null;
			fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(resourceId, ctx);

			// confirm existence of resource at path
			if (fse == null)
			{
				// This KeyNotFoundException is not a BridelinException, so it leaves the method
				// without the explicit rollback below.
				throw new KeyNotFoundException("The entry " + resourceId + " cannot be found.");
			}

			Property prop = BridelinUtil.getBridelinProperty("blackboard.com", "resource-calcd-guid", fse, ctx);

			// create a guid if needed
			if (prop == null)
			{
				// When the property is absent and creation is not requested, null is returned and
				// the context is still released in the finally block.
				if (!createIfNotFoundForExport)
				{
					return null;
				}
				// A new GUID is stored as a property on the entry and committed, so later calls
				// return the same value.
				guid = UuidFactory.createUuid();
				BridelinUtil.createBridelinProperty("blackboard.com", "resource-calcd-guid", guid, fse, ctx);
				// commit the guid to the property file
				ctx.commitContext();
			}
			else
			{
				guid = prop.getValue();
				// Reading an existing GUID changes nothing, so the context is rolled back rather
				// than committed.
				ctx.rollbackContext();
			}

		}
		catch (BridelinException xe)
		{
			BridelinContextUtil.rollbackContext(ctx);
			throw new PersistenceException(xe);
		}
		finally
		{
			// release the bridelin context
			BridelinContextUtil.releaseContext(ctx);
			if (createIfNotFoundForExport)
			{
				BridelinContextUtil.restoreSecurityManager(ctx);
			}
		}

		return guid;
	}
}
