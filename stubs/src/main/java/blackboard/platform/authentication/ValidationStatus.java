// Stand-in for the host platform's credential validation outcome.
package blackboard.platform.authentication;

public enum ValidationStatus
{
  Success, Failure, UserNotFound
}
