package blackboard.cms.bridelin;

import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Utility class for dealing with Constructed URLs.
 * <p />
 * Constructed URLs like: /_xy-34162_1 get mapped to the latest version of a resource.
 * A specific version for a resource can be specified like so: /_xy-34162_2 where 2 is that version.
 *
 */
public class BridelinConstructedURLUtil
{
    public static final FileSystemEntry findFileSystemEntry(final String urlRequest, final Context context)
        throws BridelinException
    {
        // The helper resolves the cleared path, not urlRequest as given.
        final String pathRequestNoConstruct = ContentSystemResourceURL.clearURLWebComponents(urlRequest);
        final BridelinWebdavUtil.BridelinWebdavResourceHelper fileHelper =
                        BridelinWebdavUtil.BridelinWebdavResourceHelper.getBridelinWebdavResourceHelper(
                        BridelinData.getVirtualServer(),
                        pathRequestNoConstruct,
                        true,
                        context);
        return fileHelper.getEntry();
    }

    public static boolean doesPathContainVersion(final String pathId)
    {
        // A null or empty path returns false without being parsed.
        if(StringUtil.isEmpty(pathId))
            return false;

        ContentSystemResourceURL url = new ContentSystemResourceURL(pathId);
        // Only a positive parsed version counts. A version of 0 or below is treated as no explicit
        // version.
        return (url.getVersion() > 0);
    }

    public static final boolean isConstructedURL(String path) {
        if(StringUtil.isEmpty(path)) {
            return false;
        }
        // A plain substring test: "/_xy-" anywhere in the path matches, and what follows it is not
        // checked.
        return path.contains("/_xy-");
    }
}
