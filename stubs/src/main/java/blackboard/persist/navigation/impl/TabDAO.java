// Stand-in for the host platform's tab DAO: keeps portal tabs in memory; none exists until one is persisted.
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.MemoryObjectStore;

import java.util.List;

public class TabDAO
{
  private static final TabDAO INSTANCE = new TabDAO();

  private final MemoryObjectStore<Tab> _tabs = new MemoryObjectStore<>(Tab.DATA_TYPE, "Tab");

  public static TabDAO get()
  {
    return INSTANCE;
  }

  public void persist(Tab tab)
  {
    _tabs.persist(tab);
  }

  public Tab loadByNavigationItem(String navigationItem) throws KeyNotFoundException
  {
    List<Tab> tabs = _tabs.loadWhere(t -> navigationItem != null && navigationItem.equals(t.getNavigationItem()));
    if (tabs.isEmpty())
    {
      throw new KeyNotFoundException("No tab for navigation item " + navigationItem);
    }
    return tabs.get(0);
  }
}
