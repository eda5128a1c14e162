// Stand-in for the host platform's course content item: a plain bean (title, body, handler, place in the course tree, files).
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class Content extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Content.class);

  private Id _courseId = Id.UNSET_ID;
  private Id _parentId = Id.UNSET_ID;
  private String _title;
  private FormattedText _body = new FormattedText();
  private String _contentHandler;
  private boolean _isFolder;
  private boolean _isFromCartridge;
  private ContentStatus _contentStatus = new ContentStatus();
  private List<ContentFile> _contentFiles = new ArrayList<>();

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId == null ? Id.UNSET_ID : parentId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public FormattedText getBody()
  {
    return _body;
  }

  public void setBody(FormattedText body)
  {
    _body = body;
  }

  /** The external handle of the content handler, e.g. "resource/x-bb-document". */
  public String getContentHandler()
  {
    return _contentHandler;
  }

  public void setContentHandler(String contentHandler)
  {
    _contentHandler = contentHandler;
  }

  public boolean getIsFolder()
  {
    return _isFolder;
  }

  public void setIsFolder(boolean isFolder)
  {
    _isFolder = isFolder;
  }

  public boolean getIsFromCartridge()
  {
    return _isFromCartridge;
  }

  public void setIsFromCartridge(boolean isFromCartridge)
  {
    _isFromCartridge = isFromCartridge;
  }

  /** The item's release status for the user it was loaded for. */
  public ContentStatus getContentStatus()
  {
    return _contentStatus;
  }

  public void setContentStatus(ContentStatus contentStatus)
  {
    _contentStatus = contentStatus;
  }

  public List<ContentFile> getContentFiles()
  {
    return _contentFiles;
  }

  public void setContentFiles(List<ContentFile> contentFiles)
  {
    _contentFiles = contentFiles == null ? new ArrayList<>() : contentFiles;
  }
}

