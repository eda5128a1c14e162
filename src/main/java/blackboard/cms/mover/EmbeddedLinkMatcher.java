package blackboard.cms.mover;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.cms.cxutil.CSFileRestorer;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.FilePath;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Rewrites links in VTBE text. Course-local files are moved into the content system and their
 * links replaced by content system links, or by xids for content files. External links, existing
 * content system links and paths outside the course's storage are left unchanged.
 */
public class EmbeddedLinkMatcher
{
	// matches anchors and images:
    // 1. <a href="example.html" ...>text</a>
    // 2. <img ... src='example.html'>
    // 3. <IMG SRC="MBCACACAFANAAA41.JPG" ALT="Meet these great people">
    // 4. <A HREF="MBCACDBOBMAAA34.DOC">
    private static final Pattern GENERIC_EMBEDDED_LINK_PATTERN =
                                        Pattern.compile("((<|&lt;)[^>&]+(href|src)=(\"|'))([^\"']+)(\"|')",
                                                        Pattern.CASE_INSENSITIVE);
    /**
     * Links starting with this have "../../" stripped, which leaves a path relative to the course
     * directory.
     */
    private static final String CONTENT_FILE_EMBEDDED_LINK_PATTERN = "../../ppg/cc";
    /**
     * A link starting with any of these three prefixes already points into the content system and
     * is left unchanged.
     */
    private static final String VTBE_EMBEDDED_CS_LINK_PREFIX =
                                     "@X@EmbeddedFile.requestUrlStub@X@" + "bbcswebdav/";
    private static final String VTBE_EMBEDDED_WEBDAV_CS_LINK_PREFIX = "/bbcswebdav/";
    private static final String VTBE_EMBEDDED_WEBUI_CS_LINK_PREFIX = "/webapps/cmsmain/webui/";
    
    private final Content _content;
    private final String _targetDirectory;
    private final String _errorLogKey;
    protected final FileMover _fileMover;
    protected final Course _course;
    private final CSResultSet _resultSet;
    private final boolean _isForContentFile;
    private CSFileRestorer _restorer;
    
    @VisibleForTesting
    public static final String PPG_PEARSON_SOURCE_DIR = "ppg/pearson";
    @VisibleForTesting
    public static final String PPG_RESPONDUS_SOURCE_DIR = "ppg/respondus";
    
    public EmbeddedLinkMatcher(Content content,
                               String targetDirectory,
                               String errorLogKey,
                               FileMover fileMover,
                               CSResultSet resultSet)
    {
    	this(content, targetDirectory, errorLogKey, fileMover, resultSet, false);
    }

    public EmbeddedLinkMatcher(Content content,
                               String targetDirectory,
                               String errorLogKey,
                               FileMover fileMover,
                               CSResultSet resultSet,
                               boolean isForContentFile)
    {
        _content = content;
        _targetDirectory = targetDirectory;
        _errorLogKey = errorLogKey;
        _fileMover = fileMover;
        _course = fileMover.getCourse();
        _resultSet = resultSet;
        _isForContentFile = isForContentFile;
    }
    
    protected CSFileRestorer getCSFileRestorer()
    {
    	// Created once per matcher. getShouldDeleteSourceFile is read only at creation, so
    	// overrides must return a constant.
    	if (null == _restorer)
    	{
    		_restorer = CSFileRestorer.getInstance(_course.getCourseId(), 
    											   getShouldDeleteSourceFile(),
    											   CSFileCopyHandler.Operation.MoveToCS);
    	}
    	return _restorer;
    }

    /** 
     * Returns the embedded file entries as xid's in the given vtbe text.
    */
    public static List<String> getEmbeddedFilesAsXID(String text, String basePath)
    {
    	// Only relative links are resolved against basePath. A resource that fails to load is
    	// skipped without error.
    	List<String> embeddedXIDs = new ArrayList<String>();
        FilePath filePath = new FilePath(basePath);
        DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        
        Matcher matcher = GENERIC_EMBEDDED_LINK_PATTERN.matcher(text);
        while (matcher.find())
        {
            String fileEntry = matcher.group(5);
            if (needsDirectoryExpansion(fileEntry))
            {
                // The leading "/" makes the resolved path absolute for loadResource.
                String embeddedPath = "/" + filePath.resolveUpwardsDirectoryTraversal(fileEntry);
                try 
                {
                	Resource res = docMgr.loadResource(embeddedPath);
                	embeddedXIDs.add(res.getPermanentId());
                }
                catch (PersistenceException ex) {} //no-op
            }
        }
        return embeddedXIDs;
    }
    
    /**
     * @param vtbeText VTBE text
     * @param linkName name for logging purpose
     * @return the modified text.
     */
    public String handleLinks(String vtbeText, String linkName)
    {
        if (StringUtil.isEmpty(vtbeText)) {
            // Null or empty input yields "", never null.
            return "";
        }

        // StringBuffer, because Matcher.appendReplacement takes a StringBuffer.
        StringBuffer result = new StringBuffer();

        Matcher matcher = GENERIC_EMBEDDED_LINK_PATTERN.matcher(vtbeText);
        while (matcher.find())
        {
            String fileEntry = matcher.group(5);
            // handleMatch receives the decoded URL. When it returns nothing, the original
            // still-encoded entry is written back.
            String replacementLink = handleMatch(decodeUrl(fileEntry));
            if (StringUtil.isEmpty(replacementLink)) {
            	replacementLink = fileEntry;
            }
            // In content-file mode the text always keeps the original link. The recorded resource
            // is the xid, or the original entry when nothing was moved.
            if (_isForContentFile) 
            {
                //for content item, just add this as a CS link w/ a complete status 
                //(the CS link is the xid in this case)
                if (_resultSet != null)
                {
                    _resultSet.addCSResource(replacementLink, linkName, CSResource.CSStatus.Succeeded);
                }
                //keep the original link in the text
                replacementLink = fileEntry;
            }
            
            // Only the attribute value is replaced. quoteReplacement stops "$" and "\" in links
            // from being read as group references.
            String replacement = (matcher.group(1) +
                                  replacementLink +
                                  matcher.group(6));

            // append the updated link to the given builder as the replacement of the original link
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // Copies the text after the last match.
        matcher.appendTail(result);

        return result.toString();
    }
    
    private String decodeUrl(String url)
    {
    	String decodedUrl = null;
    	try {
    		// A malformed "%" escape is logged, and the raw URL is used instead.
    		decodedUrl = UrlUtil.decodeUrl(url);
    	}
    	catch (IllegalArgumentException e) {
    		//Catch invalid % characters
    		decodedUrl = url; 
    		logError(e, url);
    	}
    	return decodedUrl;
    }
    
    private String handleMatch(String fileEntry)
    {
        // Any URL with a protocol is external. Returning null keeps the original link.
        if (UrlUtil.getProtocol(fileEntry) != null) {
            // external link, no need to handle it
            return null;
        }
        else if (isVtbeCsLink(fileEntry))
        {
        	// embedded CS link to the existing CS file
        	return null;
        }

        // For example, "../../ppg/cc/a.jpg" becomes "ppg/cc/a.jpg".
        if (fileEntry.startsWith(CONTENT_FILE_EMBEDDED_LINK_PATTERN)) {
            fileEntry = fileEntry.replace("../../", "");
        }

        File fileToCopy = new File(_fileMover.getCourseDir(), fileEntry);
        LocalStorageParentDirResult localStorageParentDirResult = getLocalStorageParentDir(fileEntry);
        
        File baseDir = localStorageParentDirResult.getLocalFileDir();
        // Only the file name is taken from the link. The directory comes from
        // getLocalStorageParentDir.
        File actualFileToCopy = new File(baseDir, fileToCopy.getName());
        actualFileToCopy = checkForEncodedPath(actualFileToCopy, localStorageParentDirResult.getCourseRelativePath()); // for ppg/respondus and ppg/pearson file names
        try {
            // The canonical path must lie inside the course directory or the PPG conversion
            // directory; otherwise the link stays as written.
            if (!isWithinCourseStorage(actualFileToCopy)) {
                // link does not point at a file of this course, leave it as it is
                return null;
            }
        	String xidToken = null;
            String bridelinIdUrl = moveFileToCS(actualFileToCopy);
            // An empty id leaves xidToken null, so the original link is kept.
            if (StringUtil.notEmpty(bridelinIdUrl)) 
            {
            	if(_isForContentFile) 
            	{
                    //for content item w/ embedded files, just pass the xid.
                    xidToken = bridelinIdUrl;
                }
                else 
                {
                    xidToken = CSFileRestorer.getEmbeddedCSLinkForBridelinIdUrl(bridelinIdUrl);
                }
            	
            	postProcessingForHandleMatch(actualFileToCopy, xidToken);
            }

            return xidToken;
        }
        catch (Exception ex) {
            logError(ex, actualFileToCopy.getName());
            return null;
        }
    }
    
    /**
     * Performs any necessary processing after a file has been copied to the content system.
     * 
     * @param actualFileToCopy file copied to CS
     * @param newBridelinId new content system link id
     */
	protected void postProcessingForHandleMatch(File actualFileToCopy, String newBridelinId)
	{
		// do nothing
	}
    
    /**
     * @return true if we should delete the source file after it has been successfully copied to the
     * content system.
     */
    protected boolean getShouldDeleteSourceFile()
    {
    	// Default: delete the source after a successful copy. Override to keep it.
    	return true;
    }
    
    private boolean isWithinCourseStorage(File file) throws IOException
    {
        // Canonical form resolves ".." segments before the prefix test.
        String path = file.getCanonicalPath();
        return isWithinDir(path, _fileMover.getCourseDir()) ||
               isWithinDir(path, new File(_fileMover.getPpgCourseConversionDir(), ""));
    }

    private static boolean isWithinDir(String canonicalPath, File dir) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator keeps "/x/course1" from matching "/x/course10/a.jpg".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return canonicalPath.equals(dirPath) || canonicalPath.startsWith(prefix);
    }

    private boolean isVtbeCsLink(String fileEntry)
    {
    	boolean isCsLink = false;
    	
    	if (StringUtil.notEmpty(fileEntry))
    	{
    		String entry = fileEntry.trim();
    		
    		// check for CS file link in VTBE
            isCsLink =  entry.startsWith(VTBE_EMBEDDED_CS_LINK_PREFIX) ||
            			entry.startsWith(VTBE_EMBEDDED_WEBDAV_CS_LINK_PREFIX) ||
            			entry.startsWith(VTBE_EMBEDDED_WEBUI_CS_LINK_PREFIX);
    	}
    	return isCsLink;
    }
    
    private void logError(Exception ex, String fileName)
    {
    	_fileMover.logError(ex, _errorLogKey, fileName);
    }
    
    /**
     * Moves the Local file fileToCopy to the Content Storage 
     * @param fileToCopy Local file that needs to be copied to the Content Storage.
     * @return String representing BridelinId of the document which is stored in the Content Storage
     */
    protected String moveFileToCS(File fileToCopy) throws Exception
    {
    	Set<String> embeddedFilesWithAllCourseUserPermission = _fileMover.getEmbeddedFilesWithAllCourseUserPermission();
        // The id map is keyed by absolute path. A file already restored reuses its id instead of
        // being uploaded again.
        String bridelinId = (String) _fileMover.getIdMap().get(fileToCopy.getAbsolutePath());
        if (StringUtil.notEmpty(bridelinId))
        {
        	bridelinId = BbWebuiUtil.getBridelinIdUrl(bridelinId);
        	//already restored, so set the status. need to check whether passed in permissions are compatible with the existing
            //permissions since we are dealing w/ already restored file here.
            if (!embeddedFilesWithAllCourseUserPermission.contains(bridelinId))
            {
            	CSResource.CSStatus status = CSFileRestorer.getExistingCSItemStatus(bridelinId, _course, null);
            	if(_resultSet != null) 
                {
            	    _resultSet.addCSResource(bridelinId, fileToCopy.getName(), status);
                }
            	embeddedFilesWithAllCourseUserPermission.add(bridelinId);
            }
            if(_resultSet != null) 
            {
                _resultSet.addCSResource(bridelinId, fileToCopy.getName(), CSResource.CSStatus.Succeeded);
            }
        }
        else
        {
	        bridelinId = getCSFileRestorer().restoreFileonCS(fileToCopy.getName(),
	        					  		  fileToCopy.getParent(),
	        					  		  _fileMover.getCsDir(), 
						                  getTargetDirectory(fileToCopy), 
						                  null,
						                  _fileMover.getIdMap(), 
						                  _course,
					                      _content,
						                  fileToCopy.getName(),
						                  _resultSet);
	        // Recorded so that later reuse of this id skips the existing-status check.
	        embeddedFilesWithAllCourseUserPermission.add(bridelinId);
        }
        return bridelinId;
    }
    
    /**
     * @param fileToCopy file to be moved
     * @return the target dir to which this file is being restored.
     */
    protected String getTargetDirectory(File fileToCopy)
    {
    	return _targetDirectory;
    }
    
    /**
     * @param fileEntry entry in text that contains relative url to embedded path
     * @return the local storage directory for this file.
     */
    protected LocalStorageParentDirResult getLocalStorageParentDir(String fileEntry)
    {
    	String filePath = FileMover.getDirName(fileEntry);
    	String courseRelativePath = null;
        File baseDir = null;
        // Checked by substring in this order. Anything else resolves under the PPG conversion
        // directory but is still labelled "ppg/cc".
        if (fileEntry.contains(PPG_RESPONDUS_SOURCE_DIR))
        {
            baseDir = new File(_fileMover.getCourseDir(), filePath); // respondus
            courseRelativePath = PPG_RESPONDUS_SOURCE_DIR;
        }
        else if (fileEntry.contains(PPG_PEARSON_SOURCE_DIR))
        {
            baseDir = new File(_fileMover.getCourseDir(), filePath); // pearson
            courseRelativePath = PPG_PEARSON_SOURCE_DIR;
        }
        else if (fileEntry.contains("ppg/cc"))
        {
        	// ppg/cc
            baseDir = new File(_fileMover.getCourseDir(), filePath);
            courseRelativePath = "ppg/cc";
        }
        else
        {
            baseDir = new File(_fileMover.getPpgCourseConversionDir(), filePath);
            courseRelativePath = "ppg/cc";
        }
        
        // The directory itself may exist only under a decoded or encoded name.
        return new LocalStorageParentDirResult(checkForEncodedPath(baseDir, courseRelativePath), courseRelativePath);
    }
    
    /**
     * Tries, in order: the path as is, the HTML-unescaped name when it contains "&", and the
     * encoded path. The last is returned even if it does not exist.
     */
    private File checkForEncodedPath(File file, String courseRelativePath)
    {
    	// check if the filename exist
    	if (file.exists())
    		return file;
    	
    	if (shouldTryDecodeFileName(file))
    	{
    		File fallbackFile = decodeFileName(file);
    		if (fallbackFile != null && fallbackFile.exists())
    			return fallbackFile;
    	}
    	
    	return getEncodedFileName(file, courseRelativePath);
    }
    
    private boolean shouldTryDecodeFileName(File file)
    {
        return file.getName().contains("&");
    }
    
    protected File decodeFileName(File file)
    {
    	return decodeFileName(file.getParent(), file.getName());
    }
    
    /**
     * Convert file name from HTML/XML entity format back to file name if necessary.
     */
    protected File decodeFileName(String folderPath, String fileName)
    {
        String newFileName = StringEscapeUtils.unescapeHtml(fileName);
        return new File(folderPath, newFileName);
    }

    /**
     * Find the encoded filename for the input file by encoding each path segment after the course relative path
     * (for example the respondus and pearson Packaged Publishing Guide (PPG) source directories).
     * 
     * @param file input file to encode - (snippet from the input file that should be encoded : area of input file after the source PPG web content directory)
     * @param courseRelativePath the source directory after which path segments are encoded
     * @return returns the encoded input file
     */
    protected File getEncodedFileName(File file, String courseRelativePath)
    {
    	// Backslashes are normalised so the "/"-based source directory is found in Windows paths.
    	// The result is rebuilt with File.separator.
    	String fullPath = file.getAbsolutePath().replace('\\', '/');
    	// Only the first occurrence of the source directory counts. Every segment after it is
    	// encoded, and the segments before it are kept.
    	int indexOfPpgSourceDir = fullPath.indexOf(courseRelativePath); // after the source package publishing guidance directory (EX: pearson, respondus)
        if (indexOfPpgSourceDir == -1) // doesn't exist in current file path
            return file;
        
        int indexOfSubdir = indexOfPpgSourceDir + courseRelativePath.length();
        // The path ends at the source directory, so there is nothing to encode.
        if (fullPath.length() <= indexOfSubdir) // no subdirectory
            return file;
        String parentPath = fullPath.substring(0, indexOfSubdir);
        StringBuilder sb = new StringBuilder(parentPath);
        String children = fullPath.substring(indexOfSubdir); // area of file path after package publishing guide source directory (pearson, respondus, etc)
        String[] subfolders = children.split("/");
        for (String subfolder : subfolders)
        {
        	// Skips the empty segment produced by the leading "/".
        	if (StringUtil.notEmpty(subfolder))
        	{
        	    String encodedFolderName = buildSafeFileName(subfolder); // encode a file name or directory name
                sb.append(File.separator);
                sb.append(encodedFolderName);
        	}
        }
        return new File(sb.toString());
    }
    
    /**
     * Name of encoded/copied file -> uses MD5 hash algorithm if the encoded name is longer than 150 characters.
     * @param entryName input entry name that needs to be encoded
     * @return returns the encoded file name, or its MD5 hash for long names
     */
    private String buildSafeFileName(String entryName)
    {
    	String encodedEntryName = FileUtil.encodeFileName(entryName);
    	// Names over 150 characters after encoding are replaced by the MD5 hash of the unencoded
    	// name.
    	if (encodedEntryName.length() > 150)
    	{
    		//for long names, just generate an MD5 hashcode for the name.
    		return FileUtil.encodeAsMd5Hash(entryName);
    	}
    	
    	return encodedEntryName;
    }

    /**
     * Determines whether the given relative link needs directory expansion.
     * It just simply checks whether the link is external url or a root-relative (start with forward-slash).
     * @param relativeLink link to check
     * @return false for external or root-relative links, true otherwise
     */
    private static boolean needsDirectoryExpansion(String relativeLink)
    {
    	// Lower-cased only for these checks; the caller keeps the original link.
    	String lowerCaseRelativeLink = relativeLink.toLowerCase().trim();
    	
        if (lowerCaseRelativeLink.contains("://"))
        {
            // external url
            return false;
        }
        if(FilePath.isRootRelative(lowerCaseRelativeLink))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Object to hold values for returning the local file directory where we are getting the embedded file from (could be content file or discussion db embedded file)
     * as well as the course relative path where we are getting the embedded file from (See: PPG_RESPONDUS_SOURCE_DIR, PPG_PEARSON_SOURCE_DIR and ending with "ppg/cc")
     */
    public static class LocalStorageParentDirResult
    {
    	private File _localFileDir;
    	private String _courseRelativePath;
    	
    	public LocalStorageParentDirResult(File localFileDir, String courseRelativePath)
    	{
    		_localFileDir = localFileDir;
    		_courseRelativePath = courseRelativePath;
    	}
    	
    	public File getLocalFileDir()
    	{
    		return _localFileDir;
    	}
    	
    	public String getCourseRelativePath()
    	{
    		return _courseRelativePath;
    	}
    }
}
