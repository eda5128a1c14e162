// Stand-in for the storage server's group principal base class: the component's groups extend it.
package com.bridelin.security.api;

public abstract class GroupBase extends PrincipalBase implements Group
{
  protected GroupBase()
  {
  }
}
