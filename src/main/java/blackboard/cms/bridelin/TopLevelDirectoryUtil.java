/*
 * Tells whether a storage path names a top-level directory, by checking it against the top-level
 * directory derived from it.
 */
package blackboard.cms.bridelin;

import com.bridelin.storageServer.api.FileSystemUtil;

/**
 * Simple utility class for interacting with top level directories
 *
 */
public class TopLevelDirectoryUtil
{

    public static boolean isTopLevel(String location)
    {
        if(location == null) {
            throw new IllegalArgumentException("Received unexpected null location");
        }

        // Comparison uses the path without its trailing slash.
        location = FileSystemUtil.stripTrailingSlash(location);
        return FileSystemUtil.getTopLevelDirectory(location).equals(location);
    }
}
