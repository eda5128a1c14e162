package blackboard.platform.contentsystem.manager;

/**
 * Access to the users' bookmarks of content system resources.
 */
public interface BookmarkManager
{
}
