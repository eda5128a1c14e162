/*
 * Runs CSFileMover over a course's local file folder, then checks where each file ends up in the
 * content system, which stored text is rewritten to point there, and what the move report lists.
 * Content-item files go under an import folder named from the course id, grouped by
 * table-of-contents label and item title, while logs and archives go to the course's private
 * internal area; the moved local copies are deleted. Essay attempt files move with the default
 * constructor, and discussion files move when a DiscussionFileMover is passed in. Each test first
 * writes files under CourseFileManager's root for the fixture course, with database rows pointing
 * at them, and only then calls execute.
 */
package blackboard.cms.cxutil;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.base.FormattedText;
import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSDirectory;
import blackboard.cms.mover.CSFileMover;
import blackboard.cms.mover.DiscussionFileMover;
import blackboard.data.BbFile;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.navigation.CourseToc;
import blackboard.data.qti.asi.common.MatFormattedText;
import blackboard.data.qti.results.ItemResult;
import blackboard.data.qti.results.Response;
import blackboard.data.qti.results.ResponseValue;
import blackboard.data.qti.results.ResultObject;
import blackboard.db.StandInDatabase;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.qti.results.ResultObjectDbLoader;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Moving a course's local files into the content system, with the default and extension movers. */
@Timeout(60)
class LocalCourseFilesMoveTest
{
  /**
   * Writes text to dir/name, creating any missing parent folders, including ones inside name such
   * as embedded/.
   */
  private static File write(File dir, String name, String text) throws Exception
  {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  @Test
  void movesItemFilesIntoAnImportFolderAndReports() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("mv");
    // Notes embeds one file that will exist locally and one that will not.
    Content notes = CourseFilesFixture.item(f.src, "Notes", "<p><img src=\"@X@EmbeddedFile.location@X@pic.png\"/> <img src=\"@X@EmbeddedFile.location@X@none.png\"/></p>");
    CourseToc toc = new CourseToc();
    toc.setCourseId(f.src.getId());
    toc.setContentId(notes.getId());
    toc.setLabel("Week 1");
    // The entry's label becomes the Week 1 folder that the item's files move under.
    toc.setTargetType(CourseToc.Target.CONTENT_ITEM);
    CourseTocDbPersister.Default.getInstance().persist(toc);
    File root = new CourseFileManager().getRootDirectory(f.src);
    // An item's local files live in content/<item external id> under the course root.
    File dir = new File(root, "content/" + notes.getId().toExternalString());
    // An attached page whose link is relative to the course root, not to the item folder.
    write(dir, "page.HTM", "<img src=\"ppg/respondus/fig.png\"/>");
    write(root, "ppg/respondus/fig.png", "FIG");
    write(dir, "embedded/pic.png", "PIC");
    // No row points to this file, so it stays put and the report lists it as not moved.
    write(root, "misc/left.txt", "L");
    // The log and the archive are written so the test can find them in private storage afterwards.
    write(root, "archive/export_log.txt", "LOG");
    write(root, "archive/course_2025.zip", "ZIP");
    ContentFile cf = new ContentFile();
    cf.setContentId(notes.getId());
    cf.setName("page.HTM");
    cf.setLinkName("Syllabus");
    cf.setStorageType(AbstractContentFile.StorageType.LOCAL);
    // The row ties page.HTM to Notes as a LOCAL file; after the move it reads CS.
    ContentFileDbPersister.Default.getInstance().persist(cf);

    CSFileMover mover = new CSFileMover(f.src.getCourseId(), f.home);
    mover.execute();
    // The import folder is the one top-level entry starting with the course id plus
    // _ImportedContent_; only this prefix is fixed, so the folder is found by matching it.
    String imported = f.tree(f.home).stream().filter(p -> p.startsWith("/" + f.src.getCourseId() + "_ImportedContent_") && p.indexOf('/', 1) < 0).findFirst().get();
    String target = f.home + imported + "/Week 1/Notes";
    ContentFile moved = ContentFileDbLoader.Default.getInstance().loadByContentId(notes.getId()).get(0);
    assertEquals(AbstractContentFile.StorageType.CS, moved.getStorageType());
    // After the move, the ContentFile name holds the file's content-system location.
    assertEquals(target + "/page.HTM", f.dm.loadFile(moved.getName()).getLocation());
    String pic = f.dm.loadFile(target + "/embedded/pic.png").getPermanentId();
    // fig.png lands in a Notes folder directly under the import folder, not under Week 1.
    assertTrue(f.dm.resourceExists(f.home + imported + "/Notes/fig.png"), "the attached page's embedded link is reprocessed");
    assertEquals("<img src=\"ppg/respondus/fig.png\"/>", f.text(target + "/page.HTM"), "an attached file keeps its links");
    String internal = "/internal/courses/" + f.src.getCourseId();
    assertTrue(f.svc.getPrivateDocumentManager().resourceExists(internal + "/internal_logs/export_log.txt"), "the log goes to internal_logs");
    assertTrue(f.svc.getPrivateDocumentManager().resourceExists(internal + "/archive/course_2025.zip"));
    // The embedded link whose file was found is rewritten to the stub form with pic's new xid;
    // none.png is left as written.
    assertEquals("<p><img src=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-" + pic + "\"/> <img src=\"@X@EmbeddedFile.location@X@none.png\"/></p>",
                 ContentDbLoader.Default.getInstance().loadById(notes.getId()).getBody().getText());
    assertFalse(dir.exists(), "the local copies are gone");

    // createFileReport returns a URL whose last segment is the report's file name in
    // internal_logs.
    String url = mover.createFileReport();
    String name = url.substring(url.lastIndexOf('/') + 1);
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    f.svc.getPrivateDocumentManager().writeToOutputStream("/internal/courses/" + f.src.getCourseId() + "/internal_logs/" + name, report);
    String text = report.toString();
    // Moved files are listed by their old /courses/1/... path.
    assertTrue(text.contains("/courses/1/" + f.src.getCourseId() + "/content/" + notes.getId().toExternalString() + "/page.HTM"), text);
    // Files left behind are listed with the platform's path separator.
    assertTrue(text.contains("misc" + File.separator + "left.txt"), text);
    assertFalse(text.contains(name), "the report does not list itself as not moved: " + text);
  }

  @Test
  void essayFilesMoveThroughTheExtensionMover() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("es");
    // One link names a file that will be in the attempt's folder, the other a file that will not.
    String text = "<p><a href=\"@X@EmbeddedFile.requestUrlStub@X@essay.png\">e</a> <a href=\"@X@EmbeddedFile.requestUrlStub@X@gone.png\">g</a></p>";
    MatFormattedText answer = new MatFormattedText();
    answer.setFormattedText(new FormattedText(text, FormattedText.Type.HTML));
    ResponseValue value = new ResponseValue();
    value.setFormattedText(answer);
    Response response = new Response();
    response.setResponseValues(new ArrayList<ResponseValue>(List.of(value)));
    ItemResult itemResult = new ItemResult();
    itemResult.setResponses(new ArrayList<Response>(List.of(response)));
    ResultObject result = new ResultObject();
    result.setCourseId(f.src.getId());
    result.setHasEssayAttachment(true);
    result.setData(itemResult);
    result.persist();
    long attempt;
    // Inserts the attempt row directly, tying it to the course and the result; its generated key
    // names the local folder attempts/_<key>_1.
    try (Connection c = StandInDatabase.getConnection();
         PreparedStatement ps = c.prepareStatement("INSERT INTO attempts (crsmain_pk1, qti_result_data_pk1) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS))
    {
      ps.setLong(1, ((PkId) f.src.getId()).getPk1());
      ps.setLong(2, ((PkId) result.getId()).getPk1());
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      keys.next();
      attempt = keys.getLong(1);
    }
    // For a generated key of 7, the file is written to attempts/_7_1/essay.png.
    File source = write(new File(new CourseFileManager().getRootDirectory(f.src), "attempts/_" + attempt + "_1"), "essay.png", "ESSAY");

    new CSFileMover(f.src.getCourseId(), f.home).execute();
    ItemResult after = (ItemResult) ResultObjectDbLoader.Default.getInstance().loadResultObjectById(result.getId()).getData();
    // The link whose file moved now uses the cslocation token; gone.png keeps the stub form.
    assertEquals("<p><a href=\"@X@EmbeddedFile.cslocation@X@essay.png\">e</a> <a href=\"@X@EmbeddedFile.requestUrlStub@X@gone.png\">g</a></p>",
                 after.getResponses().get(0).getResponseValues().get(0).getFormattedText().getFormattedText().getText());
    // The file keeps its attempts/_<key>_1 path, now under the course's internal area.
    assertTrue(f.svc.getPrivateDocumentManager().resourceExists("/internal/courses/" + f.src.getCourseId() + "/attempts/_" + attempt + "_1/essay.png"));
    assertFalse(source.exists());
  }

  @Test
  void discussionAttachmentsMoveToPrivateStorage() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("db");
    Message message = persistMessage(f, "hi");
    MessageAttachment attachment = new MessageAttachment();
    attachment.setMessageId(message.getId());
    // Only the file name is set; the bytes come from the local file written below.
    attachment.setFile(new BbFile("att.txt"));
    message.setAttachment(attachment);
    MessageDbPersister.Default.getInstance().persist(message);
    // Attachments sit locally in db/<message external id>.
    File local = write(new File(new CourseFileManager().getRootDirectory(f.src), "db/" + message.getId().toExternalString()), "att.txt", "ATTACHED");

    new CSFileMover(f.src.getCourseId(), f.home, List.of(new DiscussionFileMover())).execute();
    PrivateDocumentManager pdm = f.svc.getPrivateDocumentManager();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Same db/<id>/att.txt path as on disk, now under the private internal area.
    pdm.writeToOutputStream("/internal/courses/" + f.src.getCourseId() + "/db/" + message.getId().toExternalString() + "/att.txt", out);
    assertEquals("ATTACHED", out.toString());
    assertFalse(local.exists());
  }

  @Test
  void discussionEmbeddedFilesThatDoNotFitStayOnDisk() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("dq");
    Message message = persistMessage(f, "<img src=\"@X@EmbeddedFile.location@X@pic.png\"/>");
    File local = write(new File(new CourseFileManager().getRootDirectory(f.src), "db/" + message.getId().toExternalString()), "embedded/pic.png", "PIC");
    CSContext cs = CSContext.getContext();
    // Superuser mode lets the test set a quota on the course's private folder.
    cs.isSuperUser(true);
    ((CSDirectory) cs.findEntry(f.svc.getPrivateDocumentManager().loadFolder(f.src, "").getLocation())).setQuota(1);
    // The quota is committed before the mover runs, so the mover sees it.
    cs.commit();

    new CSFileMover(f.src.getCourseId(), f.home, List.of(new DiscussionFileMover())).execute();
    assertTrue(local.exists(), "a file the full quota kept out stays on disk");
  }

  /** A message with the given body in a new forum of the fixture's source course. */
  private static Message persistMessage(CourseFilesFixture f, String body) throws Exception
  {
    Conference conference = new Conference();
    conference.setCourseId(f.src.getId());
    // Conference, then forum, are persisted in order, since each needs the id of the one before.
    ConferenceDbPersister.Default.getInstance().persist(conference);
    Forum forum = new Forum();
    forum.setConferenceId(conference.getId());
    forum.setTitle("F");
    forum.setDescription(new FormattedText("", FormattedText.Type.HTML));
    ForumDbPersister.Default.getInstance().persist(forum);
    Message message;
    // Each pass persists a new message; one whose id clashed stays in the forum.
    do
    {
      message = new Message();
      message.setForumId(forum.getId());
      message.setSubject("s");
      message.setBody(new FormattedText(body, FormattedText.Type.HTML));
      MessageDbPersister.Default.getInstance().persist(message);
    }
    while (message.getId().equals(forum.getId())); // forum and message folders share one name space on disk
    return message;
  }
}
