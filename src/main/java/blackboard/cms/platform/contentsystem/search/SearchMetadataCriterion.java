package blackboard.cms.platform.contentsystem.search;

/**
 * Test on a metadata property (S: namespace), given by its name.
 */
public class SearchMetadataCriterion extends SearchCriterion
{
  public SearchMetadataCriterion(String propertyName, String value, Operator operator)
  {
    super(propertyName, SearchCriterion.Namespace.Metadata.getName(), value, operator);
  }
}
