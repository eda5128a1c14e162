// Stand-in for the host platform's extension registry factory: hands out the one extension registry.
package blackboard.platform.extension.service;

public final class ExtensionRegistryFactory
{
  private static final ExtensionRegistry INSTANCE = new ExtensionRegistry();

  private ExtensionRegistryFactory()
  {
  }

  public static ExtensionRegistry getInstance()
  {
    return INSTANCE;
  }
}
