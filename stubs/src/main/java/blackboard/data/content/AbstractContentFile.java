// Stand-in for the host platform's content file base: a plain bean (stored name, link name, where it is stored, registry).
package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.data.registry.Registry;

public abstract class AbstractContentFile extends BbObject
{
  /** LOCAL: the name is a file in the course's local folder; CS: the name is a content-system reference. */
  public enum StorageType
  {
    LOCAL, CS
  }

  private String _name;
  private String _linkName;
  private StorageType _storageType = StorageType.LOCAL;
  private long _size;
  private Registry _registry = new Registry();

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  public StorageType getStorageType()
  {
    return _storageType;
  }

  public void setStorageType(StorageType storageType)
  {
    _storageType = storageType;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  public Registry getRegistry()
  {
    return _registry;
  }

  public void setRegistry(Registry registry)
  {
    _registry = registry;
  }
}

