// Stand-in for the host platform's AttributeDefinitionManagerFactory: hands out the one attribute definition manager.
package blackboard.persist.metadata.service;

public class AttributeDefinitionManagerFactory
{
  private static final AttributeDefinitionManager INSTANCE = new AttributeDefinitionManager();

  public static AttributeDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
