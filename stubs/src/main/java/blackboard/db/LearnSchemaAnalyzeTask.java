// Stand-in for the host platform's schema analyzer: updates the database's statistics and reports what it did.
package blackboard.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class LearnSchemaAnalyzeTask
{
  private LearnSchemaAnalyzeTask()
  {
  }

  /** Runs ANALYZE on the connection's database; the message names the description. */
  public static String executeAnalyze(Connection con, String description) throws SQLException
  {
    long start = System.currentTimeMillis();
    try (Statement st = con.createStatement())
    {
      st.execute("ANALYZE");
    }
    return "Analyzed " + description + " in " + (System.currentTimeMillis() - start) + " ms\n";
  }
}
