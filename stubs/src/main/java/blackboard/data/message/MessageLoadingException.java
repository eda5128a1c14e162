// Stand-in for the host platform's MessageLoadingException.
package blackboard.data.message;

public class MessageLoadingException extends Exception
{
  public MessageLoadingException(String msg)
  {
    super(msg);
  }
}
