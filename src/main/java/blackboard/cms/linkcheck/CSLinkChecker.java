/*
 * Finds embedded content-system links in HTML and builds one CSLink per distinct reference key,
 * recording every source that uses it. The first time a key is seen, its entry is loaded under the
 * checker's context. The link's status comes from entry existence, version matching and a picker
 * permission check for the principal, and its MIME type and lock flag are recorded. Later
 * sightings of the same key only add a source. The results stay in the checker until read through
 * getCSLinks.
 */
package blackboard.cms.linkcheck;

import blackboard.base.FormattedText;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.util.UrlUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSLinkChecker {
	/**
	 * Keyed by reference key, so each distinct key is checked only once per checker.
	 */
	private final Map<String, CSLink> _links = new HashMap<String, CSLink>();

	private final String _principalID;

	private final Context _context;

	/**
	 * Group 3 is the text after "bbcswebdav" or "webapps/cmsmain/viewext", up to the first quote
	 * or '?'. For example, the stub followed by bbcswebdav/x/a.pdf" yields "/x/a.pdf".
	 */
	private final String _strCSURLPattern = "@X@EmbeddedFile.requestUrlStub@X@(|/)(bbcswebdav|webapps/cmsmain/viewext)(.*?)(\"|\\?)";

	private final Pattern _pFindCSItems = Pattern.compile(_strCSURLPattern);

	public CSLinkChecker(String principalID, Context context) {
		_principalID = principalID;
		_context = context;
	}

	public void parseTextBlock(FormattedText text, CSLink.LinkSource source) throws Exception
	{
		parseTextBlock(text.getText(), source);
	}

	public void parseTextBlock(String html, CSLink.LinkSource source) throws Exception {
		List<String> paths = getEmbeddedCSPaths(html);

		for (Iterator<String> itr = paths.iterator(); itr.hasNext();) {
			String path = itr.next();
			addCSLink(path, source);
		}
	}

	public List<String> getEmbeddedCSPaths(String html) {
      List<String> paths = new ArrayList<String>();

		// If decoding throws, the paths already found are still returned and the rest of the block
		// is skipped.
		try {
			if (html != null) {
				Matcher mCSItems = _pFindCSItems.matcher(html);
				while (mCSItems.find()) {
					String strCSPath = UrlUtil.decodeUrl(mCSItems.group(3));
					paths.add(strCSPath);
				}
			}
		} catch (Exception e) {
		}

		return paths;
	}

	public void addCSLink(String refKey, CSLink.LinkSource source) throws Exception {
		CSLink link = getCSLink(refKey);
		// Only a key's first sighting triggers a lookup. Afterwards the cached link just gains the
		// new source.
		if (link == null) {
			link = new CSLink(refKey, getContext());
			calculateStatusAndMimeType(link.getPath(), link);
			_links.put(refKey, link);
		}

		link.addLinkSource(source);

	}

	public void calculateStatusAndMimeType(String path, CSLink link) throws Exception {
		int status = CSLink.STATUS_OK;

		try {
			FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, getContext());
			if (fse == null) {
				status = CSLink.STATUS_NOT_FOUND;
			} else {
				

				if (fse instanceof FileSystemFile && link.getVersionUrl() != null) {
					// The text after the last '-' is the revision. A version URL ending "-3" gives
					// "3", which matches a revision ID "3.1" through its part before the first
					// '.'.
					String revisionID = link.getVersionUrl().substring(link.getVersionUrl().lastIndexOf("-") + 1);
					FileSystemFile fsf = (FileSystemFile) fse;
					boolean versionFound = false;
					int[] fileVersionIDs = fsf.getFileVersionIDs();
					// The loop does not stop at a match, so the last matching version wins and the
					// file's version target is left at the last ID in the array.
					for (int versionID : fileVersionIDs) {
						fsf.setFileVersionTarget(versionID);
						if (revisionID.equals(fsf.getFileRevisionID().substring(0,
								fsf.getFileRevisionID().indexOf(".")))) {
							versionFound = true;
							link.setVersionID(versionID);
						}
					}
					if (!versionFound) {
						link.setVersionID(-1);
						status = CSLink.STATUS_NOT_FOUND;
					}

				}

				// Picker result 2 maps to OK, 1 to NEEDS_PERM_CHANGE and 0 to CANT_CHANGE_PERM.
				// Any other value leaves the status OK.
				if (status == CSLink.STATUS_OK) {
					// map the picker result to a link status
					int canPick = BridelinUtil.pickerCanChooseFileSystemEntry(getContext(), fse, getPrincipalID());
					if (canPick == 2) {
						status = CSLink.STATUS_OK;
					} else if (canPick == 1) {
						status = CSLink.STATUS_NEEDS_PERM_CHANGE;
					} else if (canPick == 0) {
						status = CSLink.STATUS_CANT_CHANGE_PERM;
					}
				}
				
				// Also runs when a version mismatch has already set NOT_FOUND, as long as the
				// entry exists.
				setMimeTypeandLocks(fse, link);
			}
		} catch (IllegalArgumentException iae) {
			status = CSLink.STATUS_NOT_FOUND;
		}

		link.setStatus(status);
	}

	/**
	 * The argument is matched against reference keys, not resolved paths.
	 */
	public CSLink getCSLink(String path) {
		return _links.get(path);
	}

	public Collection<CSLink> getCSLinks() {
		return _links.values();
	}

	public String getPrincipalID() {
		return _principalID;
	}

	public Context getContext() {
		return _context;
	}

	private void setMimeTypeandLocks(FileSystemEntry p_entry, CSLink link) {
		String l_mimeType;
		// Directories get a fixed folder type. A file whose MIME lookup fails, or any other entry,
		// gets an empty string.
		if (p_entry instanceof FileSystemDirectory)
			l_mimeType = "xythoswebui/folder";
		else if (p_entry instanceof FileSystemFile) {
			try {
				l_mimeType = ((FileSystemFile) p_entry).getFileMimeType();
			} catch (BridelinException l_xe) {
				l_mimeType = "";
			}
		} else
			l_mimeType = "";

		boolean bHasLocks;
		// Any failure while checking locks is recorded as no locks.
		try {
			bHasLocks = p_entry.hasExistingLocks();
		} catch (Exception e) {
			bHasLocks = false;
		}
		link.setMimeType(l_mimeType);
		link.setHasLocks(bHasLocks);
	}
}
