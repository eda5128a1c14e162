package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.SearchManager;

/**
 * Search manager handed out by the content system service. Searches themselves are built with
 * DaslQuery and CriterionSearchUtil.
 */
public class SearchManagerImpl implements SearchManager
{
}
