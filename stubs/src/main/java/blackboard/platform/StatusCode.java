// Stand-in for the host platform's application status code: where an application is in its run.
package blackboard.platform;

public enum StatusCode
{
  INITIALIZING, OPERATING, ABORTING, EXITED
}
