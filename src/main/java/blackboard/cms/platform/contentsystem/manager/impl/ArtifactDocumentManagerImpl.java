package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;

/**
 * Document manager for artifact files, handed out by the content system service. The artifact work
 * itself is done by the artifact manager.
 */
public class ArtifactDocumentManagerImpl extends CommonDocumentManager implements ArtifactDocumentManager
{
}
