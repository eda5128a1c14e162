/*
 * Tests the metadata manager and the alignment tasks against a running host, each test first
 * starting the service and logging in a system administrator. The first test renders picker
 * values, saves them per content area and archives them as XML. The second stores file metadata
 * properties and resource GUIDs. The third writes alignments straight into the database, then
 * relies on queued tasks to store, copy, remove and hand down alignment settings, so it waits for
 * an idle queue after each task it adds. The last strips one goal from stored goal associations.
 */
package blackboard.cms.metadata;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.cms.platform.contentsystem.data.AlignmentHelper;
import blackboard.cms.platform.contentsystem.data.CopyAlignmentRecursiveQueuedOperation;
import blackboard.cms.platform.contentsystem.data.RemoveAlignmentRecursiveQueuedOperation;
import blackboard.cms.platform.contentsystem.data.UpdateAlignmentSettingQueuedOperation;
import blackboard.data.content.Content;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.user.User;
import blackboard.db.StandInDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentAlignmentServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.service.FieldDbLoader;
import blackboard.platform.queue.QueuedTaskManagerFactory;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;

/** Metadata and picker data, rendering, properties and GUIDs, alignments and their queued operations. */
@Timeout(60)
class MetadataAndAlignmentTest
{
  static String uniq()
  {
    // Appends nanoTime so that names from separate calls and runs differ in practice; the tests
    // use it for folder names and login names.
    return "metadata" + System.nanoTime();
  }

  static Resource file(DocumentManagerEx dm, String dir, String name) throws Exception
  {
    // The file's bytes are its own name, so "a.txt" holds five bytes. Rename handling gives a
    // clashing name a new name instead of failing.
    return dm.createFile(dir, name, new ByteArrayInputStream(name.getBytes()), DocumentManager.DuplicateFileHandling.Rename);
  }

  static Field field(String label) throws Exception
  {
    Field f = new Field();
    f.setLabel(label);
    // The persistent label is the lowercased label, so "Author" is stored as "author". Persisting
    // the field gives it the Id that serves as its key in the value maps.
    f.setPersistentLabel(label.toLowerCase());
    FieldDbLoader.Default.getInstance().persist(f);
    return f;
  }

  static void align(Resource r, String goal) throws Exception
  {
    // Inserts the row without going through any manager, so the entry's own alignment property is
    // not written by this call. The connection and statement are closed by try-with-resources.
    try (Connection c = StandInDatabase.getConnection();
         PreparedStatement ps = c.prepareStatement("INSERT INTO cs_item_alignment (item_id, goal_id) VALUES (?, ?)"))
    {
      ps.setString(1, r.getId().toExternalString());
      ps.setString(2, goal);
      ps.executeUpdate();
    }
  }

  static void idle() throws Exception
  {
    // Fails the test if the queue does not drain within 30 seconds. Later assertions read what the
    // queued tasks wrote.
    assertTrue(QueuedTaskManagerFactory.getInstance().waitUntilIdle(30, TimeUnit.SECONDS));
  }

  @Test
  void pickerDataSavedMarshalledAndRendered() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    MetadataManager mm = svc.getMetadataManager();
    Field author = field("Author"), topic = field("Topic");
    // The map keeps insertion order, so Author comes before Topic both in the rendered HTML and in
    // the artifact value.
    Map<String, String> values = new LinkedHashMap<String, String>();
    values.put(author.getId().toExternalString(), "Ann <b>");
    values.put(topic.getId().toExternalString(), "Maths");

    // Format names are matched without regard to case: "tabular" and "INLINE" are accepted, while
    // "linear" throws. The value "Ann <b>" comes out HTML-escaped as "Ann &lt;b&gt;".
    String tabular = mm.renderStatic(values, "tabular").toString();
    assertTrue(tabular.contains("Author:</span> Ann &lt;b&gt;") && tabular.contains("Topic:</span> Maths"), tabular);
    assertTrue(mm.renderStatic(values, "INLINE").toString().contains("display: none;'>Topic:</span> Maths"));
    assertThrows(IllegalArgumentException.class, () -> mm.renderStatic(values, "linear"));
    // The artifact value is the field ids joined by ":", then "#TABULAR#", then the given path.
    // With ids _7_1 and _8_1 this gives "_7_1:_8_1:#TABULAR#/xid-5_1".
    assertEquals(author.getId().toExternalString() + ":" + topic.getId().toExternalString() + ":#TABULAR#/xid-5_1",
                 mm.getMetadataPickerArtifactValue("/xid-5_1", values, "TABULAR").toString());
    // unlicensed: metadata tags are left as they are
    String tag = "<p>@X@metadata_" + author.getId().toExternalString() + "#TABULAR#/xid-5_1@X@</p>";
    assertEquals(tag, mm.getMetadataAttributesContent(tag));

    // picker data of a discussion message, an attachment and a course item, archived and read back
    long n = System.nanoTime() % 1000000 + 1;
    Id msg = Id.generateId(Message.DATA_TYPE, "_" + n + "_1");
    Id att = Id.generateId(MessageAttachment.DATA_TYPE, "_" + (n + 1) + "_1");
    Id item = Id.generateId(Content.DATA_TYPE, "_" + (n + 2) + "_1");
    // The third argument is the sync flag. Both "false" and "no" read back as not in sync, as
    // checked further down.
    mm.saveMetadataAndUserPreferences(values, msg, "false", "TABULAR", MetadataManager.ContentArea.DISCUSSIONBOARD);
    mm.saveMetadataAndUserPreferences(values, att, "false", "INLINE", MetadataManager.ContentArea.DISCUSSIONBOARD);
    mm.saveMetadataAndUserPreferences(values, item, "no", "TABULAR", MetadataManager.ContentArea.COURSECONTENT);
    assertEquals("<div class='md_tabular'><p><span>Author:</span>Ann &lt;b&gt;</p><p><span>Topic:</span>Maths</p></div>",
                 mm.displayMetadata(msg, null, MetadataManager.ContentArea.DISCUSSIONBOARD));
    // Saved data is keyed by content area as well as by id, so the same message looked up under
    // course content renders as an empty string.
    assertEquals("", mm.displayMetadata(msg, null, MetadataManager.ContentArea.COURSECONTENT));
    // A single empty DOM document serves only as the factory for every marshalled element.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    for (Id id : Arrays.asList(msg, att, item))
    {
      MetadataPickerUserPreference pref =
          (MetadataPickerUserPreference) mm.unmarshallPickerUserPreferenceElement(mm.marshallPickerUserPreferenceElement(id, doc));
      // Only the attachment was saved with INLINE; the other two were saved with TABULAR.
      assertEquals(id == att ? "INLINE" : "TABULAR", pref.getMetadataFormat().name());
      assertFalse(pref.getInSynch());
      assertEquals(2, mm.unmarshallPickerAttributeValuesElement(mm.marshallPickerAttributeValuesElement(id, doc)).size(), id.toString());
    }
    // an item with no picker data archives no attributes
    Id bare = Id.generateId(Content.DATA_TYPE, "_" + (n + 3) + "_1");
    // Marshalling an id that has nothing saved still succeeds, and it reads back as an empty
    // collection.
    assertEquals(0, mm.unmarshallPickerAttributeValuesElement(mm.marshallPickerAttributeValuesElement(bare, doc)).size());
  }

  @Test
  void fileMetadataPropertiesAndGuid() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    String dir = uniq();
    dm.createFolder("/institution", dir);
    Resource f1 = file(dm, "/institution/" + dir, "a.txt"), f2 = file(dm, "/institution/" + dir, "b.txt");
    Properties props = new Properties();
    props.setProperty("title", "Metadata title");
    // Saves by permanent id. The value is then read back through the storage API as the "title"
    // property.
    svc.getMetadataManager().saveMetadata(props, f1.getPermanentId());
    // The storage context must be released in the finally block even when an assertion fails.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry e1 = FileSystem.findEntryFromEntryID(f1.getPermanentId(), false, ctx);
      assertEquals("Metadata title", MetadataManagerFactory.getInstance().load(e1, ctx).getValue("title"));
      assertNull(BridelinUtil.getBridelinProperty("metadata", "color", e1, ctx));
      BridelinUtil.setBridelinProperty("metadata", "color", "red", e1, ctx);
      // A second set on the same name overwrites the first, so "blue" is what is read back.
      BridelinUtil.setBridelinProperty("metadata", "color", "blue", e1, ctx);
      // The Boolean is stored and read back as the string "true".
      BridelinUtil.createBridelinProperty("metadata", "flag", Boolean.TRUE, e1, ctx);
      // The changes are committed before they are read back in the same context.
      ctx.commitContext();
      assertEquals("blue", BridelinUtil.getBridelinProperty("metadata", "color", e1, ctx).getValue());
      assertEquals("true", BridelinUtil.getBridelinProperty("metadata", "flag", e1, ctx).getValue());
      // Properties belong to a single entry: f2 never had "color" set, so it has none.
      assertNull(BridelinUtil.getBridelinProperty("metadata", "color", FileSystem.findEntryFromEntryID(f2.getPermanentId(), false, ctx), ctx));
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    // A path that does not exist makes saveMetadata throw instead of silently doing nothing.
    assertThrows(PersistenceException.class, () -> svc.getMetadataManager().saveMetadata(props, "/institution/" + dir + "/nope"));

    // With create set to false, a file that has no GUID yet gives null. With create set to true, a
    // GUID is made, and a lookup by permanent id returns that same GUID. Another file gets a
    // different GUID.
    assertNull(svc.getSecurityManagerEx().findResourceGuid(f2.getLocation(), false));
    String guid = svc.getSecurityManagerEx().findResourceGuid(f2.getLocation(), true);
    assertNotNull(guid);
    assertEquals(guid, svc.getSecurityManagerEx().findResourceGuid(f2.getPermanentId(), false));
    assertNotEquals(guid, svc.getSecurityManagerEx().findResourceGuid(f1.getLocation(), true));
    assertThrows(PersistenceException.class, () -> svc.getSecurityManagerEx().findResourceGuid("/institution/" + dir + "/nope", true));
  }

  @Test
  void alignmentsStoredCopiedAndRemoved() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    // "/institution/" is 13 characters long, so substring(13) turns each path back into the bare
    // folder name that createFolder expects.
    String src = "/institution/" + uniq(), tgt = "/institution/" + uniq();
    ResourceFolder srcFolder = dm.createFolder("/institution", src.substring(13));
    ResourceFolder tgtFolder = dm.createFolder("/institution", tgt.substring(13));
    dm.createFolder(src, "sub");
    dm.createFolder(tgt, "sub");
    Resource a = file(dm, src, "a.txt"), b = file(dm, src + "/sub", "b.txt");
    // The target tree mirrors the source by relative path, so the copy task has a matching file
    // for each source file.
    file(dm, tgt, "a.txt");
    file(dm, tgt + "/sub", "b.txt");
    // Afterwards, a has goals _141_1 and _142_1, and sub/b.txt has only _141_1.
    align(a, "_141_1");
    align(a, "_142_1");
    align(b, "_141_1");
    assertEquals(Arrays.asList("_141_1", "_142_1"), a.getAlignments());
    idle();
    // the mismatch queued a repair that stores the alignments on the entry
    Context c0 = BridelinContextUtil.getContext();
    try
    {
      // The property definition is looked up, or created, through AlignmentHelper. The stored
      // value is an array of short strings.
      com.bridelin.storageServer.properties.api.ShortStringArrayProperty prop = (com.bridelin.storageServer.properties.api.ShortStringArrayProperty)
          FileSystem.findEntry(null, a.getLocation(), false, c0).getProperty(AlignmentHelper.findOrCreateAlignPropertyDef(c0), false, c0);
      assertEquals(Arrays.asList("_141_1", "_142_1"), Arrays.asList(prop.getStringValues()));
    }
    finally
    {
      BridelinContextUtil.releaseContext(c0);
    }

    // Copies alignments from each source file to the file at the same relative path in the target
    // folder.
    QueuedTaskManagerFactory.getInstance().addTask(CopyAlignmentRecursiveQueuedOperation.createTask(srcFolder, tgtFolder));
    idle();
    assertEquals(Arrays.asList("_141_1", "_142_1"), dm.getDocument(tgt + "/a.txt").getAlignments());
    assertEquals(Arrays.asList("_141_1"), dm.getDocument(tgt + "/sub/b.txt").getAlignments());

    // removal covers the folder's own files (the default scope)
    QueuedTaskManagerFactory.getInstance().addTask(RemoveAlignmentRecursiveQueuedOperation.createTask(tgtFolder, "_141_1"));
    idle();
    // sub/b.txt keeps _141_1 because its folder lies outside the default scope.
    assertEquals(Arrays.asList("_142_1"), dm.getDocument(tgt + "/a.txt").getAlignments());
    assertEquals(Arrays.asList("_141_1"), dm.getDocument(tgt + "/sub/b.txt").getAlignments());

    Content item = new Content();
    item.setId(Id.generateId(Content.DATA_TYPE, "_" + (System.nanoTime() % 1000000 + 1) + "_1"));
    // Copies the goals of file a onto the course item. The second call names a file that does not
    // exist; it must not throw and adds no goals.
    svc.getMetadataManager().propagateCourseObjectAlignments(item, a.getLocation());
    svc.getMetadataManager().propagateCourseObjectAlignments(item, src + "/nope.txt");
    assertEquals(Arrays.asList("_141_1", "_142_1"), ContentAlignmentServiceFactory.getInstance().getAlignmentManagerWrapper().loadAlignments(item.getId()));

    // the folder's scope is handed down to every sub-folder
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry dir = FileSystem.findEntry(null, src, false, ctx);
      // The scope is set on the source folder and committed before the task is queued, so the
      // queued task can see it.
      new BlackboardFileMetaData(dir).setAlignOption(BlackboardFileMetaData.AlignmentScope.FILES_AND_FOLDERS);
      ctx.commitContext();
      QueuedTaskManagerFactory.getInstance().addTask(UpdateAlignmentSettingQueuedOperation.createTask((com.bridelin.storageServer.api.FileSystemDirectory) dir));
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    idle();
    // A fresh context is taken after the queue is idle, so the read shows what the task stored.
    ctx = BridelinContextUtil.getContext();
    try
    {
      assertEquals(BlackboardFileMetaData.AlignmentScope.FILES_AND_FOLDERS,
                   new BlackboardFileMetaData(FileSystem.findEntry(null, src + "/sub", false, ctx)).getAlignOption());
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  @Test
  void removeGoalAttributesFromMetadata() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    String dir = uniq();
    dm.createFolder("/institution", dir);
    Resource f1 = file(dm, "/institution/" + dir, "a.txt"), f2 = file(dm, "/institution/" + dir, "b.txt");
    // n lies in 1..100000. Appending a digit makes two distinct ids: for n = 42, g1 is _421_1 and
    // g2 is _422_1.
    long n = System.nanoTime() % 100000 + 1;
    Id g1 = Id.generateId(Content.DATA_TYPE, "_" + n + "1_1"), g2 = Id.generateId(Content.DATA_TYPE, "_" + n + "2_1");
    Properties p = new Properties();
    // Goal ids are stored as one comma-separated value. f1 gets both goals and f2 gets only g1.
    p.setProperty("ims_adv_goal_association", g1.toExternalString() + "," + g2.toExternalString());
    svc.getMetadataManager().saveMetadata(p, f1.getPermanentId());
    p.setProperty("ims_adv_goal_association", g1.toExternalString());
    svc.getMetadataManager().saveMetadata(p, f2.getPermanentId());
    try (Connection con = StandInDatabase.getConnection())
    {
      // Removing g1 leaves only g2 on f1. On f2, where g1 was the only goal, the attribute
      // disappears completely, as the null check below shows.
      svc.getMetadataManager().removeSOGAlignmentAttributes(Arrays.asList(g1), con);
    }
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      assertEquals(g2.toExternalString(), MetadataManagerFactory.getInstance()
          .load(FileSystem.findEntryFromEntryID(f1.getPermanentId(), false, ctx), ctx).getValue("ims_adv_goal_association"));
      assertNull(MetadataManagerFactory.getInstance()
          .load(FileSystem.findEntryFromEntryID(f2.getPermanentId(), false, ctx), ctx).getValue("ims_adv_goal_association"));
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }
}
