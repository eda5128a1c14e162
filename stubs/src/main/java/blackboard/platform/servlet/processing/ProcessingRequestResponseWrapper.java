// Stand-in for the host platform's processing wrapper: the request and response of a page whose work continues in an asynchronous task.
package blackboard.platform.servlet.processing;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessingRequestResponseWrapper
{
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;

  public ProcessingRequestResponseWrapper(HttpServletRequest request, HttpServletResponse response)
  {
    _request = request;
    _response = response;
  }

  public HttpServletRequest getRequest()
  {
    return _request;
  }

  public HttpServletResponse getResponse()
  {
    return _response;
  }
}
