/*
 * Virus-scan plug-in that runs the XSS filter on a stored blob only when needed. scan borrows a
 * JDBC connection for the file's docstore and reads the MIME type, file name and last editor of
 * the blob's file. It marks the file when the type is filtered or that editor is not trusted. A
 * marked file is filtered as a copy in the scanner directory, and the result set, statement and
 * connection are released on every path.
 */
package blackboard.cms.virusScan;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.Parameters;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bridelin virus-scan plug-in that runs the Bb XSS filter on stored files. A file the filter changes
 * is reported as fixed, and anything else as clean.
 */
public class XSSVirusScanner implements VirusScan2
{
	private final FileFilterConfiguration _fileFilterConfig = FileFilterConfigurationService.getInstance();
	
	/**
	 * Runs the XSS filter on the file when its type is filtered or its last editor is not trusted.
	 * 
	 * @param file the file to scan
	 * @return the disposition of the scanned file.
	 */
	@Override
  public VirusScanResult scan(VirusScanFile file) throws PlugInException
	{
		BridelinContextUtil.BridelinJDBCConnectionHelper conHelper = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			try
			{
				final String docstoreName = BridelinFileSystemUtil.BridelinInternalVirusScanFileHelper.getDocstoreName(file);
				
				// Borrowed per scan and handed back in the outer finally; it stays null until this
				// call succeeds, which that finally checks.
				conHelper = BridelinContextUtil.BridelinJDBCConnectionPoolHelper.borrowConnection(docstoreName);
				
				try
				{
	    			stmt = conHelper.prepareStatement(SQL);
	    
	    			// Each joined row pairs the blob's file with one URL name and its last
	    			// updater's principal.
	    			stmt.setLong(1, BridelinFileSystemUtil.BridelinInternalVirusScanFileHelper.getBlobId(file));
	    
	    			rs = stmt.executeQuery();
	    
	    			boolean runFilter = false;
	    			// Stops at the first row that marks the file, so later URL rows are not
	    			// examined.
	    			while ((rs.next()) && (!runFilter))
	    			{
	    				final String mimeType = rs.getString(1);
	    				final String fileName = rs.getString(2);
	    				final String fileType = FileUtil.getFileExtension(fileName);
	    
	    				// A filtered MIME type or extension marks the file on its own; the trust
	    				// check below still runs for this row.
	    				if (_fileFilterConfig.isFilteredMimeType(mimeType)
	    						|| _fileFilterConfig.isFilteredFileType(fileType))
	    				{
	    					runFilter = true;
	    				}
	    
	    				final String principalID = rs.getString(3);
	    				try
	    				{
	    					final ContextManagerServerImpl context = (ContextManagerServerImpl) ContextManagerFactory
	    							.getInstance();
	    
	    					try
	    					{
	    						final VirtualInstallationManager vim = VirtualInstallationManagerFactory
	    								.getInstance();
	    						final VirtualHost vhost = vim.getDefaultVirtualHost();
	    						// Sets a context for the last editor on the default virtual host
	    						// so that XSSUtil.isTrusted judges that user; the remaining ids
	    						// stay unset.
	    						final Context bbContext = context.setContext(vhost.getId(), Id.UNSET_ID,
	    								BlackboardUser.bridelinUserPrincipalIDToId(principalID), Id.UNSET_ID,
	    								Id.UNSET_ID);
	    
	    						if ((bbContext != null) && (!XSSUtil.isTrusted()))
	    						{
	    							runFilter = true;
	    						}
	    					}
	    					finally
	    					{
	    						context.releaseContext();
	    					}
	    				} catch (KeyNotFoundException e) {
	    					// unknown user: the last editor cannot be trusted, so the filter runs
	    					runFilter = true;
	    				} catch (PersistenceException e) {
	    					throw new PlugInException("XSSVirusScanner:124", e);
	    				}
	    			}
	    
	    			if (runFilter)
	    			{
	    				final String tempDir = Parameters.getCopyingCommandLineVirusScannerDirectory();
	    				// Without a scanner directory the file cannot be copied, so the scan fails
	    				// rather than reporting clean.
	    				if (StringUtil.isEmpty(tempDir))
	    				{
	    					throw new PlugInException("XSSVirusScanner:137 -- No Temp Directory Defined");
	    				}
	    
	    				final File inscanDir = new File(tempDir);
	    
	    				FileUtilEx.mkdir(inscanDir);
	    
	    				// Filtering works on a copy, never on the stored file.
	    				final VirusScanFile runOnMe = file.makeFilteredCopy(inscanDir, file.getName());
	    
	    				// A true result means the filter changed the copy, which is returned as
	    				// the fixed content.
	    				if (FileUtil.xssFilterFile(runOnMe))
	    				{
	    					return VirusScanResult.fileWasFixed("Bb XSS Filter", runOnMe);
	    				}
	    
	    				// An unchanged copy is deleted, and the scan falls through to the clean
	    				// result.
	    				FileUtilEx.deleteFile(runOnMe);
	    			}
				}finally
				{
					DbUtil.close(rs);
					DbUtil.close(stmt);
				}
			} finally
			{
				if (conHelper != null)
				{
					conHelper.rollback();
					BridelinContextUtil.BridelinJDBCConnectionPoolHelper.returnConnection(conHelper);
				}
			}
		} catch (final SQLException e) {
			// Each checked failure is wrapped in a PlugInException with its own tag so that
			// callers can tell the source.
			throw new PlugInException("XSSVirusScanner:184", e);
		} catch (final BridelinException e) {
			throw new PlugInException("XSSVirusScanner:188", e);
		} catch (final IOException e) {
		  throw new PlugInException("XSSVirusScanner:192", e);
		}

		// Reached when no row marked the file or the filter left it unchanged; a blob with no
		// matching rows is clean.
		return VirusScanResult.fileWasClean();
	}
	
	/**
	 * Inner joins mean that a blob with no URL or no principal lookup returns no rows.
	 */
	private static final String SQL =
			"SELECT XF.MIME_TYPE, XU.FILE_NAME, XPL.PRINCIPAL_ID " +
			"FROM XYF_FILE_VERSIONS XFV, XYF_FILES XF, XYF_URLS XU, XYF_PRINCIPAL_LOOKUPS XPL " +
			"WHERE XFV.BLOB_ID = ? AND XFV.FILE_ID = XF.FILE_ID AND XFV.FILE_ID = XU.FILE_ID AND " +
			"XF.LAST_UPDATED_BY = XPL.INTERNAL_PRINCIPAL_ID";
}
