package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.bulk.LightweightFileInfo;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;

import com.bridelin.common.ParameterMaster;

/**
 * Filter for BulkFileProcessor that deletes a tree in pieces, each no larger than the transaction
 * changed-entry limit.
 */
class BulkFileDeleter implements BulkFileProcessorFilter{

	private boolean _deleteLinks;
	private DocumentManagerEx _docMgr;
	
	private BulkFileDeleter(boolean deleteLinks) {
		_deleteLinks = deleteLinks;
		_docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
	}
	
	/**
	 * Resources that are already gone are ignored, so a retry can run again over a partly deleted
	 * tree.
	 */
	private void removeResourceIgnoreKNFE(String location) throws PersistenceException {
		try {
			_docMgr.removeResource(location, null, _deleteLinks);
		} catch (KeyNotFoundException e) {
			/* Nothing to do here. */
		}
	}

	/**
	 * Checked persistence failures are rethrown as PersistenceRuntimeException, because this
	 * method declares no checked exceptions.
	 */
	public LightweightDirectoryEntry filter(String directory, LightweightDirectoryEntry entry) {
		
		try
		{
			// While the count is over the limit, remove whole subdirectories first.
			while(entry.getCount() > ParameterMaster.TRANSACTION_CHANGED_ENTRY_LIMIT.getIntValue() &&
			      entry.childDirectories().size() > 0)
			{
				// Aha, we have too many because of directories. First thing to try will be to process those
				LightweightDirectoryEntry dirToDelete = entry.popDirectory();
				removeResourceIgnoreKNFE(dirToDelete.getName(directory));
			}
			// If the count is still over the limit, remove single files until it is not.
			while(entry.getCount() > ParameterMaster.TRANSACTION_CHANGED_ENTRY_LIMIT.getIntValue())
			{
				// There are still more children than the limit, not all of which were directories. We will pop off files
				LightweightFileInfo fileToDelete = entry.popFile();
				removeResourceIgnoreKNFE(fileToDelete.getName(directory));
	
			}  
			// At exactly the limit, delete the directory itself and return null so the processor
			// stops tracking it. Below the limit, only counts are kept.
			if(entry.getCount() == ParameterMaster.TRANSACTION_CHANGED_ENTRY_LIMIT.getIntValue())
			{
				// There are now exactly an appropriate number in this entry - schedule it for deletion
				// and tell the allocator there's no need to keep track
				removeResourceIgnoreKNFE(directory);
				return null;
			}
			else
			{
				entry.keepCountsOnly();
				return entry;
			}
			
			
		}
		catch (PersistenceException e)
		{
			// if we get an exception, we need to throw a runtime exception
			throw new PersistenceRuntimeException(e);
		}
		
	}

	/**
	 * Recursively remove Bridelin resources without respecting transaction boundaries.
	 * @param location the location to remove
	 * @param deleteLinks whether resource links are deleted too
	 * @param retryCount how many more times to retry on failure
	 */
	protected static void removeNonTransactional(final String location,
			                                           boolean deleteLinks,
			                                           int retryCount) 
	{
		// On any failure, the whole removal restarts with one less retry. A retryCount of 2 allows
		// three attempts; at 0, the first failure is thrown.
		try
		{	
			// set up a deleting filter
			BulkFileDeleter deleter = new BulkFileDeleter(deleteLinks);
			// perform bulk delete of all children of the given folder.
			BulkFileProcessor.processTree(location, deleter);
			
			// At this point, the children of the location have been deleted, so delete the location
			deleter.removeResourceIgnoreKNFE(location);
			
		}
		catch(Exception e)
		{
			// If problems occurs during the process, retry by re-running the entire thing
			if (retryCount <= 0)
				throw new PersistenceRuntimeException(e.getMessage(), e);
			else
				removeNonTransactional(location, deleteLinks, retryCount - 1);
		}
	}
}
