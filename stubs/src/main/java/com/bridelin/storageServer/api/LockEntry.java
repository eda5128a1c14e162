// Stand-in for the storage server's lock entry: one lock on a file; the component only counts them.
package com.bridelin.storageServer.api;

public class LockEntry
{
}
