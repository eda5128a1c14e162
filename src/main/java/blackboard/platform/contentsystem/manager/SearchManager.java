package blackboard.platform.contentsystem.manager;

/**
 * Searches of the content system.
 */
public interface SearchManager
{
}
