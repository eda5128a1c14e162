// Stand-in for the host platform's database SQL forms: the H2 spellings of lower-casing and unicode LIKE.
package blackboard.db;

public class DbTypeDML
{
  /** The operator used for a LIKE over national-character columns. */
  public String getUnicodeLikeStatement()
  {
    return "LIKE";
  }

  public String getColumnInLowerCase(String column)
  {
    return "LOWER(" + column + ")";
  }
}
