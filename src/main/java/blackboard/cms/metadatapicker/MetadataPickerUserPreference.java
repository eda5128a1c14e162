package blackboard.cms.metadatapicker;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.manager.MetadataManager;

/**
 * How the metadata picked for an object (a content item, a discussion message or attachment) is
 * shown: in a table or in a line, and whether the values are read from the file each time (in
 * synch) or were stored when picked (static).
 */
@Table("cms_md_picker_pref")
public class MetadataPickerUserPreference extends AbstractIdentifiable implements IMetadataPickerUserPreference
{
  public static final DataType DATA_TYPE = new DataType(MetadataPickerUserPreference.class);

  /** The object the metadata is shown with; only its key is stored. */
  @Column(value = "entity_pk1", def = "entityId")
  Id _entityId;

  @Column(value = "content_area", def = "contentArea")
  MetadataManager.ContentArea _contentArea;

  @Column(value = "in_synch", def = "inSynch")
  boolean _inSynch;

  @Column(value = "metadata_format", def = "metadataFormat")
  IMetadataPickerUserPreference.FormatType _metadataFormat;

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getEntityId()
  {
    return _entityId;
  }

  public void setEntityId(Id entityId)
  {
    _entityId = entityId;
  }

  public MetadataManager.ContentArea getContentArea()
  {
    return _contentArea;
  }

  public void setContentArea(MetadataManager.ContentArea contentArea)
  {
    _contentArea = contentArea;
  }

  public boolean getInSynch()
  {
    return _inSynch;
  }

  public void setInSynch(boolean inSynch)
  {
    _inSynch = inSynch;
  }

  public IMetadataPickerUserPreference.FormatType getMetadataFormat()
  {
    return _metadataFormat;
  }

  public void setMetadataFormat(IMetadataPickerUserPreference.FormatType metadataFormat)
  {
    _metadataFormat = metadataFormat;
  }
}
