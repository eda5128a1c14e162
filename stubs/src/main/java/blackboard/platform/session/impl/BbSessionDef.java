// Stand-in for the host platform's session definitions marker: marks classes that work with the host's sessions.
package blackboard.platform.session.impl;

public interface BbSessionDef
{
}
