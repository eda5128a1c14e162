// Stand-in for the storage server's full-text index: the text of each file version, as its parsers gave it.
package com.bridelin.storageServer.search.content.index;

import java.util.HashMap;
import java.util.Map;

public final class TextIndex
{
  private static final Map<Long, String> _textByBlob = new HashMap<Long, String>();

  private TextIndex()
  {
  }

  public static synchronized void put(long blobId, String text)
  {
    _textByBlob.put(blobId, text);
  }

  public static synchronized String get(long blobId)
  {
    return _textByBlob.get(blobId);
  }

  public static synchronized void clear()
  {
    _textByBlob.clear();
  }
}
