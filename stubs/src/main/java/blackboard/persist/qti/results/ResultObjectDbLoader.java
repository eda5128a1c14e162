// Stand-in for the host platform's assessment result loader: loads result objects from the host's QTI result data table.
package blackboard.persist.qti.results;

import blackboard.data.impl.HostJdbc;
import blackboard.data.course.Course;
import blackboard.data.qti.results.ResultObject;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

/**
 * Loads one result object by its PkId from the qti_result_data table, turning a null course column
 * into an unset course id.
 */
public interface ResultObjectDbLoader
{
  /** The result object with its data. */
  ResultObject loadResultObjectById(Id id) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final ResultObjectDbLoader INSTANCE = id -> {
      if (!(id instanceof PkId) || !id.isSet())
      {
        throw new KeyNotFoundException("No result object for id " + id);
      }
      return HostJdbc.queryOne("SELECT pk1, crsmain_pk1, essay_attachment_ind, data FROM qti_result_data WHERE pk1 = ?", rs -> {
        ResultObject ro = new ResultObject();
        ro.setId(new PkId(ResultObject.DATA_TYPE, rs.getLong("pk1"), 1));
        long coursePk1 = rs.getLong("crsmain_pk1");
        ro.setCourseId(rs.wasNull() ? Id.UNSET_ID : Id.generateId(Course.DATA_TYPE, coursePk1));
        ro.setHasEssayAttachment(HostJdbc.toBoolean(rs.getString("essay_attachment_ind")));
        ro.setData(ResultObject.decodeData(rs.getString("data")));
        return ro;
      }, "Result object " + id.toExternalString(), ((PkId) id).getPk1());
    };

    public static ResultObjectDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

