// Stand-in for the storage server's content parser factory base class: the plug-in that gives a parser for a file.
package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.storageServer.api.FileSystemFile;

public abstract class ContentParserFactoryBase
{
  private String _name;
  private String[] _fileExtensions = new String[0];
  private String[] _mimeTypes = new String[0];

  protected ContentParserFactoryBase()
  {
  }

  public abstract ContentParser getContentParser(FileSystemFile file);

  public String getParserFactoryName() { return _name; }
  public String[] getFileExtensions() { return _fileExtensions.clone(); }
  public String[] getMimeTypes() { return _mimeTypes.clone(); }

  void setRegistration(String name, String[] fileExtensions, String[] mimeTypes)
  {
    _name = name;
    _fileExtensions = fileExtensions == null ? new String[0] : fileExtensions.clone();
    _mimeTypes = mimeTypes == null ? new String[0] : mimeTypes.clone();
  }

  /** Whether this factory was registered for the file's MIME type or extension. */
  public boolean handles(String mimeType, String extension)
  {
    for (String m : _mimeTypes)
    {
      if (m.trim().equalsIgnoreCase(mimeType))
      {
        return true;
      }
    }
    for (String e : _fileExtensions)
    {
      if (e.trim().equalsIgnoreCase(extension))
      {
        return true;
      }
    }
    return false;
  }
}
