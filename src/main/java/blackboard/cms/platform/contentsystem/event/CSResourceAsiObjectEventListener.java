/*
 * Reacts to AsiObject lifecycle events by unregistering the resource links whose parent is a
 * deleted object. Only DELETE events do any work: the DAO loads the links by course id and object
 * id, and the link manager drops each one.
 */
package blackboard.cms.platform.contentsystem.event;

import blackboard.data.qti.asi.event.AsiObjectLifecycleEvent;
import blackboard.data.qti.asi.event.AsiObjectLifecycleEventListener;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

import java.util.List;

/**
 * Listen for AsiObject events and handle any document cleanup.
 *
 */
public class CSResourceAsiObjectEventListener implements AsiObjectLifecycleEventListener {

  @Override
  public boolean processEvent(AsiObjectLifecycleEvent event) {
    // Other event types skip the lookup entirely.
    if (event.getEventType() == BaseLifecycleEvent.EventType.DELETE ) {
      ResourceLinkManager docManager = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
      CSResourceLinkDAO dao = new CSResourceLinkDAO();
      List<CSResourceLink> links = dao.loadByCourseIdAndParentId(event.getCourseId(), event.getAsiObjectId());

      for (CSResourceLink link : links) {
        // Each link needs its own call, keyed by the object id and that link's resource id.
        docManager.unregisterResourceLink(event.getAsiObjectId(), link.getResourceId());
      }
    }
    
    // True is returned for every event, whether or not any link was found or removed.
    return true;
  }

}
