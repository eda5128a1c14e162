/*
 * On user deletion, removes that user's session debug log folders. For each entry listed under the
 * debug log root, it builds "<entry>/<external user id>" and removes that path if it exists. Other
 * event types are ignored, and the method returns true whenever it does not throw.
 */
package blackboard.cms.bridelin.impl;

import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.sessiondebuglogs.SessionDebugLogsUtil;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

import java.util.List;

public class SessionDebugUserDeleteEventListener implements UserLifecycleEventListener {

    @Override
    public boolean processEvent(final UserLifecycleEvent event) throws Exception {
        if (event.getEventType() == BaseLifecycleEvent.EventType.DELETE) {
            final PrivateDocumentManager privateDocMgr = ContentSystemServiceExFactory
                .getInstance().getPrivateDocumentManager();
            final ResourceFolder rootFolder = privateDocMgr.loadFolder(SessionDebugLogsUtil.SESSION_DEBUG_LOGS_ROOT);
            final List<String> logDateFolderPaths = rootFolder.getDirectoryListing();
            final String userId = event.getUserId().getExternalString();
            for (String logDateFolderPath : logDateFolderPaths) {
                // For example, entry "root/d1" and user id "_7_1" give "root/d1/_7_1".
                String userDebugFolderPath = String.format("%s/%s", logDateFolderPath, userId);
                // The existence check skips entries where the user has no folder, so remove is
                // called only on paths that are present.
                if (privateDocMgr.resourceExists(userDebugFolderPath)) {
                    privateDocMgr.remove(userDebugFolderPath);
                }
            }
        }
        return true;
    }
}
