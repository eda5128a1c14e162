// Stand-in for the host platform's EntityTypeNotFoundException: a data type is not a registered entity type (unchecked).
package blackboard.persist.metadata.service;

public class EntityTypeNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public EntityTypeNotFoundException(String msg)
  {
    super(msg);
  }
}
