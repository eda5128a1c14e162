package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.base.FormattedText;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchPropertyFactory;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.event.ContentResourceLifecycleEventManager;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.CourseLinkedResourceSearch;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.ResourceLinkSearch;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ResourceLinkUtil;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.security.AccessException;
import blackboard.servlet.helper.FilePickerRequestHelper;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.webui.BbWebuiUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ResourceLinkManagerImpl extends ResourceLoader implements ResourceLinkManager {
    private static final String HTML_MIME_TYPE = "text/html";

    /**
     * Number of links processed on one Bridelin context before it is rolled back.
     */
    private static final int XY_CONTEXT_BATCH_SIZE = 25;

    private static final Pattern VTBE_EMBEDDED_CS_WEBDAV_LINK_PREFIX_PATTERN = Pattern.compile("bbcswebdav(.+)");

    /**
     * Only href and src attributes are scanned for embedded links.
     */
    private static final List<String> TAG_ATTR_FOR_VTBE_EMBEDDED_CS_WEBDAV_LINK = new ArrayList<>(Arrays.asList("href", "src"));

    public void reconcileLinkedProperty(String resourceId) {
        reconcileLinkedProperties(Arrays.asList(resourceId));
    }

    /**
     * Check if there are no more references to the resource ID in CS
     * and remove the "linked" property if there aren't any
     */
    @Override
    public void reconcileLinkedProperties(final Collection<String> resourceIds) {
        BridelinContextExecutor.execute((final Context context) -> {
            for (final String resourceId : resourceIds) {
                final CSResourceLinkDAO dao = new CSResourceLinkDAO();
                // The "linked" property is cleared only when no link row refers to the resource
                // any more.
                if (!dao.existsByResourceId(resourceId)) {
                    removeLinkedProperty(resourceId, context);
                }
            }

            return null;
        }, true);
    }

    @Override
    public boolean containsLinkedResources(Resource resource) {
        return containsLinkedResources(resource.getLocation());
    }

    public boolean containsLinkedResources(String resourceLocation) {
        final List<SearchCriterion> scList = new ArrayList<>();
        // Match entries under the location whose LinkedByLocation flag is "true".
        scList.add(new SearchCriterion(SearchCriterion.Attribute.FullPath, SearchPropertyFactory.formatWildcard(resourceLocation, 1), SearchCriterion.Operator.LIKE));
        scList.add(new SearchCriterion(SearchCriterion.Attribute.LinkedByLocation, "true", SearchCriterion.Operator.EQUALS));
        final DaslQuery dasl = new DaslQuery(scList);
        dasl.setFrom(resourceLocation);
        Context ctx = null;
        try {
            ctx = BridelinContextUtil.getContext();
            BridelinContextUtil.overrideSecurityManager(ctx);
            // limit the query to a single result
            dasl.setRange(new DaslQuery.Range(1, 1));
            List<FileSystemEntry> filesThatMightHaveLinks = DaslQuery.executeDASL(dasl, ctx);
            return hasOneOrMorelinks(filesThatMightHaveLinks);
        } catch (Exception exc) {
            throw new RuntimeException("Check for linked resources failed", exc);
        } finally {
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
        }
    }

    private boolean hasOneOrMorelinks(List<FileSystemEntry> filesToCheck) {
        // Null or empty results mean no links.
        if (CollectionUtils.isEmpty(filesToCheck)) {
            return false;
        }
        CSResourceLinkDAO linkDAO = new CSResourceLinkDAO();
        for (FileSystemEntry file : filesToCheck) {
            // Entry names are turned into permanent ids, because link rows are keyed by permanent
            // id.
            if (linkDAO.existsByResourceId(getPermanentIdFromResourcePath(file.getName()))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Loads the fileSystemEntry for the given resourceId, clears its 'linked'
     * property and fires an unlinked event.
     *
     * @param resourceId
     * @param context
     * @throws BridelinException
     */
    private void removeLinkedProperty(String resourceId, Context context) throws BridelinException {
        FileSystemEntry entry = BridelinFileSystemUtil.loadFileSystemEntryByRequest(resourceId, context);
        // An entry that cannot be loaded is skipped, and no unlinked event is fired.
        if (entry != null) {
            BridelinUtil.setBridelinProperty("blackboard.com", "linked", false, entry, context);
            ContentResourceLifecycleEventManager manager = (ContentResourceLifecycleEventManager) ContentResourceLifecycleEventManager.Factory.getInstance();
            manager.fireUnlinked(resourceId, null);
        }
    }

    @Override
    public boolean isLinked(String resourceId) {
        Context context = null;
        try {
            context = BridelinContextUtil.getContext();

            PropertyDefinition linkedPropDef = PropertyDefinitionManager.findPropertyDefinition("blackboard.com", "linked", context);

            FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(resourceId, context);

            BooleanProperty prop = (BooleanProperty) entry.getProperty(linkedPropDef, false, context);

            // A missing property means not linked. Any failure, including a missing entry, is
            // logged and also reported as not linked.
            if (prop == null) {
                return false;
            }

            return prop.getBooleanValue();
        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("ResourceLinkManager failure", e);
            return false;
        } finally {
            BridelinContextUtil.releaseContext(context);
        }
    }

    @Override
    public void addLinkedProperty(String resourceId) {
        Context context = null;
        try {
            context = BridelinContextUtil.getContext();
            BridelinContextUtil.overrideSecurityManager(context);

            FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(resourceId, context);

            BridelinUtil.setBridelinProperty("blackboard.com", "linked", true, entry, context);
        } catch (Exception e) {
            // Only Bridelin failures roll the context back. Every failure is logged and swallowed.
            if (e instanceof BridelinException) {
                BridelinContextUtil.rollbackContext(context);
            }

            LogServiceFactory.getInstance().logError("PopulateLinkedContentManager failure", e);
        } finally {
            BridelinContextUtil.releaseContext(context);
            BridelinContextUtil.restoreSecurityManager(context);
        }
    }

    public List<CSResourceLinkWrapper> getResourceLinks(String resourcePath) {
        return loadResourceLinksForResource(getPermanentIdFromResourcePath(resourcePath));
    }

    @VisibleForTesting
    protected String getPermanentIdFromResourcePath(String resourcePath) {
        // A value that is already a permanent id is returned as it is. Otherwise the document is
        // loaded by path.
        if (ResourceUtil.isPermanentId(resourcePath)) {
            return resourcePath;
        }

        Resource res = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(resourcePath);
        return res.getPermanentId();
    }

    public void registerResourceLink(Id courseId, Id linkParentId, String resourcePath) {
        registerResourceLink(courseId, linkParentId, resourcePath, CSResourceLink.StorageType.PUBLIC);
    }

    public void updateParentIdOfResourceLink(final Id linkId, final Id newParentId) {

        final CSResourceLinkDAO dao = new CSResourceLinkDAO();

        // Invalid ids make this a silent no-op.
        if (!Id.isValidPkId(linkId) || !Id.isValidPkId(newParentId)) {
            return;
        }

        try {
            final CSResourceLink resourceLink = (CSResourceLink) dao.loadById(linkId);

            // Nothing is written if the parent is unchanged. If the new parent already has an
            // equal link, the save writes nothing and this row keeps its old parent.
            if (!resourceLink.getParentId().equals(newParentId)) {
                resourceLink.setParentId(newParentId);

                saveResourceLink(resourceLink, false);
            }
        } catch (final PersistenceException | PersistenceRuntimeException e) {
            LogServiceFactory.getInstance().logError(
                    "Failed to update the parent id for the resource link with id: " + linkId, e);
        }
    }

    public void updateParentIdOfResourceLinks(final Id courseId, final Id oldParentId, final Id newParentId) {

        List<CSResourceLink> resourceLinks = null;
        final CSResourceLinkDAO dao = new CSResourceLinkDAO();

        // Any invalid id makes this a silent no-op.
        if (!Id.isValidPkId(courseId) || !Id.isValidPkId(oldParentId) || !Id.isValidPkId(newParentId)) {
            return;
        }

        try {
            resourceLinks = dao.loadByCourseIdAndParentId(courseId, oldParentId);

            if (CollectionUtils.notEmpty(resourceLinks)) {
                for (final CSResourceLink resourceLink : resourceLinks) {
                    try {
                        resourceLink.setParentId(newParentId);

                        // False means an equal link already exists under the new parent. This row
                        // is deleted instead, so the parent ends up with one link to that
                        // resource.
                        if (!saveResourceLink(resourceLink, false)) {
                            dao.deleteById(resourceLink.getId());
                        }
                    } catch (RuntimeException rEx) {
                        LogServiceFactory.getInstance()
                                .logError(
                                        "Failed to update the parent id for the resource link with id: " + resourceLink.getId(), rEx);
                    } catch (PersistenceException pEx) {
                        LogServiceFactory.getInstance()
                                .logError(
                                        "Failed to update the parent id for the resource link with id: " + resourceLink.getId(), pEx);
                    }
                }
            }
        } catch (PersistenceRuntimeException pre) {
            LogServiceFactory.getInstance()
                    .logError(
                            "Failed to update resource link(s) with course id: " + courseId + " and parentId: " + oldParentId, pre);
        }
    }

    public List<Resource> loadLinkedResourcesBySearch(CourseLinkedResourceSearch search) {
        List<CSResourceLink> links = loadBySearch(search.buildResourceLinkSearch());
        // consecutive links to the same resource are skipped
        String lastLinkXid = null;
        String lastAddedResourceXid = null;
        String currentResourceXid;
        String currentLinkXid;
        List<Resource> returnResources = new ArrayList<>();
        FileSystemEntry xfse;
        boolean overridesSecurity = false;
        Context xCtx = null;
        // The context is rolled back after a read error or after every XY_CONTEXT_BATCH_SIZE links.
        int batchProcessedCount = 0;
        boolean hasErrored = false;
        try {
            xCtx = BridelinContextUtil.getContext();
            overridesSecurity = FileSystemEntryUtil.augmentXyContextWithFSViewEntitlement(xCtx);

            for (CSResourceLink link : links) {
                // Roll back the Bridelin context after every XY_CONTEXT_BATCH_SIZE links, and also
                // before the next link whenever the previous one hit a read error. The counter is
                // raised before the duplicate check, so skipped links count toward the batch too.
                // With a batch size of 25, the 26th link triggers a rollback and starts a new
                // batch at 1.
                if (batchProcessedCount >= XY_CONTEXT_BATCH_SIZE || hasErrored) {
                    BridelinContextUtil.rollbackContext(xCtx);
                    hasErrored = false;
                    batchProcessedCount = 0;
                }

                batchProcessedCount++;
                currentLinkXid = ResourceLinkUtil.getLinkXid(link);
                // Only adjacent duplicates are skipped, because just the previous link id is kept.
                // The same id appearing again further down the list is looked up again.
                if (!StringUtil.isEmpty(lastLinkXid) && lastLinkXid.equals(currentLinkXid)) {
                    continue;
                }
                lastLinkXid = currentLinkXid;

                try {
                    xfse = BridelinFileSystemUtil.findFileSystemEntryByRequest(currentLinkXid, xCtx);
                    // include this check because we do not want any file or directory that user cannot read
                    if (!xCtx.isEntryReadable(xfse)) {
                        continue;
                    }

                    // ignore this link if it is not desired for search
                    if (search.getType() != null &&
                            ((search.getType() == Resource.Type.FILE && xfse instanceof FileSystemDirectory) ||
                                    (search.getType() != Resource.Type.FILE && xfse instanceof FileSystemFile))) {
                        continue;
                    }

                    Resource proxy = getResourceInstance(xfse);

                    // do not return "resource" if there is already an "alias" of same "resource"
                    currentResourceXid = ResourceUtil.getResourceXid(proxy, null);
                    // As with link ids, only a resource equal to the last one added is dropped. An
                    // alias of an earlier, non-adjacent resource is still returned.
                    if (!StringUtil.isEmpty(lastAddedResourceXid) && lastAddedResourceXid.equals(currentResourceXid)) {
                        continue;
                    }

                    lastAddedResourceXid = currentResourceXid;

                    returnResources.add(proxy);
                } catch (FileSystemException | EntryReadException fsee) {
                    // A read failure skips only this link. The flag makes the next iteration roll
                    // the context back before reusing it. Any other BridelinException aborts the
                    // whole search.
                    hasErrored = true;
                } catch (BridelinException xe) {
                    throw new RuntimeException("An unexpected error occurred while accessing the file system.", xe);
                }
            }
        } finally {
            BridelinContextUtil.releaseContext(xCtx);
            // Restore the security manager only when augmenting the context reported that it
            // changed it.
            if (overridesSecurity) {
                BridelinContextUtil.restoreSecurityManager(xCtx);
            }
        }
        return returnResources;
    }

    public List<Course> getLinkingCoursesByLocation(String location) throws PersistenceException, AccessException {
        // The entitlement is checked before any resource or link is loaded.
        if (!FileSystemEntryUtil.hasFSViewEntitlement()) {
            throw new AccessException("Access to linking courses is not permitted.", "bbcms.cs.fileSystem.REST.VIEW");
        }
        List<Course> returnCourses = new ArrayList<>();
        Resource resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentWithAdminContext(location);

        if (resource == null) {
            throw new KeyNotFoundException("Specified resource could not be loaded.");
        }

        CSResourceLinkDAO linkDAO = new CSResourceLinkDAO();
        ResourceLinkSearch search;
        String currentCourseId;
        String lastCourseId = null;
        Course course;
        Integer version = null;
        if (resource instanceof ResourceFile) {
            ResourceFile file = (ResourceFile) resource;
            Integer urlVersion = ResourceUtil.getVersionFromLocation(location);
            boolean isCoreConstructed = ResourceUtil.isCoreConstructedURL(location);
            // If the file reports version -1, the version stays null. Otherwise a version in the
            // location wins. Failing that, the file's own version is used only for a
            // core-constructed URL, else null. For example, a location carrying version 3 gives 3.
            // A core-constructed location with no version on a file at version 5 gives 5.
            version = file.getVersion() == -1 ? null : (urlVersion != null ? urlVersion : (isCoreConstructed ? Integer.valueOf(file.getVersion()) : null));
        }

        search = new ResourceLinkSearch(ResourceUtil.getResourceIdFromPermanentId(resource.getPermanentId()), version);
        search.setCourseIdNotNull(true);
        // Ordering by course id puts all links of one course next to each other. The last-course
        // check below relies on that to return each course once.
        search.addOrderBy(new ResourceLinkSearch.OrderBy(ResourceLinkSearch.OrderByField.CourseId, true));
        search.setStorageType(CSResourceLink.StorageType.PUBLIC);
        List<CSResourceLink> links = linkDAO.loadBySearch(search);
        for (CSResourceLink link : links) {
            currentCourseId = link.getCourseId().toExternalString();
            if (!StringUtil.isEmpty(lastCourseId) && lastCourseId.equals(currentCourseId)) {
                continue;
            }
            lastCourseId = currentCourseId;
            try {
                // A link whose course can no longer be loaded is left out instead of failing the
                // whole list.
                course = CourseDbLoader.Default.getInstance().loadById(link.getCourseId());
                returnCourses.add(course);
            } catch (KeyNotFoundException knfe) {
                // do  not add link if we cannot find the course
            }
        }
        return returnCourses;
    }

    @Override
    public void unregisterResourceLinks(final Id courseId, final Id linkParentId) {
        try {
            final CSResourceLinkDAO dao = new CSResourceLinkDAO();
            List<CSResourceLink> links;
            // Links are loaded before the matching delete so their resource ids are still known
            // afterwards. With a valid course id, an invalid parent id widens the delete to the
            // whole course. Without a valid course id, links are selected by parent id alone.
            if (Id.isValid(courseId)) {
                links = dao.loadByCourseIdAndParentId(courseId, Id.isValid(linkParentId) ? linkParentId : null);
                if (Id.isValid(linkParentId)) {
                    dao.deleteByCourseIdAndParentId(courseId, linkParentId);
                } else {
                    dao.deleteByCourseId(courseId);
                }
            } else {
                links = dao.loadByParentId(linkParentId);
                dao.deleteByParentId(linkParentId);
            }
            if (CollectionUtils.isEmpty(links)) {
                return;
            }
            // The set drops repeated resource ids before they are joined with commas into the task
            // arguments.
            final HashSet<String> resourceIds = new HashSet<String>();
            for (final CSResourceLink link : links) {
                resourceIds.add(link.getResourceId());
            }
            // Reconciling the "linked" property is left to a queued task instead of being done
            // inline. The title key depends on whether the course id or the parent id is valid,
            // with a generic key when neither is.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    final QueueTask task = new QueueTask();
                    String title = "cs_content|resource.link.reconciler.course";
                    if (Id.isValid(courseId)) {
                        title = "cs_content|resource.link.reconciler.course.name|" + courseId.toExternalString();
                    } else if (Id.isValid(linkParentId)) {
                        title = "cs_content|resource.link.reconciler.course.content|" + linkParentId.toExternalString();
                    }
                    task.setTitle(title);
                    task.setType(ResourceLinkReconciler.TASK_TYPE);
                    task.setArguments(StringUtil.join(resourceIds, ","));
                    QueuedTaskManagerFactory.getInstance().addTask(task);
                    return null;
                }
            });
        } catch (RuntimeException | PrivilegedActionException e) {
            LogServiceFactory.getInstance().logError(
                    "Failed to unregister link to resource for entity: " + linkParentId.toString(), e);
        }
    }

    /**
     * Checks that the resource exists in the course or is linked to the course.
     *
     * @throws KeyNotFoundException if neither check succeeds
     */
    @Override
    public void assertCourseResourceLink(Resource resource, Course course) throws PersistenceException, KeyNotFoundException {
        // 1. Check if resource exists as a Document in the course.
        // 2. Check if resource exists as a Resource Link to Course.
        // If it fails, throw!
        CSResourceLinkDAO linkDAO = new CSResourceLinkDAO();
        if (resource instanceof ResourceFile) {
            ResourceFile file = (ResourceFile) resource;
            // Three checks are made: whether the file is stored in the course, whether a link uses
            // its resource id with version 0, and whether a link uses its permanent id with the
            // file's version. Only when all three fail is the resource rejected.
            if (!ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().resourceExists(course, file.getLocation()) &&
                    !linkDAO.existsByCourseIdAndResourceId(course.getId(),
                            ResourceUtil.getResourceIdFromPermanentId(file.getPermanentId()), 0) &&
                    !linkDAO.existsByCourseIdAndResourceId(course.getId(), resource.getPermanentId(), file.getVersion())) {
                throw new KeyNotFoundException("Specified resource could not be loaded.");
            }
        } else if (!ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().resourceExists(course, resource.getLocation()) &&
                !linkDAO.existsByCourseIdAndResourceId(course.getId(), resource.getPermanentId(), 0)) {
            throw new KeyNotFoundException("Specified resource could not be loaded.");
        }
    }

    /**
     * Does the given location appear as a link inside Bb at all?
     *
     * @param resourcePath
     * @return true if the resource has any CSResourceLink objects associated
     * with it, regardless of storage type.
     */
    public boolean isResourceLinked(String resourcePath) {
        Resource res = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentWithAdminContext(resourcePath);
        if (res == null) {
            return false;
        }
        return containsLinkedResources(res);
    }

    @Override
    public void unregisterResourceLink(final Id linkParentId, final String resourcePath) {
        if (!Id.isValidPkId(linkParentId)) {
            LogServiceFactory.getInstance().logError(
                    "Failed to register link to a resource due to invalid pkId: " + (linkParentId == null ? "null" : linkParentId.toString()));
            return;
        }
        try {
            // The returned key is unused. This call only lets a parent id of an unregistered
            // entity type fail before anything is deleted.
            EntityTypeRegistryFactory.getInstance().getKey(linkParentId.getDataType());
            final CSResourceLinkDAO dao = new CSResourceLinkDAO();
            final ResourceURL resourceUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                    .parseResourceLocation(resourcePath);
            final String permanentId = resourceUrl.getPermanentId();
            if (StringUtil.notEmpty(permanentId)) {
                // Delete the link row first so reconciling sees whether any other link to the
                // resource remains. If none does, the "linked" property is cleared.
                dao.deleteByParentIdAndResourceId(linkParentId, permanentId, resourceUrl.getVersion());
                reconcileLinkedProperty(permanentId);
            } else {
                LogServiceFactory.getInstance().logError(
                        "Failed to unregister link to resource for entity: [" + linkParentId.toString() + "] with resourcePath: ["
                                + resourcePath + "] because no resource could be identified from the path.");
            }
        } catch (RuntimeException e) {
            LogServiceFactory.getInstance().logError(
                    "Failed to unregister link to resource for entity: " + linkParentId.toString(), e);
        }
    }

    /**
     * Given formatted text, returns a list of the Bridelin webdav link paths
     * currently found in the text.
     *
     * @param ftext
     * @return the list of Bridelin link paths found in {@code ftext}.
     */
    private Collection<String> parseWebdavLinks(FormattedText ftext) {
        // Passing null keeps links both with and without an alt attribute.
        final Map<Boolean, List<Map.Entry<String, String>>> webdavLinksByAltProp = parseWebdavLinksByAltProp(ftext, null);
        final List<Map.Entry<String, String>> flatD1 = webdavLinksByAltProp.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        final List<String> flatD2 = flatD1.stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        return flatD2;
    }

    /**
     * Utility method to extract the set of Bridelin ids from input text.
     *
     * @param vtbeBody
     * @return A set of the permanent ids of the linked resources.
     */
    private Set<String> getBridelinIds(FormattedText vtbeBody) {
        Collection<String> resourcePathList;
        List<String> resourceXIDList;

        resourcePathList = parseWebdavLinks(vtbeBody);

        resourceXIDList = new ArrayList<String>();
        final NavigationManagerImpl navMgrImpl = (NavigationManagerImpl)ContentSystemServiceExFactory.getInstance()
                .getNavigationManager();
        for (String resourcePath : resourcePathList) {
            resourceXIDList.add(navMgrImpl.parseResourceLocation(resourcePath).getPermanentId());
        }
        // The set removes repeats, so each linked resource is handled once per body.
        return new HashSet<String>(resourceXIDList);
    }

    public CSResourceLink loadResourceLinkById(String id) throws KeyNotFoundException {
        final CSResourceLinkDAO dao = new CSResourceLinkDAO();
        try {
            // KeyNotFoundException is caught first so it reaches the caller unwrapped. Every other
            // PersistenceException becomes unchecked.
            return (CSResourceLink) dao.loadById(Id.generateId(CSResourceLink.DATA_TYPE, id));
        } catch (KeyNotFoundException knf) {
            throw knf;
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Remove Content System resource links from the old VTBE body, based on set difference between the old and new Bridelin ids.
     *
     * @param oldVtbeBody
     * @param newVtbeBody
     * @param parentId
     * @throws PersistenceException
     */
    public void removeOldResourceLinks(final FormattedText oldVtbeBody,
                                       final FormattedText newVtbeBody,
                                       final Id parentId)
            throws PersistenceException {
        removeOldResourceLinks(oldVtbeBody, newVtbeBody, parentId, false, false);
    }

    /**
     * In addition to removeOldResourceLinks(), deletes a removed file if it is in the Ultra course managed folder
     * and there are no other references to it.
     */
    public void removeOldResourceLinksAndDeleteFile(final FormattedText oldVtbeBody,
                                                    final FormattedText newVtbeBody,
                                                    final Id parentId)
            throws PersistenceException {
        // Both flags are set: unreferenced removed files are deleted, but only those in the Ultra
        // course managed folder.
        removeOldResourceLinks(oldVtbeBody, newVtbeBody, parentId, true, true);
    }

    /**
     * Remove CS resource links from the oldVTBEBody that are not found in the newVTBEBody from the system.
     *
     * @param oldVtbeBody
     * @param newVtbeBody
     * @param parentId
     * @param deleteFileIfNotUsed
     * @param checkFileInManagedFolderBeforeDeletion whether only files in the Ultra course managed folder are deleted.
     * @throws PersistenceException
     */
    private void removeOldResourceLinks(final FormattedText oldVtbeBody,
                                        final FormattedText newVtbeBody,
                                        final Id parentId,
                                        boolean deleteFileIfNotUsed,
                                        boolean checkFileInManagedFolderBeforeDeletion)
            throws PersistenceException {

        final Set<String> oldResourceXIDList = getBridelinIds(oldVtbeBody);
        final Set<String> newResourceXIDList = getBridelinIds(newVtbeBody);
        final CSResourceLinkDAO dao = new CSResourceLinkDAO();

        // If the old body has no content system links, nothing can have been removed.
        if (oldResourceXIDList.isEmpty()) {
            return;
        }

        ResourceURL resourceUrl;
        final NavigationManagerImpl navMgrImpl = (NavigationManagerImpl)ContentSystemServiceExFactory.getInstance()
                .getNavigationManager();
        final DocumentManager docMgr =ContentSystemServiceFactory.getInstance().getDocumentManager();
        for (String oldResourceXID : oldResourceXIDList) {
            // Ids still present in the new body keep their links.
            if (newResourceXIDList.contains(oldResourceXID)) {
                continue;
            }

            // only unregister when a matching resource link exists
            resourceUrl = navMgrImpl.parseResourceLocation(oldResourceXID);
            // Only unregister when this parent really has such a link. This also avoids a
            // reconcile pass for ids that were never registered.
            if (!dao.loadByParentIdAndResourceIdAndRevisionId(parentId, oldResourceXID, resourceUrl.getVersion())
                    .isEmpty()) {
                unregisterResourceLink(parentId, oldResourceXID);
            }

            if (deleteFileIfNotUsed) {
                boolean passesManagedFolderCheck = true;
                // Without the managed-folder check, any unreferenced file removed from the body is
                // deleted.
                if (checkFileInManagedFolderBeforeDeletion) {
                    Resource oldResource = docMgr.loadResource(oldResourceXID);
                    passesManagedFolderCheck = ResourceUtil.isResourceInUltraCourseManagedFolder(oldResource);
                }

                // This is checked after unregistering, so the link just removed no longer counts.
                // The file is deleted only if no link row anywhere refers to it.
                boolean noResourceLinks = dao.loadWrapperByResourceId(oldResourceXID).isEmpty();

                if (passesManagedFolderCheck && noResourceLinks) {
                    silentDeleteFile(oldResourceXID);
                }
            }
        }

    }

    private List<CSResourceLinkWrapper> loadResourceLinksForResource(String permanentId) {
        List<CSResourceLinkWrapper> links = new ArrayList<>();
        CSResourceLinkDAO dao = new CSResourceLinkDAO();

        links.addAll(dao.loadWrapperByResourceId(permanentId));

        return links;
    }

    /**
     * <p>
     * Register resource links in the given HTML factory text asset. This will result to an update of {@link blackboard.platform.contentsystem.data.CSResourceLink}.
     * <p>
     * It also registers links to HTML file resource and its direct children if the {@code alt} attribute is NOT included in the embedded resource link URL.
     *
     * @param courseId the course id
     * @param linkParentId the id of the object associated with the given resource
     * @param ftext formatted text to be parsed
     * @return List of newly registered links
     */
    public List<String> registerEmbeddedResourceLinks(final Id courseId, final Id linkParentId, final FormattedText ftext) {
        // Null or plain-text bodies register nothing and return an empty list.
        if (null == ftext || FormattedText.Type.PLAIN_TEXT == ftext.getType()) {
            return Collections.emptyList();
        }

        final Map<Boolean, List<Map.Entry<String, String>>> webdavLinksByAltProp = parseWebdavLinksByAltProp(ftext, null);
        final List<Map.Entry<String, String>> resourcePathList = webdavLinksByAltProp.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        final List<Map.Entry<String, String>> rssourcePathListToRegister = new ArrayList<>();
        // Each parsed path is looked up first. Only paths that resolve to an existing resource are
        // registered; the rest are logged at debug level and skipped.
        for(Map.Entry<String, String> rsourcePath : resourcePathList) {
            //Check Bridelin IDs existence in the filesystem.
            //Iterate and confirm Bridelin IDs are present in the system, only then enqueue them for registering.
            String bridelinId = rsourcePath.getValue();
            //Strip the /xid- prefix from bridelinId to make compatible with getBridelinIdUrl() call
            if (bridelinId.startsWith("/xid-")) {
                // getBridelinIdUrl expects the bare id, so the "/xid-" prefix is removed. Paths
                // without that prefix are passed on unchanged.
                bridelinId = bridelinId.substring("/xid-".length());
            }
            final String bridelinIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                    .getBridelinIdUrl(bridelinId);
            final Resource resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                    .getDocument(bridelinIdUrl);
            if (null != resource) {
                rssourcePathListToRegister.add(rsourcePath);
            } else {
                LogServiceFactory.getInstance().logDebug("The Bridelin entry not found for Bridelin id: " +
                        bridelinId);
            }
        }
        final List<String> flattenedResourcePathListToRegister = rssourcePathListToRegister
                .stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        for (final String resourcePath : flattenedResourcePathListToRegister) {
            registerResourceLink(courseId, linkParentId, resourcePath, CSResourceLink.StorageType.PUBLIC);
        }

        /*
         * If alt attribute does not exist, it might be an embedded HTML hyperlink resource.
         */
        if (null != webdavLinksByAltProp.get(Boolean.FALSE)) {
            //Eliminate Bridelin IDs that are not in the filesystem.
            webdavLinksByAltProp.get(Boolean.FALSE).retainAll(rssourcePathListToRegister);
        }
        registerParents(courseId, linkParentId, webdavLinksByAltProp);


        // Only the paths that were found and registered are returned, in document order, with
        // repeats kept.
        return flattenedResourcePathListToRegister;
    }

    /**
     * Register links to HTML resource and its direct children if {@code alt} attribute is NOT included in the embedded resource link URL.
     * @param courseId Course Object ID
     * @param linkParentId ID of the object associated with the link
     * @param ftext FormattedText containing the HTML input
     */
    public void registerParentOfEmbeddedHtmlResourceLinksWithoutAltProp(
            final Id courseId,
            final Id linkParentId,
            final FormattedText ftext) {

        // Null or plain-text bodies register nothing.
        if (null == ftext || FormattedText.Type.PLAIN_TEXT == ftext.getType()) {
            return;
        }

        registerParents(courseId, linkParentId, parseWebdavLinksByAltProp(ftext, false));
    }

    /**
     * @param ftext FormattedText containing the HTML input
     * @param altAttribute Statement returned in map is dependent of this argument.
     *     If "null", then Boolean.FALSE, Boolean.TRUE statement included in the map.
     *     Otherwise, if one of those fails the condition, the object is not included in the returned map.
     * @return Map where the key: Boolean statement and value: List of parsed path elements.
     *     Key: Boolean by alt attribute from tag
     */
    protected Map<Boolean, List<Map.Entry<String, String>>> parseWebdavLinksByAltProp(final FormattedText ftext, final Boolean altAttribute) {
        final Map<Boolean, List<Map.Entry<String, String>>> resourcePathListByAltProp = new HashMap<>();

        // Null or empty text gives an empty map, with neither key present.
        if (null == ftext) {
            return resourcePathListByAltProp;
        }

        final String htmlText = ftext.getFormattedText();

        if (StringUtil.isEmpty(htmlText)) {
            return resourcePathListByAltProp;
        }

        final Document doc = Jsoup.parse(htmlText);

        for (String attrName : TAG_ATTR_FOR_VTBE_EMBEDDED_CS_WEBDAV_LINK) {
            // The pattern is not anchored and find() is used, so "bbcswebdav" may appear anywhere
            // in the attribute value. Group 1 is everything after it. For example, src
            // "/bbcswebdav/xid-123_1" yields "/xid-123_1".
            for (final Element elem : doc.getElementsByAttributeValueMatching(attrName, VTBE_EMBEDDED_CS_WEBDAV_LINK_PREFIX_PATTERN)) {
                final Matcher matcher = VTBE_EMBEDDED_CS_WEBDAV_LINK_PREFIX_PATTERN.matcher(elem.attr(attrName));
                if (matcher.find()) {
                    final boolean propExists = elem.hasAttr("alt");
                    // With a non-null altAttribute, elements whose alt presence differs are
                    // skipped. With null, both kinds are kept under their own key.
                    if (null != altAttribute && !altAttribute.equals(propExists)) {
                        continue;
                    }

                    // Map keys are only ever TRUE or FALSE, and a key is present only if at least
                    // one element matched it.
                    List<Map.Entry<String, String>> resourcePathList = resourcePathListByAltProp.get(propExists);
                    if (null == resourcePathList) {
                        resourcePathList = new ArrayList<>();
                        resourcePathListByAltProp.put(propExists, resourcePathList);
                    }

                    // The key is the tag name, which registerParents uses to pick hyperlinks. The
                    // value is the path after "bbcswebdav".
                    resourcePathList.add(
                            new AbstractMap.SimpleImmutableEntry<String, String>(elem.tagName(), matcher.group(1)));
                }
            }
        }

        return resourcePathListByAltProp;
    }

    /**
     * @param courseId The Ultra course Id
     * @param linkParentId The owner content or announcement of this link, specially if there are more links in the same description
     * @param webdavLinksByAltProp The list of embedded links, with "alt" attribute and without "alt" attribute
     *
     */
    private void registerParents(
            final Id courseId,
            final Id linkParentId,
            final Map<Boolean, List<Map.Entry<String, String>>> webdavLinksByAltProp) {
        final List<Map.Entry<String, String>> webdavLinksWithoutAltProp = webdavLinksByAltProp.get(false);
        if (null == webdavLinksWithoutAltProp) {
            return;
        }

        // Only anchor tags count, matched case-insensitively. Embedded images and similar src
        // links without alt are not treated as HTML hyperlinks.
        final List<String> resourcePathForHyperlinks = webdavLinksWithoutAltProp
                .stream()
                .filter(mapEntry -> mapEntry.getKey().equalsIgnoreCase("a"))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        for(final String resourcePath : resourcePathForHyperlinks) {
            registerLinkToHtmlResourceParent(courseId, linkParentId, resourcePath);
        }
    }

    /**
     * If the embedded HTML hyperlink resource in a VTBE requires permission for its direct children, add the link and set the permission.
     * @param courseId
     * @param linkParentId
     * @param resourcePath The Bridelin path, as returned by parseWebdavLinksByAltProp(). Only paths starting with "/xid-" are handled.
     */
    private void registerLinkToHtmlResourceParent (
            final Id courseId,
            final Id linkParentId,
            final String resourcePath) {
        // Make sure the Bridelin resource path starts with "/xid-"
        if (!resourcePath.startsWith("/xid-")) {
            return;
        }

        // Remove string "/xid-" to make the resoure path to be compatible with NavigationManagerImpl.getBridelinIdUrl()
        final String bridelinId = resourcePath.substring("/xid-".length());
        final String bridelinIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getBridelinIdUrl(bridelinId);

        final DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        // Check the Bridelin entry by the Bridelin url
        final Resource resource = docMgr.getDocument(bridelinIdUrl);
        // Check the existence Bridelin entry of the parent by the Bridelin url ResourcePath
        final Resource parentResource = null == resource ? null : docMgr.getDocument(resource.getParentPath());

        // Nothing is registered unless both the entry and its parent folder can be loaded.
        if (null == resource || null == parentResource) {
            LogServiceFactory.getInstance().logDebug("Either the Bridelin entry or its parent entry was not found. Bridelin id: " +
                    bridelinId);
            return;
        }

        // A non-file resource keeps the empty type and so never matches HTML.
        String fileType = "";
        if ( resource instanceof ResourceFile ) {
            fileType = ((ResourceFile) resource).getMimeType();
        }
        // contains() also matches types with parameters, such as "text/html; charset=UTF-8".
        if (fileType.contains(HTML_MIME_TYPE)) {
            // Apply CsPermissionOption.AllFilesInFolder permissions for the linked HTML file
            FilePickerRequestHelper.processPermissions(FilePickerRequestHelper.CsPermissionOption.AllFilesInFolder, bridelinId,
                    null, linkParentId, courseId);
        }
    }

    @Override
    public void registerResourceLink(final Id courseId, final Id linkParentId, final String resourcePath, CSResourceLink.StorageType type) {
        if (!Id.isValidPkId(linkParentId)) {
            LogServiceFactory.getInstance().logError(
                    "Failed to register link to a resource (" + resourcePath + ") due to invalid pkId: " + (linkParentId == null ? "null" : linkParentId.toString()));
            return;
        }
        try {
            final ResourceURL resourceUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                    .parseResourceLocation(resourcePath);
            final CSResourceLink link = new CSResourceLink(courseId, linkParentId, resourceUrl.getPermanentId());
            // A version of 0 or below is not stored, so the link keeps the default version of
            // CSResourceLink.
            if (resourceUrl.getVersion() > 0) {
                link.setResourceVersion(resourceUrl.getVersion());
            }

            link.setStorageType(type);

            boolean wasPersisted = saveResourceLink(link, true);

            // The linked event fires only when a new row was written. Registering an existing link
            // again stays silent.
            if (wasPersisted) {
                final ContentResourceLifecycleEventManager manager = (ContentResourceLifecycleEventManager)ContentResourceLifecycleEventManager.Factory
                        .getInstance();
                manager.fireLinked(link.getResourceId(), courseId);
            }
        } catch (EntityTypeNotFoundException e) {
            LogServiceFactory.getInstance().logError(
                    "Failed to register link to a resource due to entity specified by the given id isn't a registered entity type",
                    e);
        } catch (RuntimeException | PersistenceException e) {
            LogServiceFactory.getInstance().logError(
                    "Failed to register link to resource for entity: " + linkParentId.toString(), e);
        }
    }

    private boolean saveResourceLink(final CSResourceLink link, final boolean addLinkedProperty) throws PersistenceException {

        boolean hasPersisted = false;

        final CSResourceLinkDAO dao = new CSResourceLinkDAO();

        // A link counts as a duplicate when parent id, resource id and version all match. In that
        // case nothing is written and false is returned.
        if (dao.loadByParentIdAndResourceIdAndRevisionId(link.getParentId(), link.getResourceId(), link.getResourceVersion())
                .isEmpty()) {
            // The insert runs inside a savepoint so a failed persist rolls back to the savepoint
            // only.
            DbUtil.callWithSavepointRollback(() -> {
                dao.persist(link);
                return null;
            });

            // Only new registrations set the "linked" property. Parent-id updates pass false,
            // since the resource was already linked.
            if (addLinkedProperty) {
                addLinkedProperty(link.getResourceId());
            }

            hasPersisted = true;
        }

        return hasPersisted;
    }

    /**
     * Deletes the given file. Errors reported via logging service.
     *
     * @param xid
     */
    private void silentDeleteFile(String xid) {
        try {
            // for now assume resources are associated with their path
            if (StringUtil.notEmpty(xid) && !xid.startsWith("/")) {
                xid = BbWebuiUtil.getBridelinIdUrl(xid);
            }
            ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().remove(xid);
        } catch (Exception exc) {
            // Any failure, including a missing file, is only logged.
            LogServiceFactory.getInstance().logError("Failed to delete unused file: " + xid, exc);
        }
    }

    /**
     * Removes the resource only if it has no links in Bb.
     *
     * @param resourcePath
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void removeFileIfNoLinkExists(final String resourcePath) throws KeyNotFoundException, PersistenceException {
        /*
         * Doesn't matter which resource we get here we only want to check if any link exists
         */
        final Resource resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
                .getDocumentWithAdminContext(resourcePath);
        if (resource == null) {
            /*
             * no resource
             */
            return;
        }
        // The file is removed only when no linked entry is found under its location.
        if (!containsLinkedResources(resource)) {
            final Context ctx = BridelinContextUtil.getContext();
            boolean succeeded = false;
            try {
                BridelinContextUtil.overrideSecurityManager(ctx);
                try {
                    ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().remove(resourcePath);
                    ctx.commitContext();
                    succeeded = true;
                } catch (KeyNotFoundException knfe) {
                    // This marks the attempt handled so the finally block neither logs nor rolls
                    // back. The exception itself still reaches the caller.
                    succeeded = true; // not really, but we can ignore this exception
                    throw knfe;
                } finally {
                    // Any other failure of remove or commit is logged and the context rolled back.
                    if (!succeeded) {
                        LogServiceFactory.getInstance().logError(
                                "Error occurred while removing resource=" + resourcePath);
                        if (ctx != null) {
                            ctx.rollbackContext();
                        }
                    }
                }
            } catch (BridelinException xe) {
                // A BridelinException from remove, commit or rollback surfaces as a
                // PersistenceException.
                throw new PersistenceException(
                        "Failed to rollback Bridelin transaction for removing resource=" + resourcePath, xe);
            } finally {
                // The context is released before the security manager is restored, in the same
                // order as the other methods here.
                BridelinContextUtil.releaseContext(ctx);
                BridelinContextUtil.restoreSecurityManager(ctx);
            }
        }
    }

    /**
     * finds resource links by course id and parent resource id
     *
     * @return
     */
    public List<CSResourceLink> getResourceLinksByCourseIdAndParentId(Id courseId, Id parentId) {
        List<CSResourceLink> wrappedLinks = new ArrayList<>();
        CSResourceLinkDAO dao = new CSResourceLinkDAO();
        List<CSResourceLink> csResourceLinks = dao.loadByCourseIdAndParentId(courseId, parentId);
        for (CSResourceLink csResourceLink : csResourceLinks) {
            wrappedLinks.add(csResourceLink);
        }
        return wrappedLinks;
    }

    @Override
    public List<CSResourceLink> loadBySearch(ResourceLinkSearch search) {
        CSResourceLinkDAO resourceLinkDAO = new CSResourceLinkDAO();
        return resourceLinkDAO.loadBySearch(search);
    }

}
