package blackboard.cms.bridelin.impl;

import blackboard.cms.portfolio.PortfolioPass;
import blackboard.cms.portfolio.PortfolioPassManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores and retrieves validated portfolio IDs from the current BB session so
 * we can grant principals as needed to the Bridelin system.
 */
public class PortfolioAuthUtil {
    /**
     * The BbSession key for retrieving the validated portfolio id list.
     */
    public static final String PORTFOLIO_AUTH_IDS_SESSION_KEY = "cms.portfolio.auth.ids";

    /**
     * determines if the session has been previously verified for the portfolio
     * id.
     *
     * @param portfolioId the portfolio ID to check
     * @return true if verified previously, false if verification has NOT yet
     *         occurred.
     */
    public static boolean portfolioAlreadyValidated(Id portfolioId) throws PersistenceException {
        // Comparison uses the external string form, the same form registerValidatedPortfolio
        // stores.
        Set<String> set = retrieveValidatedPortfolios();
        return set.contains(portfolioId.toExternalString());
    }

    /**
     * Registers a portfolio ID as being validated in the current session.
     */
    public static void registerValidatedPortfolio(HttpServletRequest request, HttpServletResponse response, Id portfolioId) throws PersistenceException {
        BbSessionManagerService sesMgr = BbSessionManagerServiceFactory.getInstance();

        // Unlike retrieveValidatedPortfolios, this takes the session from the request, not from
        // the current context.
        BbSession ses = sesMgr.safeGetSession(request, response);

        // Validated IDs are stored as one comma-separated string under a single session key.
        String ids = ses.getGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY);
        ids = ids != null ? ids : "";

        boolean alreadyValidated = false;
        StringTokenizer st = new StringTokenizer(ids, ",");
        String str;

        // make sure it is unique to not repeat credentials later
        while (st.hasMoreTokens()) {
            str = st.nextToken();

            // Scans every token without stopping early, so a repeated ID is never appended twice.
            alreadyValidated = alreadyValidated || str.equals(portfolioId.toExternalString());
        }

        if (!alreadyValidated) {
            // Comma only between IDs: "" becomes "A", then "A,B".
            if (!ids.equals("")) {
                ids = ids + ",";
            }
            ids = ids + portfolioId.toExternalString();
        }

        // Written back even when the ID was already present.
        ses.setGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY, ids);
    }

    /**
     * retrieves a set of portfolio ID that have been authenticated to the
     * current session.
     *
     * @return the Set containing the IDs
     */
    public static Set<String> retrieveValidatedPortfolios() throws PersistenceException {
        ContextManager cm = ContextManagerFactory.getInstance();
        Set<String> set = new HashSet<String>();
        String str;
        StringTokenizer st;

        // Without a ContextImpl context or a session, the set is empty, so no portfolio groups are
        // granted.
        if (cm.getContext() instanceof ContextImpl) {
            ContextImpl ctxImpl = (ContextImpl)cm.getContext();

            BbSession ses = ctxImpl.getSession();

            if (ses != null) {
                String ids = ses.getGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY);
                ids = ids != null ? ids : "";

                st = new StringTokenizer(ids, ",");

                while (st.hasMoreTokens()) {
                    str = st.nextToken();

                    if (!str.equals("")) {
                        set.add(str);
                    }
                }
            }
        }

        return set;
    }

    /**
     * Determines whether the given id belongs to an existing portfolio pass.
     *
     * @param tid the portfolio pass id
     * @return true if a portfolio pass exists for the id
     */
    public static boolean isPortfolioPassUser(String tid) {
        // Any failure, either loading the persistence manager or the pass, yields false and is
        // only logged at debug level.
        BbPersistenceManager bbPm = null;
        try {
            bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
        }
        catch (Exception e) {
            LogServiceFactory.getInstance().logDebug(
                "PortfolioAuthUtil:isPortfolioPassUser - exception when loading db persistence manager", e);
            return false;
        }

        try {
            // need to check if this is a portfolio pass of some sort, then grant access
            // accordingly
            if (PortfolioPassManager.loadById(bbPm.generateId(PortfolioPass.DATA_TYPE, tid)) == null) {
                return false;
            }

            return true;
        }
        catch (PersistenceException e) {
            LogServiceFactory.getInstance().logDebug(
                "BlackboardSessionMgr:getUserFromAuthentication - exception when loading a portfolio pass from DB",
                e);
        }

        return false;
    }
}
