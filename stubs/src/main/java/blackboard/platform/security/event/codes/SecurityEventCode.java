// Stand-in for the host platform's security event codes: kinds of security event.
package blackboard.platform.security.event.codes;

public enum SecurityEventCode
{
  ProblemProcessingFile
}
