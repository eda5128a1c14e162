// Stand-in for the host platform's persistence container: what queries and mappings run in.
package blackboard.persist;

public interface Container
{
}
