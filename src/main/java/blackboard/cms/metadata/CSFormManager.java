package blackboard.cms.metadata;

import blackboard.platform.forms.Form;

import java.util.List;

/**
 * The metadata forms of content-system entries.
 */
public interface CSFormManager
{
  /**
   * The metadata forms made available on the entry; empty when none.
   */
  List<Form> loadAvailableFormsByEntityId(String entryId);
}
