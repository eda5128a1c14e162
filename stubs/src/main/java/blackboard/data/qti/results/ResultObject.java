// Stand-in for the host platform's assessment result object: a row of the host's QTI result data table with its data object.
package blackboard.data.qti.results;

import blackboard.data.BbObject;
import blackboard.data.impl.HostJdbc;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public class ResultObject extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(ResultObject.class);

  private Id _courseId = Id.UNSET_ID;
  private boolean _hasEssayAttachment;
  private Serializable _data;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  public boolean getHasEssayAttachment()
  {
    return _hasEssayAttachment;
  }

  public void setHasEssayAttachment(boolean hasEssayAttachment)
  {
    _hasEssayAttachment = hasEssayAttachment;
  }

  /** The result data, e.g. an {@link ItemResult}. */
  public Serializable getData()
  {
    return _data;
  }

  public void setData(Serializable data)
  {
    _data = data;
  }

  /** Writes the row: inserts it when the object has no id yet, else updates it. */
  public void persist() throws PersistenceException
  {
    Long coursePk1 = getCourseId() instanceof PkId ? ((PkId) getCourseId()).getPk1() : null;
    String data = encodeData(_data);
    String essay = _hasEssayAttachment ? "Y" : "N";
    if (getId() instanceof PkId && getId().isSet())
    {
      HostJdbc.update("UPDATE qti_result_data SET crsmain_pk1 = ?, essay_attachment_ind = ?, data = ? WHERE pk1 = ?", false,
                      coursePk1, essay, data, ((PkId) getId()).getPk1());
    }
    else
    {
      long pk1 = HostJdbc.update("INSERT INTO qti_result_data (crsmain_pk1, essay_attachment_ind, data) VALUES (?, ?, ?)", true,
                                 coursePk1, essay, data);
      setId(new PkId(DATA_TYPE, pk1, 1));
    }
  }

  /** The data in the form the data column keeps it: Java serialization in Base64; null stays null. */
  public static String encodeData(Serializable data) throws PersistenceException
  {
    if (data == null)
    {
      return null;
    }
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(data);
      out.flush();
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new PersistenceException("Cannot store the result data", e);
    }
  }

  public static Serializable decodeData(String text) throws PersistenceException
  {
    if (text == null || text.isEmpty())
    {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))))
    {
      return (Serializable) in.readObject();
    }
    catch (IOException | ClassNotFoundException | IllegalArgumentException e)
    {
      throw new PersistenceException("Cannot read the result data", e);
    }
  }
}

