/*
 * Resolves the metadata forms attached to a content-system entry. It looks the entry up by id or
 * path in a storage context that it takes and releases in its finally block, reads the entry's
 * form-list property, and loads each listed form through the form loader. Lookup, read and load
 * failures are logged as warnings rather than thrown, and the caller gets whatever forms were
 * loaded before the failure.
 */
package blackboard.cms.metadata;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.persist.Id;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.service.FormDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * The forms available on an entry are listed on the entry itself, as the comma-separated form ids
 * of its storage property "cs-metadata-forms" (namespace "blackboard.com").
 */
public class CSFormManagerImpl implements CSFormManager
{
  public static final String FORM_LIST_PROPERTY = "cs-metadata-forms";

  /**
   * Forms that cannot be loaded are skipped; an entry that cannot be read has none.
   */
  public List<Form> loadAvailableFormsByEntityId(String entryId)
  {
    List<Form> forms = new ArrayList<Form>();
    // An empty id returns before any storage context is taken, so there is nothing to release.
    if (StringUtil.isEmpty(entryId))
    {
      return forms;
    }
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(entryId, ctx);
      if (entry == null)
      {
        return forms;
      }
      Property list = BridelinUtil.getBridelinProperty(MetadataManagerImpl.NAMESPACE, FORM_LIST_PROPERTY, entry, ctx);
      if (list == null || StringUtil.isEmpty(list.getValue()))
      {
        return forms;
      }
      FormDbLoader loader = FormDbLoader.Default.getInstance();
      // For the value "_12_1, ,_15_1" the split gives three parts: the blank middle one is
      // skipped, and the other two are trimmed before loading.
      for (String formId : list.getValue().split(","))
      {
        if (StringUtil.isEmpty(formId.trim()))
        {
          continue;
        }
        try
        {
          // A form id that cannot be turned into an Id or loaded is logged and skipped, so the
          // rest of the list still loads.
          forms.add(loader.loadById(Id.generateId(Form.DATA_TYPE, formId.trim())));
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logWarning("Could not load metadata form " + formId + ": " + e.getMessage());
        }
      }
    }
    catch (Exception e)
    {
      // Forms already added before the failure stay in the returned list.
      LogServiceFactory.getInstance().logWarning("Could not read the metadata forms of " + entryId + ": " + e.getMessage());
    }
    finally
    {
      // Runs on every path inside the try, including the early returns for a missing entry or an
      // empty list.
      BridelinContextUtil.releaseContext(ctx);
    }
    return forms;
  }
}
