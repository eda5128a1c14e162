/*
 * Groups child criteria under one and or or; the flag reaches the multi-value parent constructor
 * as isAndConjunction, which DaslXmlGenerator reads while recursing through getChildren.
 */
package blackboard.cms.platform.contentsystem.search;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchJunctionCriterion a Dasl criterion that is a junction. (AND/OR Criterion)
 * 
 */
public class SearchJunctionCriterion extends SearchCriterion
{
	List<SearchCriterion> _childCriterion;

	public SearchJunctionCriterion(List<SearchCriterion> childCriterion, boolean isAndJunction)
	{
		super(null, null, null, isAndJunction);
		_childCriterion = childCriterion;
	}

	/**
	 * Wraps the single child in a new list; one child is written without an and or or element.
	 */
	public SearchJunctionCriterion(SearchCriterion childCriterion, boolean isAndJunction)
	{
		super(null, null, null, isAndJunction);

		List<SearchCriterion> scList = new ArrayList<SearchCriterion>();
		scList.add(childCriterion);
		_childCriterion = scList;
	}

	public List<SearchCriterion> getChildren()
	{
		return _childCriterion;
	}

}
