// Stand-in for the storage server's storage filter: a transformation of stored bytes (none in the stand-in).
package com.bridelin.common.api;

public class StorageFilter
{
}
