package blackboard.platform.contentsystem.manager;

/**
 * Access to the content system files of artifacts.
 */
public interface ArtifactDocumentManager
{
}
