// Stand-in for the host platform's identifiable object: anything that carries an Id.
package blackboard.data;

import blackboard.persist.Id;

public interface Identifiable
{
  Id getId();
}
