package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.BookmarkManager;

/**
 * Bookmark manager handed out by the content system service.
 */
public class BookmarkManagerImpl implements BookmarkManager
{
}
