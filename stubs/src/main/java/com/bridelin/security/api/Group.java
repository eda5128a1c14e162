// Stand-in for the storage server's group principal interface: a principal that stands for a group.
package com.bridelin.security.api;

public interface Group extends Principal
{
}
