package blackboard.cms.util;

import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseGroupGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardPrincipalMgr;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;

import java.util.List;

/**
 * Utility class for generating strings of generic interest
 *
 */
public class BbPrincipalUtil
{
	/**
	 * A null pid throws NullPointerException here, and so does every public method below that
	 * calls this first. A deleted principal is recognised only by its id starting with
	 * DELETED_PRINCIPAL_PREFIX.
	 */
	public static boolean isDeletedPrincipal(String pid)
	{
		return pid.startsWith(DELETED_PRINCIPAL_PREFIX);
	}

	/**
	 * @param pid Principal Id
	 * @return A display string for the principal.
	 * @throws Exception
	 */
	public static String getPrincipalDisplayName(String pid)
		throws Exception
	{
		// The deleted check comes before the user lookup, so deleted ids never reach
		// BlackboardUser and always get the localized DELETED_USER text.
		if(isDeletedPrincipal(pid))
		{
			return LocalizationUtil.getBundleString("cs_errors", "DELETED_USER");
		}
		else
		{
			User bbUser = BlackboardUser.getBbUserFromPrincipalId(pid);

			// No matching Blackboard user: return a localized category name instead of the raw
			// principal id.
			if(null == bbUser)
			{
				return getPrincipalNameForNonUser(pid);
			}
			else
			{
				return bbUser.getUserName();
			}
		}
	}

   	/**
	 * Utility method to retrieve a user's display name.
	 * @param pid Principal Id
	 * @param nameFormat name format to use
	 * @return String display name
	 */
    public static String getPrincipalDisplayName(String pid, BbLocale.Name nameFormat)
    	throws Exception
    {
		if(isDeletedPrincipal(pid))
		{
			return LocalizationUtil.getBundleString("cs_errors", "DELETED_USER");
		}
		else
		{
			User bbUser = BlackboardUser.getBbUserFromPrincipalId(pid);

			if(null == bbUser)
			{
				return getPrincipalNameForNonUser(pid);
			}
			else
			{
                // The name is formatted with the locale returned by the locale manager, in the
                // format the caller asked for.
                BbLocale locale =
                    LocaleManagerFactory.getInstance().getLocale();
                String name = locale.formatName(bbUser, nameFormat);

				return name;
			}
		}
	}

	/**
	 * The order matters. A deleted id wins first. Any id that is neither a Blackboard principal
	 * nor one of the fixed public or unauthenticated ids counts as external. Everything else
	 * counts as system.
	 */
	public static String getPrincipalNameForNonUser(String pid)
	{
		if(isDeletedPrincipal(pid))
		{
			return LocalizationUtil.getBundleString("cs_errors", "DELETED_USER");
		}
		else if(
			!BlackboardPrincipalMgr.isBlackboardPrincipal(pid) &&
			!"NO_USER@PUBLIC".equals(pid) &&
			!"AUTHENTICATED@PUBLIC".equals(pid) &&
			!"ALL_PRINCIPALS@PUBLIC".equals(pid) &&
			!PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(pid))
		{
			return LocalizationUtil.getBundleString("cs_errors", "EXTERNAL_USER");
		}
		else
		{
			return LocalizationUtil.getBundleString("cs_errors", "SYSTEM_USER");
		}
	}

	/**
	 * Utility method to retrieve an email address.
	 * For courses, course role groups and course groups will return a semi-colon delimited list
	 * of email addresses
	 * @param principalId String
	 * @return String the email address(es)
	 */
	public static String getEmailAddressFromPrincipalId(String principalId)
		throws PlugInException, WFSSecurityException
	{
		// An unmatched user id, or a group of none of the three course kinds, gives an empty
		// string, not null.
		StringBuilder sb = new StringBuilder();

		// The "BB:U:" prefix marks a user principal. Any other id is resolved as a group.
		if (principalId.startsWith("BB:U:"))
		{
			User u = BlackboardUser.getBbUserFromPrincipalId(principalId);

			if (u != null)
			{
				sb.append(u.getEmailAddress());
			}
		}
		else
		{
			List<UserEmailView> views = null;

			GroupBase gb = BlackboardPrincipalMgr.groupBaseFromPrincipalId(principalId);

			if (gb instanceof BlackboardCourseGroup)
			{
				views = EmailUserLoaderUtil.loadByCourseId(((BlackboardCourseGroup)gb).getCourse().getId());
			}
			else if (gb instanceof BlackboardCourseRoleGroup)
			{
				BlackboardCourseRoleGroup roleGroup = ((BlackboardCourseRoleGroup)gb);

				views = EmailUserLoaderUtil.loadAvailableByCourseIdAndRole(roleGroup.getCourse().getId(), roleGroup.getRole());
			}
			else if (gb instanceof BlackboardCourseGroupGroup)
			{
				// The group loader takes the external string form of the group id, while the
				// course loaders take the Id itself.
				views = EmailUserLoaderUtil.loadByGroupId(((BlackboardCourseGroupGroup)gb).getGroup().getId().getExternalString());
			}

			if (views != null)
			{
				for (UserEmailView view : views)
				{
					sb.append(view.getEmailAddress());
					// Every address is followed by ';', including the last, so two members give
					// "addr1;addr2;".
					sb.append(";");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * @param principalId
	 * @return the Blackboard user id, or null if the principal is deleted or not a user
	 */
	public static Id getBbUserId(String principalId)
		throws Exception
	{
		// A deleted id or a principal with no Blackboard user gives null.
		if (!isDeletedPrincipal(principalId))
		{
			User u = BlackboardUser.getBbUserFromPrincipalId(principalId);

			if (null != u)
			{
				return u.getId();
			}
		}

		return null;
	}

	public static final String DELETED_PRINCIPAL_PREFIX = "_DELETED_";
}
