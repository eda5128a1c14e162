// Stand-in for the storage server's virtual server: the one named server the store belongs to.
package com.bridelin.common.api;

public class VirtualServer
{
  public static final String DEFAULT_NAME = "DEFAULT";
  private static final VirtualServer DEFAULT = new VirtualServer(DEFAULT_NAME);

  private final String _name;

  private VirtualServer(String name)
  {
    _name = name;
  }

  public static VirtualServer getDefaultVirtualServer()
  {
    return DEFAULT;
  }

  /** The virtual server of that name; the stand-in has only the default one, which any name finds. */
  public static VirtualServer find(String name)
  {
    return DEFAULT;
  }

  public String getName()
  {
    return _name;
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
