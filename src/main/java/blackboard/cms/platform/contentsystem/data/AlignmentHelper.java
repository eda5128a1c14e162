package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The alignment (standards) ids of a resource are kept in the storage server as the multi-valued
 * property "sog-alignments" of the content-system namespace, so that searches can find the entries
 * aligned to given ids.
 */
public final class AlignmentHelper
{
  /** Namespace of the alignment property, the one of SearchCriterion.Namespace.Alignment. */
  public static final String ALIGN_NAMESPACE = SearchCriterion.Namespace.Alignment.getValue();

  /** Name of the alignment property, the one of SearchCriterion.Attribute.Alignment. */
  public static final String ALIGN_PROPERTY = SearchCriterion.Attribute.Alignment.getName();

  private AlignmentHelper()
  {
  }

  /**
   * Finds the definition of the alignment property, creating it (indexed, multi-valued) the first
   * time.
   */
  public static PropertyDefinition findOrCreateAlignPropertyDef(Context ctx) throws BridelinException
  {
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(ALIGN_NAMESPACE, ALIGN_PROPERTY, ctx);
    if (propDef == null)
    {
      try
      {
        propDef = PropertyDefinitionManager.createPropertyDefinitionSafe(ALIGN_NAMESPACE, // namespace
                                                                         ALIGN_PROPERTY, // propID
                                                                         PropertyDefinition.SHORT_STRING_ARRAY_TYPE, // type
                                                                         false, // system
                                                                         true, // isVisible
                                                                         true, // isModifiable
                                                                         true, // isMultiValued
                                                                         false, // isReadonly
                                                                         true, // hasIndex
                                                                         ALIGN_PROPERTY); // description
      }
      catch (DuplicatePropertyDefinitionException dfe)
      {
        // Another thread created it first.
        propDef = PropertyDefinitionManager.findPropertyDefinition(ALIGN_NAMESPACE, ALIGN_PROPERTY, ctx);
      }
    }
    return propDef;
  }

  /**
   * One criterion per alignment id: the entry's alignment property holds that id. The caller joins
   * them with AND or OR.
   *
   * @param sogIds alignment ids; empty ids are skipped
   * @return the criteria, possibly empty
   */
  public static List<SearchCriterion> buildAlignSearchWhereCondition(List<String> sogIds) throws PersistenceException
  {
    List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
    if (sogIds == null)
    {
      return criteria;
    }
    for (String sogId : sogIds)
    {
      if (StringUtil.notEmpty(sogId))
      {
        criteria.add(new SearchCriterion(SearchCriterion.Attribute.Alignment, sogId.trim(),
                                         SearchCriterion.Operator.SOME_EQUAL));
      }
    }
    return criteria;
  }
}
