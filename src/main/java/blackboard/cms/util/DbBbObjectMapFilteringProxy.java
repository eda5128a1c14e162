package blackboard.cms.util;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * A filtering proxy around a {@link DbBbObjectMap}. Only the mappings whose names are in the given set are kept,
 * so the other persisted properties on a {@link blackboard.data.BbObject BbObject} read by a dynamic db mapper are
 * never populated in a deserialized object.
 */
public class DbBbObjectMapFilteringProxy extends DbBbObjectMap {

  private DbObjectMap _originalMap = null;

  /**
   * Keeps only the mappings named in filteredAttributes, in the original map's order. Names with
   * no matching mapping are ignored. No object class is passed to super, which is why
   * initObjectConstructor is emptied.
   */
  public DbBbObjectMapFilteringProxy(DbObjectMap originalMap, Set<String> filteredAttributes) {
    super(null, originalMap.getTableName());
    _originalMap = originalMap;
    List<Mapping> originalMappings = originalMap.getMappingList();
    for (Mapping mapping : originalMappings) {
      if (filteredAttributes.contains(mapping.getName())) {
        addMapping(mapping);
      }
    }

  }

  protected void initObjectConstructor() {
    // do nothing here, instances are created by the original map
  }

  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException {
    // Delegating keeps the created object of the original map's type, while only the kept mappings
    // get populated.
    return _originalMap.newObjectInstance(rst, strTableAlias);
  }

}
