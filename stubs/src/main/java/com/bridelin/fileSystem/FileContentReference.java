// Stand-in for the storage server's content reference: the Base64 of a short JSON text naming a stored blob, used instead of a copy.
package com.bridelin.fileSystem;

import com.bridelin.bb.api.storageServer.InvalidContentReferenceException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileContentReference
{
  private static final Pattern FORMAT =
      Pattern.compile("\\{\"blobId\":(\\d+),\"docStoreName\":\"([^\"]*)\",\"size\":(\\d+)\\}");

  private final long _blobId;
  private final String _docStoreName;
  private final long _size;

  public FileContentReference(long blobId, String docStoreName, long size)
  {
    _blobId = blobId;
    _docStoreName = docStoreName;
    _size = size;
  }

  /** Parses a reference: the Base64 form toString gives, or its JSON text. */
  public static FileContentReference getFileContentReferenceFromString(String str)
  {
    String text = str == null ? "" : str.trim();
    if (!text.startsWith("{"))
    {
      try
      {
        text = new String(java.util.Base64.getDecoder().decode(text), java.nio.charset.StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException e)
      {
        // not Base64: parsed as it is
      }
    }
    Matcher m = FORMAT.matcher(text);
    if (!m.matches())
    {
      throw new IllegalArgumentException("Not a content reference: " + str);
    }
    return new FileContentReference(Long.parseLong(m.group(1)), m.group(2), Long.parseLong(m.group(3)));
  }

  /** Checks that the blob still exists with the referenced size. */
  public void validateObject() throws InvalidContentReferenceException
  {
    Node n = MemoryStore.get().byBlob(_blobId);
    if (n == null)
    {
      throw new InvalidContentReferenceException("No blob " + _blobId);
    }
    for (Node.Version v : n.versions)
    {
      if (v.blobId == _blobId && (v.content == null ? 0 : v.content.length) != _size)
      {
        throw new InvalidContentReferenceException("Blob " + _blobId + " has changed size");
      }
    }
  }

  public long getBlobId() { return _blobId; }
  public String getDocStoreName() { return _docStoreName; }
  public long getSize() { return _size; }

  public String toJson()
  {
    return "{\"blobId\":" + _blobId + ",\"docStoreName\":\"" + _docStoreName + "\",\"size\":" + _size + "}";
  }

  /** The reference as stored in archives: the Base64 of its JSON text. */
  @Override
  public String toString()
  {
    return java.util.Base64.getEncoder().encodeToString(toJson().getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
}
