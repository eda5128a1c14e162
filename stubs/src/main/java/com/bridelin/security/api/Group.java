// Stand-in for the storage server's group principal interface: a principal with members.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

public interface Group extends Principal
{
  Principal[] getMembers() throws BridelinException;
}
