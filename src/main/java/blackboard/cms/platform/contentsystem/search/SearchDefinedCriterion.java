/*
 * Tests whether a metadata-namespace property is defined, or with false not defined; the
 * one-argument form tests defined.
 */
package blackboard.cms.platform.contentsystem.search;

public class SearchDefinedCriterion extends SearchCriterion
{
	public SearchDefinedCriterion(String propertyName, boolean isDefined)
	{
		super(propertyName, SearchCriterion.Namespace.Metadata.getName(), null, isDefined ? Operator.IS_DEFINED
				: Operator.IS_NOT_DEFINED);
	}

	public SearchDefinedCriterion(String propertyName)
	{
		this(propertyName, true);
	}

}
