package blackboard.cms.util;

import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCollectionCriterion;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.upgrade.UpgradeListener;
import blackboard.util.CollectionUtils;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-once upgrade step. It removes folders under the private courses folder whose course ID no
 * longer exists in the database.
 */
public class DeleteStrandedInternalCourseFilesUpgradeListener implements UpgradeListener {

	private static final String REGISTRY_TRACKING_KEY = "DeleteStrandedInternalCourseFilesUpgradeListener";
	
	@VisibleForTesting
	protected static int PAGE_SIZE = 500;

	/**
	 * Running count of folders removed. Later page ranges are shifted back by this count.
	 */
	private int _deletedFoldersCont = 0;
	private CourseDbLoader _courseDbLoaderloader;
	private PrivateDocumentManager _privateDocumentManager;

	/**
	 * Runs only once
	 */
	public UpgradeListenerRunPolicy runPolicy() {
		return UpgradeListenerRunPolicy.RunOnce;
	}

	/**
	 * Registry key used to save if the listener was already run in this system.
	 */
	public String getRegistryTrackingKey() {
		return REGISTRY_TRACKING_KEY;
	}

	/**
	 * This method is run by the UpgradeManager during the upgrade process.
	 */
	public void onUpgradeComplete() throws Exception {

		_privateDocumentManager = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
		if (_privateDocumentManager.resourceExists(BridelinData.PrivateCourses.getInternalName())) {
			_courseDbLoaderloader = CourseDbLoaderEx.Default.getInstance();
			// if the resource was there, try to get the private courses orphaned directories
			getAndDeleteOrphanedDirectories();
		}
	}

	/**
	 * Executes a dasl query page by page to get the directories under the private courses folder, the directories
	 * will be the candidates to clean
	 * 
	 * @throws Exception
	 */

	private void getAndDeleteOrphanedDirectories() throws Exception {

		boolean moreEntries = false;
		int iteration = 0;

		do {
			// Each page gets a fresh context with the security manager overridden. Both are undone
			// in finally.
			Context context = BridelinContextUtil.getContext();
			BridelinContextUtil.overrideSecurityManager(context);
			StrandedInternalCourseFilesCollector collector = new StrandedInternalCourseFilesCollector();
			try {
				DaslQuery query = createDaslQuery(iteration);
				DaslQuery.executeDASLAndProcessResults(query, context, collector);
				moreEntries = query.doMoreRowsExist();
			} catch (Exception e) {
				LogServiceFactory.getInstance().logError(
						"Failed running DeleteStrandedInternalCourseFilesUpgradeListener.getAndDeleteOrphanedDirectories()", e);
				throw new Exception(e);
			} finally {
				BridelinContextUtil.releaseContext(context);
				BridelinContextUtil.restoreSecurityManager(context);
				// Runs even when the query failed. Folders collected before the failure are still
				// processed before the exception is rethrown.
				deleteOrphanedDirectories(collector.getCoursesDirectories());
				iteration++;
			}
		} while (moreEntries);
	}

	/**
	 * Calculates the new range for the dasl, shifted back by the number of folders already deleted
	 * @param iteration
	 * @return the calculated range for this iteration
	 */
	private DaslQuery.Range calculateRange(int iteration) {
		// Removed folders drop out of the listing, so later entries move forward by that many.
		// Example: page 1 after 20 removals asks for 480 to 979 instead of 500 to 999.
		int startRange = iteration * PAGE_SIZE - _deletedFoldersCont;
		// increase the range each time.
		int endRange = (iteration + 1) * PAGE_SIZE - 1 - _deletedFoldersCont;
		return new DaslQuery.Range(startRange, endRange);
	}

	/**
	 * Creates a dasl query for the immediate child collections of the private courses folder.
	 * @param iteration the iteration number in this page
	 * @return the dasl query created
	 */
	private DaslQuery createDaslQuery(int iteration) {
		List<SearchCriterion> scList = new ArrayList<>();
		CollectionUtils.add(scList, new SearchCollectionCriterion(true));
		DaslQuery query = new DaslQuery(BridelinData.PrivateCourses.getInternalName(), scList);
		query.setDepth(SearchDepth.IMMEDIATE_CHILDREN);
		query.setRange(calculateRange(iteration));
		return query;
	}

	/**
	 * Ensure that directory does not belong to a course before deleting it.
	 * 
	 * @param directories
	 *            list of directories that contains the course IDs to be analyzed
	 */
	private void deleteOrphanedDirectories(List<String> directories) {
		//for each course ID that is not in the database delete the associated folder
		for (String coursePath : directories) {
			// The course ID is the last path segment. It is lowercased before the existence check.
			String courseId = coursePath.substring(coursePath.lastIndexOf("/") + 1); //gets the courseID from the tail of the CoursePath
			if (!_courseDbLoaderloader.doesCourseIdExist(courseId.toLowerCase())) {
				try {
					_privateDocumentManager.remove(coursePath);
					// Only a removed folder drops out of the listing, so only it shifts the next
					// page's range by one.
					_deletedFoldersCont++;
				} catch (Exception e) {
					LogServiceFactory.getInstance().logError(
							"Failed removing course folder " + coursePath + " in DeleteStrandedInternalCourseFilesUpgradeListener", e);
				}
			}
		}
	}

	/**
	 * This class is used to collect the names of the course directories found by the query
	 *
	 */
	private class StrandedInternalCourseFilesCollector extends FileSystemEntryProcessor {
		private List<String> _coursesDirectories = new ArrayList<>();

		@Override
		public void process(FileSystemEntry entry) throws Exception {
			_coursesDirectories.add(entry.getName());
		}

		public List<String> getCoursesDirectories() {
			return _coursesDirectories;
		}
	}
}
