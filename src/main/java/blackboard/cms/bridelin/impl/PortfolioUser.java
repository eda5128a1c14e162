package blackboard.cms.bridelin.impl;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.api.ServletUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * This class extends the Bridelin UserBase and is meant to facilitate
 * Portfolio-based access to content. This should be done in a way that cannot
 * be directly mapped to a user by using a user prefix of '_'. The group
 * membership of this user is taken from the portfolios validated in the
 * current session.
 */
public class PortfolioUser extends UserBase {
    /**
     * Every instance shares this principal ID, so portfolio access is told apart only by the group
     * membership from the current session.
     */
    public static final String PORTFOLIO_USER_PRINCIPAL_ID = "UP:portfolio";

    private static final String INIT_EMAIL_ADDRESS = "nowhere@null.com";
    private static final String INIT_HOME_DIRECTORY = "/";
    // this initial ID falls outside Blackboard ID space; and cannot be accessed through
    // normal Blackboard means.
    private static final String INIT_USER_ID = "_PoRtFoLioUsEr";
    private static final String INIT_USER_DISPLAY_NAME = "Anonymous Portfolio User";

    private final boolean _hasBeenSetup = false;

    public static UserBase buildPortfolioUser() {
        return new PortfolioUser();
    }

    public PortfolioUser() {
        // Fixed placeholder identity: home directory "/", GMT for both timestamps, default
        // language and time zone.
        super(PORTFOLIO_USER_PRINCIPAL_ID, INIT_USER_ID, INIT_USER_DISPLAY_NAME, BridelinData.getVirtualServer().getName(), BridelinData.getVirtualServer(), INIT_HOME_DIRECTORY,
            Parameters.getDefaultLanguage(), Integer.valueOf(3), Parameters.getDefaultTimezone(),
            INIT_EMAIL_ADDRESS, "", ServletUtil.getGMT(), ServletUtil.getGMT(), new byte[0]);
    }

    /**
     * Retrieves the currently registered portfolio groups from the
     * BlackboardSession.
     */
    @Override
    public String[] getGroupMembership() throws BridelinException {
        try {
            // user has to be authenticated to get this far
            // for now, get the groups from the session.

            Set<String> set = PortfolioAuthUtil.retrieveValidatedPortfolios();

            // One group principal per validated portfolio, in set iteration order; no validated
            // portfolios gives an empty array, so no groups.
            String[] pids = new String[set.size()];

            Iterator<String> itr = set.iterator();
            int i = 0;

            while (itr.hasNext()) {
                pids[i] = PortfolioGroup.toBridelinGroupPrincipalID(itr.next());
                i++;
            }

            return pids;
        }
        catch (Exception e) {
            // Any failure, including persistence errors, is rethrown as a PlugInException.
            throw new PlugInException(e.getMessage(), e);
        }
    }

    @Override
    public String getHomeDirectoryName() throws BridelinException {
        internalSetup();

        return super.getHomeDirectoryName();
    }

    public String getPrincipalURL(BridelinServletContext context) throws BridelinException {
        ContextConfigData config = context.getContextConfigData();
        WebApplicationModule app = WebApplicationManager.getWebApplicationModuleFromContextConfig(config);

        // Only the path part is made HTTP-safe; the host from getCommonHost is prepended
        // unescaped.
        String url = ServletUtil.getCommonHost(null, context)
            + ServletUtil.string2HttpSafe(app.getPrincipalServletOutPrefix() + "/bb/"
                + BlackboardPrincipalMgr.getUsersURLSegment() + "/" + getID());
        return url;
    }

    private void internalSetup() {
        // no setup is performed
    }

    /**
     * Principal lookups for this user go through BlackboardPrincipalMgr.
     */
    protected String getDefaultPrincipalManagerImplClassName() {
        return BlackboardPrincipalMgr.class.getName();
    }
}
