// Stand-in for the host platform's resolver component: resolves the "@X@key.attribute@X@" tokens of one key.
package blackboard.util.resolver;

public interface ResolverComponent
{
  /** The token key this component resolves, e.g. "user". */
  String getKey();

  /** The value of the attribute, or null when the component does not know it. */
  String resolve(String attribute);
}
