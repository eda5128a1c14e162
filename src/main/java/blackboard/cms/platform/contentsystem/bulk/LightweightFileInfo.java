package blackboard.cms.platform.contentsystem.bulk;

import blackboard.util.StringUtil;

import java.util.Map;

/** Lightweight storage of a collected entry's name and extra attributes.
    This class is useful for performance bulk iterations through
    the contents of the CMS. It seeks to keep the caching of the directory data
    as small as possible.
 */
public class LightweightFileInfo
{
  /**
   * Package-private so BulkFileProcessor can read it directly as the name bound for paging.
   */
  String _name;
  protected Map<BulkFileProcessor.ExtraAttributes, Object> _extraAttribs;
 
  public LightweightFileInfo(String name, Map<BulkFileProcessor.ExtraAttributes, Object> extraAttribs)
  {
    _name = name;
	// Optimizations, removing empty attributes
	if(extraAttribs != null && extraAttribs.size() > 0)
	{
	  _extraAttribs = extraAttribs;
	}
	else 
	{
	  _extraAttribs = null;
	}
  }

  public String getName(String parent)
  {
	return StringUtil.isEmpty(parent) ? _name : parent + "/" + _name;
  }
  
  public Map<BulkFileProcessor.ExtraAttributes, Object> getAttributes()
  {
    return _extraAttribs;
  }
  
  public Long getCreatedDate()
  {
    if(_extraAttribs == null)
	{
	  return null;
	}
	// The casts rely on the types stored by extractAttributes: a Long for CreateDate and Strings
	// for EntryId and FileContentType.
	return (Long)_extraAttribs.get(BulkFileProcessor.ExtraAttributes.CreateDate);
  }
  
  public String getEntryId()
  {
    if(_extraAttribs == null)
    {
      return null;
    }
    return (String)_extraAttribs.get(BulkFileProcessor.ExtraAttributes.EntryId);
  }
  
  public String getFileContentType()
  {
     if(_extraAttribs == null)
     {
        return null;
     }
     return (String)_extraAttribs.get(BulkFileProcessor.ExtraAttributes.FileContentType);
  }  
}
