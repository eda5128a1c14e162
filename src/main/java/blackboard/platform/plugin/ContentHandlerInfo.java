package blackboard.platform.plugin;

/**
 * The content handlers a course content item can have, by their external handle. Handles that are
 * not listed map to Unknown.
 */
public enum ContentHandlerInfo
{
  Document("resource/x-bb-document"), //$NON-NLS-1$
  File("resource/x-bb-file"), //$NON-NLS-1$
  Folder("resource/x-bb-folder"), //$NON-NLS-1$
  Syllabus("resource/x-bb-syllabus"), //$NON-NLS-1$
  IMS("resource/x-bb-ims"), //$NON-NLS-1$
  Scorm("resource/x-bb-scorm"), //$NON-NLS-1$
  NLN("resource/x-bb-nln"), //$NON-NLS-1$
  ScholarStream("resource/x-bb-scholarstream"), //$NON-NLS-1$
  ScholarBookmark("resource/x-bb-scholarbookmark"), //$NON-NLS-1$
  RusticiScorm("resource/x-bb-rusticiscorm"), //$NON-NLS-1$
  SelfAndPeerAssessment("resource/x-bb-selfandpeerassessment"), //$NON-NLS-1$
  SafeAssign("resource/x-bb-safeassign"), //$NON-NLS-1$
  Unknown(null);

  private final String _handle;

  ContentHandlerInfo(String handle)
  {
    _handle = handle;
  }

  /**
   * @return the external handle, null for Unknown
   */
  public String getHandle()
  {
    return _handle;
  }

  /**
   * @param handle a content item's handler
   * @return the matching handler, Unknown for null or unlisted handles
   */
  public static ContentHandlerInfo fromExternalHandle(String handle)
  {
    if (handle != null)
    {
      for (ContentHandlerInfo info : values())
      {
        if (handle.equals(info._handle))
        {
          return info;
        }
      }
    }
    return Unknown;
  }
}
