// Stand-in for the host platform's extension authorization contract: decides on requests for paths it handles.
package blackboard.platform.servlet;

public interface ExtensionAuthHandler
{
  boolean handlesRequest(String resourcePath);

  boolean isAuthorized(String resourcePath);
}
