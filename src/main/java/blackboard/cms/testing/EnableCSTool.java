/*
 * Enables the content system in one pass from the command line: run first switches on a fixed list
 * of features, tools and metadata options, then grants tool access to every portal role and to a
 * few named role IDs. It then loads the "bbcms" navigation application; if that is absent it logs
 * a warning and returns 0, but the settings made before that point stay changed. Otherwise it sets
 * bits in the enabled masks of four navigation applications, persists each, and enables the portal
 * modules tied to the content system. main runs the tool through CommandLine.runCommandLineTool.
 */
package blackboard.cms.testing;

import blackboard.cms.commandline.CommandLine;
import blackboard.cms.commandline.CommandLineTool;
import blackboard.cms.util.CSConfig;
import blackboard.data.ValidationException;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.role.PortalRole;
import blackboard.db.logging.Logger;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.portal.persist.ModuleDbLoader;

import java.util.Iterator;
import java.util.List;

public class EnableCSTool implements CommandLineTool {
	public EnableCSTool() {
	}

	/**
	 * Returns 0 both on the full path and on the early exit when "bbcms" is missing, so the exit
	 * code alone doesn't tell them apart; a missing key for the other three applications isn't
	 * caught here and leaves run with an exception.
	 */
	@Override
	public int run(Logger logger)
			throws PersistenceException, ValidationException {
		logger.info("Attempting to enable the Content System.");

		ContentSystemSettings.Feature.Versions.setIsAvailable(true);

		ContentSystemSettings.Tool.Portfolio.setIsAvailable(true);

		ContentSystemSettings.Tool.Search.setIsAvailable(true);

		ContentSystemSettings.Tool.GoTo.setIsAvailable(true);

		ContentSystemSettings.Tool.Bookmarks.setIsAvailable(true);

		ContentSystemSettings.Feature.Workflow.setIsAvailable(true);

		ContentSystemSettings.Tool.Help.setIsAvailable(true);

		ContentSystemSettings.Feature.Comments.setIsAvailable(true);

		ContentSystemSettings.Feature.Passes.setIsAvailable(true);

		ContentSystemSettings.Feature.Locks.setIsAvailable(true);

		ContentSystemSettings.Feature.Tracking.setIsAvailable(true);

		CSConfig.setContentMetadataEnabled(true);

		ContentSystemSettings.Feature.VTBELinking.setIsAvailable(true);

		ContentSystemSettings.Feature.WebDAV.setIsAvailable(true);

		ContentSystemSettings.Area.EReserve.setIsAvailable(true);

		ContentSystemSettings.Feature.Artifacts.setIsAvailable(true);

		CSConfig.setContentMetadataGeneralEnabled(true);

		CSConfig.setContentMetadataIMSEnabled(true);

		CSConfig.setContentMetadataDublinCoreEnabled(true);

		CSConfig.setContentMetadataCustomEnabled(true);

		ContentSystemSettings.Tool.VirtualHardDrive.setIsAvailable(true);

		// LearningObjectCatalog is made available with authorization by role turned off, yet the
		// per-role flags below are still written for it.
		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalog
				.setIsAvailable(true);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalog
				.setAuthorizationByRole(false);

		ContentSystemSettings.RoleAuthorizedTool.Portfolio
				.setAuthorizationByRole(false);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalogManagement
				.setIsAvailable(true);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalogOptions
				.setIsAvailable(true);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalogOptions
				.setAuthorizationByRole(false);

		// Each role returned by loadAll gets Portfolio, VirtualHardDrive and LearningObjectCatalog
		// authorization set to true, keyed by its role ID.
		List<?> allPortalRoles = PortalRoleDbLoader.Default.getInstance()
				.loadAll();
		for (Iterator<?> rolesItr = allPortalRoles.iterator(); rolesItr
				.hasNext();) {
			PortalRole portalRole = (PortalRole) rolesItr.next();
			ContentSystemSettings.RoleAuthorizedTool.Portfolio
					.setIsAuthorizedByRole(portalRole.getRoleID(), true);

			ContentSystemSettings.RoleAuthorizedTool.VirtualHardDrive
					.setIsAuthorizedByRole(portalRole.getRoleID(), true);

			ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalog
					.setIsAuthorizedByRole(portalRole.getRoleID(), true);
		}

		// These named role IDs are set after the loop, so they are written whether or not loadAll
		// returned them.
		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalog
				.setIsAuthorizedByRole("FACULTY", true);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalogOptions
				.setIsAuthorizedByRole("STAFF", true);

		ContentSystemSettings.RoleAuthorizedTool.LearningObjectCatalogManagement
				.setIsAuthorizedByRole("STAFF", true);

		NavigationApplication navApp = null;
		Mask mask = null;
		// Only this first lookup is guarded, and its KeyNotFoundException decides whether any of
		// the navigation and module changes below run.
		try {
			navApp = NavigationApplicationDbLoader.Default.getInstance()
					.loadByApplication("bbcms");
		} catch (KeyNotFoundException e) {
			logger
					.warning("Content System license not enabled -- skipping its enablement.");
			return 0;
		}
		// The mask bits are set and then navApp is persisted; "bbcms" gets positions 1, 2 and 4,
		// while the three later applications get only 2 and 4.
		mask = navApp.getIsEnabledMask();
		mask.setValue(1, true);
		mask.setValue(2, true);
		mask.setValue(4, true);
		NavigationApplicationDbPersister.Default.getInstance().persist(navApp);

		navApp = NavigationApplicationDbLoader.Default.getInstance()
				.loadByApplication("bbcms-portfolio");
		mask = navApp.getIsEnabledMask();
		mask.setValue(2, true);
		mask.setValue(4, true);
		NavigationApplicationDbPersister.Default.getInstance().persist(navApp);

		navApp = NavigationApplicationDbLoader.Default.getInstance()
				.loadByApplication("bbcms-linkcheck");
		mask = navApp.getIsEnabledMask();
		mask.setValue(2, true);
		mask.setValue(4, true);
		NavigationApplicationDbPersister.Default.getInstance().persist(navApp);

		navApp = NavigationApplicationDbLoader.Default.getInstance()
				.loadByApplication("bbcms-extractor");
		mask = navApp.getIsEnabledMask();
		mask.setValue(2, true);
		mask.setValue(4, true);
		NavigationApplicationDbPersister.Default.getInstance().persist(navApp);

		List<?> allModules = ((ModuleDbLoader) ModuleDbLoader.Default
				.getInstance()).loadAll();
		Iterator<?> modulesItr = allModules.iterator();
		while (modulesItr.hasNext()) {
			// Modules whose external reference starts with "cms/" are enabled; of the rest, only
			// "community/cms-orgcontent" is changed, being enabled and also made user-addable, and
			// every other module is skipped by continue without a persist.
			blackboard.portal.data.Module m = (blackboard.portal.data.Module) modulesItr.next();

			if (m.getExtRef().startsWith("cms/")) {
				m.setEnabledInd(true);
				m.persist();
			} else {
				if (!m.getExtRef().equals("community/cms-orgcontent"))
					continue;
				m.setUserAddableInd(true);
				m.setEnabledInd(true);
				m.persist();
			}
		}

		logger.info("Content System successfully enabled.");
		return 0;
	}

	public static void main(String[] args) {
		EnableCSTool ecst = new EnableCSTool();
		CommandLine.runCommandLineTool(ecst);
	}
}
