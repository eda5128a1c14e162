/*
 * Maps one row of cms_wf_workflow to a title and a description; the id comes from
 * AbstractIdentifiable, and each stage points back here through its workflow id.
 */
package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A workflow: an ordered set of stages, each holding tasks.
 */
@Table("cms_wf_workflow")
public class Workflow extends AbstractIdentifiable
{
  /**
   * Returned by getDataType; one shared instance serves every workflow.
   */
  public static final DataType DATA_TYPE = new DataType(Workflow.class);

  @Column(value = "title", def = "title")
  String _title;

  @Column(value = "description", def = "description")
  String _description;

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }
}
