package blackboard.cms.metadata;

import blackboard.cms.bridelin.BridelinUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The standards (SOG) a content-system entry is aligned to through its metadata: a metadata
 * attribute whose value is the comma-separated external ids of the standards.
 */
public class XythosMetadataToSOGRelationship
{
  private XythosMetadataToSOGRelationship()
  {
  }

  /**
   * The ids' external strings joined by ",", e.g. "_1_1,_7_1"; "" for an empty list.
   */
  public static String convertIdListToString(List<Id> ids)
  {
    List<String> parts = new ArrayList<String>();
    if (ids != null)
    {
      for (Id id : ids)
      {
        if (id != null)
        {
          parts.add(id.toExternalString());
        }
      }
    }
    return String.join(",", parts);
  }

  /**
   * Takes the given standards out of the entry's attribute. The attribute's property is removed
   * when no standard is left. The storage context is the caller's; the database connection is
   * accepted for callers that run in a transaction, the values live in the storage server only.
   */
  public static void remove(FileSystemEntry entry, Context ctx, List<Id> sogIds, String attributeName, Connection conn)
      throws PersistenceException
  {
    if (entry == null || sogIds == null || sogIds.isEmpty())
    {
      return;
    }
    try
    {
      Property prop = BridelinUtil.getBridelinProperty(MetadataManagerImpl.NAMESPACE, attributeName, entry, ctx);
      if (prop == null || prop.getValue() == null)
      {
        return;
      }
      Set<String> remaining = new LinkedHashSet<String>();
      for (String part : prop.getValue().split(","))
      {
        if (part.trim().length() > 0)
        {
          remaining.add(part.trim());
        }
      }
      boolean changed = false;
      for (Id sogId : sogIds)
      {
        changed |= remaining.remove(sogId.toExternalString());
      }
      if (!changed)
      {
        return;
      }
      if (remaining.isEmpty())
      {
        entry.deleteProperty(prop, false, ctx);
      }
      else
      {
        prop.setPropertyValue(String.join(",", remaining), true, ctx);
      }
    }
    catch (BridelinException e)
    {
      throw new PersistenceException("Could not remove alignments from " + entry.getEntryID(), e);
    }
  }
}
