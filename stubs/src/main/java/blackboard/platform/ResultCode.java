// Stand-in for the host platform's application result code: how an application's run ended.
package blackboard.platform;

public enum ResultCode
{
  SUCCESS, FAILURE
}
