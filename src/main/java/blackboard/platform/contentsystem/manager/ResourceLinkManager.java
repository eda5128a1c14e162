/*
 * Declares how links between course objects and content system paths are registered, looked up and
 * removed. Links are keyed by a course id, a link parent id and a resource path or id. A separate
 * linked property on a resource can be added, checked with isLinked and reconciled one at a time
 * or in bulk. Some methods work on FormattedText bodies, registering the links found in one body
 * or dropping the links that an old body has and a new body lacks.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.security.AccessException;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the links between course objects and the content system files they use.
 */
public interface ResourceLinkManager
{
  void reconcileLinkedProperty(String resourceId);

  /**
   * Bulk form of reconcileLinkedProperty, taking a Collection of resource ids.
   */
  void reconcileLinkedProperties(Collection<String> resourceIds);

  boolean containsLinkedResources(Resource resource);

  boolean containsLinkedResources(String resourceLocation);

  boolean isLinked(String resourceId);

  void addLinkedProperty(String resourceId);

  List<CSResourceLinkWrapper> getResourceLinks(String resourcePath);

  /**
   * Registers without a storage type; the overload with CSResourceLink.StorageType below sets one
   * explicitly.
   */
  void registerResourceLink(Id courseId, Id linkParentId, String resourcePath);

  void updateParentIdOfResourceLink(Id linkId, Id newParentId);

  /**
   * Repoints every link of one course from oldParentId to newParentId, where
   * updateParentIdOfResourceLink changes a single link by its own id.
   */
  void updateParentIdOfResourceLinks(Id courseId, Id oldParentId, Id newParentId);

  List<Resource> loadLinkedResourcesBySearch(CourseLinkedResourceSearch search);

  List<Course> getLinkingCoursesByLocation(String location) throws PersistenceException, AccessException;

  void unregisterResourceLinks(Id courseId, Id linkParentId);

  void assertCourseResourceLink(Resource resource, Course course) throws PersistenceException, KeyNotFoundException;

  boolean isResourceLinked(String resourcePath);

  void unregisterResourceLink(Id linkParentId, String resourcePath);

  CSResourceLink loadResourceLinkById(String id) throws KeyNotFoundException;

  void removeOldResourceLinks(FormattedText oldVtbeBody, FormattedText newVtbeBody, Id parentId) throws PersistenceException;

  /**
   * Has the same parameters as removeOldResourceLinks, but in addition to removing the links it
   * also deletes files.
   */
  void removeOldResourceLinksAndDeleteFile(FormattedText oldVtbeBody, FormattedText newVtbeBody, Id parentId) throws PersistenceException;

  /**
   * Returns a List<String> for the links registered from the body.
   */
  List<String> registerEmbeddedResourceLinks(Id courseId, Id linkParentId, FormattedText ftext);

  void registerParentOfEmbeddedHtmlResourceLinksWithoutAltProp(Id courseId, Id linkParentId, FormattedText ftext);

  void registerResourceLink(Id courseId, Id linkParentId, String resourcePath, CSResourceLink.StorageType type);

  void removeFileIfNoLinkExists(String resourcePath) throws KeyNotFoundException, PersistenceException;

  List<CSResourceLink> getResourceLinksByCourseIdAndParentId(Id courseId, Id parentId);

  /**
   * Criteria come from ResourceLinkSearch, including the OrderBy entries added in call order.
   */
  List<CSResourceLink> loadBySearch(ResourceLinkSearch search);
}
