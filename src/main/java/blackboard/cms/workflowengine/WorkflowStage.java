/*
 * Maps one row of cms_wf_stage: the workflow it belongs to, a title, and its position among that
 * workflow's stages. WorkflowManager returns stages in position order. The protected copy
 * constructor lets WorkflowStageFull start from a stage that has already been loaded.
 */
package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One stage of a workflow. Its tasks share its id as their stage id.
 */
@Table("cms_wf_stage")
public class WorkflowStage extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowStage.class);

  @Column(value = "workflow_pk1", def = "workflowId")
  @RefersTo(Workflow.class)
  Id _workflowId;

  @Column(value = "title", def = "title")
  String _title;

  /**
   * This is the order key within the workflow. Because it is a primitive, a stage whose position
   * is never set has position 0. Nothing in this class checks that positions are unique.
   */
  @Column(value = "position", def = "position")
  int _position;

  public WorkflowStage()
  {
  }

  /**
   * Copies every field of the given stage, its id included.
   */
  protected WorkflowStage(WorkflowStage stage)
  {
    // The id is copied as well, so the copy refers to the same stored stage.
    setId(stage.getId());
    _workflowId = stage._workflowId;
    _title = stage._title;
    _position = stage._position;
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getWorkflowId()
  {
    return _workflowId;
  }

  public void setWorkflowId(Id workflowId)
  {
    _workflowId = workflowId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }
}
