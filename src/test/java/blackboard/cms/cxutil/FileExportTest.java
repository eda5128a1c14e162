/*
 * Covers three ways files cross the content-system boundary. CSFileExporter writes local files and
 * folders into it and returns xid URLs; GdprMessageFileReferencesExporter writes a CSV of the
 * files a user's sent messages link to; and XidLinkHandler turns xid links into paths relative to
 * an exported page. Each test starts from a CourseFilesFixture, so the source home and its three
 * files are there to export into or link to. The GDPR test switches identity several times through
 * host logins and the context manager, and the order of those switches decides who owns each file.
 */
package blackboard.cms.cxutil;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.base.FormattedText;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.commandline.miniwebsite.parser.LinkHandler;
import blackboard.cms.commandline.miniwebsite.parser.ParserCallback;
import blackboard.cms.commandline.miniwebsite.parser.XidLinkHandler;
import blackboard.cms.cxutil.GdprMessageFileReferencesExporter;
import blackboard.cms.util.export.CSFileExporter;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.GdprExporter;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.util.export.FileExporter;
import blackboard.util.export.FileExporterException;

import com.bridelin.security.api.Context;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Local files into the content system, the GDPR message export, mini-website links. */
@Timeout(60)
class FileExportTest
{
  /**
   * JUnit supplies each test with an empty folder: the local tree to export from, or the place the
   * CSV is written.
   */
  @TempDir
  Path tmp;

  @Test
  void exportsLocalFilesAndFoldersAsXidUrls() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("ex");
    // The local tree holds one top-level file and one file two folders deep.
    Files.createDirectories(tmp.resolve("sub/inner"));
    Files.writeString(tmp.resolve("top.txt"), "T");
    Files.writeString(tmp.resolve("sub/inner/i.txt"), "I");
    FileExporter exporter = new CSFileExporter();
    // Exports into a new folder, /exp, under the source home.
    List<String> urls = exporter.exportDirectory(f.home + "/exp", tmp.toFile(), false);
    // f.tree lists the whole home, so the filter keeps only what the export made.
    assertEquals(Set.of("/exp", "/exp/top.txt", "/exp/sub", "/exp/sub/inner", "/exp/sub/inner/i.txt"), f.tree(f.home).stream().filter(p -> p.startsWith("/exp")).collect(java.util.stream.Collectors.toSet()));
    assertEquals(4, urls.size(), "the new folders and files, not the destination");
    // The returned values are xid URLs, so each is resolved to its location to find i.txt.
    assertEquals("I", f.text(urls.stream().filter(u -> f.dm.getDocument(u).getLocation().endsWith("i.txt")).findFirst().get()));
    assertFalse(exporter.isExportEnabled(), "off without the licence");

    // exportFile takes a separate target name, so top.txt is stored as renamed.txt.
    List<String> one = exporter.exportFile(f.home + "/docs", "renamed.txt", tmp.resolve("top.txt").toFile(), false);
    assertEquals(f.home + "/docs/renamed.txt", f.dm.getDocument(one.get(0)).getLocation());
    // The same folder and name a second time is reported with type DuplicateFile.
    FileExporterException dup = assertThrows(FileExporterException.class, () -> exporter.exportFile(f.home + "/docs", "renamed.txt", tmp.resolve("top.txt").toFile(), false));
    assertEquals(FileExporterException.Type.DuplicateFile, dup.getType());
    // The destination here is an existing file, not a folder.
    FileExporterException other = assertThrows(FileExporterException.class, () -> exporter.exportFile(f.home + "/docs/a.txt", "x.txt", tmp.resolve("top.txt").toFile(), false),
                                              "a failure that is not a duplicate is reported, not swallowed");
    assertNotEquals(FileExporterException.Type.DuplicateFile, other.getType());
    // A local source file that does not exist also ends in FileExporterException.
    assertThrows(FileExporterException.class, () -> exporter.exportFile(f.home, "x.txt", tmp.resolve("missing").toFile(), false));
  }

  @Test
  void listsTheFilesTheUsersSentMessagesReference() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("gd");
    // Logging in creates the student account and returns it.
    User student = HostExample.login(f.tag + "student", User.SystemRole.NONE);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(f.src.getId());
    cm.setUserId(student.getId());
    cm.setRole(CourseMembership.Role.STUDENT);
    // Enrolls the student in the source course, which the message box below is built for.
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
    // Switches back to an administrator to set up folders and access rights.
    HostExample.login(f.tag + "admin2", User.SystemRole.SYSTEM_ADMIN);
    String home = "/users/" + student.getUserName();
    Context ctx = BridelinContextUtil.getContext();
    // The security manager is overridden only while the student's root folder is created and
    // committed, then restored.
    BridelinContextUtil.overrideSecurityManager(ctx);
    BridelinFileSystemUtil.findOrCreateRootDirectory(home, ctx);
    ctx.commitContext();
    BridelinContextUtil.releaseContext(ctx);
    BridelinContextUtil.restoreSecurityManager(ctx);
    for (String dir : new String[] { home, f.home + "/docs" })
    {
      // Grants the student rights on their own folder and on the course's docs folder, so files
      // can be created in both as the student.
      f.svc.getSecurityManager().updateAccessControl(dir, BlackboardUser.bbUserIdToBridelinPrincipalID(student.getId()), true, true, true, true);
    }
    // Created while an administrator is current, so the student does not own other.txt.
    ResourceFile other = f.file(home, "other.txt", "O");
    f.svc.commitTransaction();
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(null, null, student.getId(), null, null);
    ResourceFile mine = f.file(home, "mine.txt", "M");
    // Owned by the student but outside /users/<name>, which the CSV reports separately.
    ResourceFile outside = f.file(f.home + "/docs", "mine2.txt", "M2");
    f.svc.commitTransaction();

    MessageBox box = MessageBox.initMessageBox(student, f.src);
    MessageFolder sent = new MessageFolder("Sent"), inbox = new MessageFolder("Inbox");
    box.addFolder(sent);
    box.addFolder(inbox);
    // The student's message links their own file, someone else's, their file outside their folder,
    // and an id with no file; it also goes in the inbox, and the line count check shows each file
    // still gets one row.
    Message m1 = message(101, student, link(mine) + link(other) + link(outside) + "<a href=\"/bbcswebdav/xid-99999_1\">gone</a>");
    sent.addMessage(m1);
    inbox.addMessage(m1);
    // A message with no sender linking a.txt; a gets no row in the CSV.
    inbox.addMessage(message(102, null, link(f.a)));
    // The export itself runs as yet another administrator.
    HostExample.login(f.tag + "admin3", User.SystemRole.SYSTEM_ADMIN);
    GdprExporter exporter = new GdprMessageFileReferencesExporter();
    exporter.execute(student, tmp.toFile());
    // Each linked file that exists gets its id with either its path or the reason it is withheld;
    // 99999_1 gets no row.
    assertEquals(Set.of("\"file id\",\"file path\"", "\"" + mine.getPermanentId() + "\",\"" + home + "/mine.txt\"",
                        "\"" + other.getPermanentId() + "\",\"You are not owner of this file.\"",
                        "\"" + outside.getPermanentId() + "\",\"This file is not in your personal content folder.\""),
                 Set.copyOf(Files.readAllLines(tmp.resolve("messages_fileReferences.csv"))));
    // Set.copyOf would hide a repeated row, so the raw line count is checked as well: header plus
    // three files.
    assertEquals(4, Files.readAllLines(tmp.resolve("messages_fileReferences.csv")).size(), "one row a file");
  }

  private static String link(ResourceFile file)
  {
    // The trailing space separates links when several are joined into one body.
    return "<a href=\"/bbcswebdav/xid-" + file.getPermanentId() + "\">x</a> ";
  }

  private static Message message(long pk, User from, String body) throws Exception
  {
    Message m = new Message();
    // Ids are built straight from the given pk without persisting, so each test message has a
    // fixed id.
    m.setId(Id.generateId(new DataType(Message.class), pk));
    m.setFrom(from);
    m.setBody(new FormattedText(body, FormattedText.Type.HTML));
    return m;
  }

  @Test
  void xidLinksBecomePathsRelativeToTheExportedPage() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("mw");
    // Pages are treated as living in /docs, so resolved paths are made relative to it.
    LinkHandler handler = new XidLinkHandler(f.home + "/docs");
    // Resolves a request path to its file-system entry, gives null on any failure, and releases
    // the context on every call.
    ParserCallback callback = path -> {
      Context ctx = BridelinContextUtil.getContext();
      try
      {
        return BridelinFileSystemUtil.findFileSystemEntryByRequest(path, ctx);
      }
      catch (Exception e)
      {
        return null;
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    };
    // c is at /img/c.png, so from /docs the path climbs one level first.
    assertEquals("../img/c.png", handler.handleLink("/bbcswebdav/xid-" + f.c.getPermanentId(), f.home, callback));
    // The scheme and host of an absolute URL do not matter; b under /docs/deep becomes
    // deep/b.html.
    assertEquals("deep/b.html", handler.handleLink("https://host/bbcswebdav/xid-" + f.b.getPermanentId(), f.home, callback));
    assertEquals("/bbcswebdav/xid-99999_1", handler.handleLink("/bbcswebdav/xid-99999_1", f.home, callback), "unresolved links stay");
    assertTrue(handler.shouldHandleLink("/bbcswebdav/xid-" + f.c.getPermanentId()));
    // Only xid-style bbcswebdav links are handled; path-style ones and plain relative links are
    // not.
    assertFalse(handler.shouldHandleLink("/bbcswebdav/courses/x/y.png"));
    assertFalse(handler.shouldHandleLink("img/a.png"));
  }
}
