package blackboard.platform.contentsystem.service;

/**
 * Older entry point to the content system service; hands out the same service as
 * {@link ContentSystemServiceExFactory}.
 */
public class ContentSystemServiceFactory
{
  private ContentSystemServiceFactory()
  {
  }

  public static ContentSystemServiceEx getInstance()
  {
    return ContentSystemServiceExFactory.getInstance();
  }
}
