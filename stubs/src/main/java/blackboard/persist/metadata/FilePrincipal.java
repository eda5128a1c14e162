// Stand-in for the host platform's file principal extension: maps an object to a storage principal id.
package blackboard.persist.metadata;

import blackboard.data.Identifiable;

public interface FilePrincipal
{
  /** The storage principal id for the object, or null when this extension does not handle it. */
  String findPrincipal(Identifiable object);
}
