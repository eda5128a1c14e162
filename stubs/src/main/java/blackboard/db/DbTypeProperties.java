// Stand-in for the host platform's database properties: H2 compares strings with case.
package blackboard.db;

public class DbTypeProperties
{
  public boolean isCaseSensitive()
  {
    return true;
  }
}
