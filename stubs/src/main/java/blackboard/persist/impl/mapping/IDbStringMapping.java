// Stand-in for the host platform's string mapping marker: tells whether a string column holds national characters.
package blackboard.persist.impl.mapping;

public interface IDbStringMapping
{
  boolean isNString();
}
