/*
 * Tests three content-system features against a host started by HostExample: workflow tasks and
 * stages, artifacts, and anonymous portfolio access. Workflow tasks and stages are saved and
 * queried through the task and stage managers. Artifacts embed one another through @X@artifact_
 * tokens, and their parent and child links are kept as metadata on the stored file entries.
 * Validated portfolios are recorded through cookies on a request built from proxies. Each test
 * starts the host itself and names its users and folders with uniq. The meta helper reads the
 * stored links back and holds its own context only for the length of the read.
 */
package blackboard.cms.workflowengine;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.artifact.ArtifactManagerEx;
import blackboard.cms.artifact.ArtifactManagerFactory;
import blackboard.cms.artifact.BaseArtifact;
import blackboard.cms.artifact.CircularReferenceException;
import blackboard.cms.artifact.SaveArtifactException;
import blackboard.cms.artifact.impl.ArtifactManagerImpl;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.cms.bridelin.impl.PortfolioAuthUtil;
import blackboard.cms.bridelin.impl.PortfolioUser;
import blackboard.cms.workflowengine.Workflow;
import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowStage;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.cms.workflowengine.WorkflowTaskGroup;
import blackboard.cms.workflowengine.service.WorkflowStageManager;
import blackboard.cms.workflowengine.service.WorkflowTaskManager;
import blackboard.cms.workflowengine.service.WorkflowTaskManagerFactory;
import blackboard.cms.workflowengine.service.impl.WorkflowStageDAO;
import blackboard.cms.workflowengine.service.impl.WorkflowStageManagerImpl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Workflow tasks and stages, artifacts, anonymous portfolio access. */
@Timeout(60)
class WorkflowArtifactAndPortfolioTest
{
  /**
   * Appends the nanosecond clock so users and folders created by repeated runs against the same
   * store get fresh names.
   */
  static String uniq()
  {
    return "workflow" + System.nanoTime();
  }

  /**
   * Reads the artifact links stored on the content-system entry with this id: with parents true,
   * the ids of artifacts that embed it; otherwise, the ids it embeds directly.
   */
  static Set<String> meta(String id, boolean parents) throws Exception
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      BlackboardFileMetaData m = new BlackboardFileMetaData(FileSystem.findEntryFromEntryID(id, false, ctx));
      return parents ? m.getArtifactEmbeddingParentsAsSet() : m.getArtifactDirectlyEmbeddedChildrenAsSet();
    }
    finally
    {
      // Released in finally so that a failed lookup does not leave the context held.
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  @Test
  void workflowTasksAndStagesStoredAndLoaded() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    // u1 has no system role and u2 is a system admin; both are assigned task A, but only u1 is
    // assigned task B, and the counts below rely on this.
    User u1 = HostExample.login(uniq(), User.SystemRole.NONE);
    User u2 = HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    String dir = uniq();
    svc.getDocumentManagerEx().createFolder("/institution", dir);
    Resource file = svc.getDocumentManagerEx().createFile("/institution/" + dir, "w.txt", new ByteArrayInputStream("w".getBytes()),
                                                          DocumentManager.DuplicateFileHandling.Rename);
    WorkflowTaskManager tm = WorkflowTaskManagerFactory.getInstance();
    WorkflowStageManager sm = new WorkflowStageManagerImpl();
    Workflow wf = new Workflow();
    // The workflow itself is never persisted: it only needs an id, which stage st carries and
    // stopWorkflow uses. For example, a clock of 1234567890 gives 67890 + 1, so the key is
    // "_67891_1".
    wf.setId(Id.generateId(Workflow.DATA_TYPE, "_" + (System.nanoTime() % 100000 + 1) + "_1"));
    WorkflowStage st = new WorkflowStage();
    st.setWorkflowId(wf.getId());
    st.setTitle("workflow stage");
    new WorkflowStageDAO().persist(st);
    // st2 gets no workflow id; it serves as the target of the copy and as the stage that must not
    // match A.
    WorkflowStage st2 = new WorkflowStage();
    st2.setTitle("workflow stage 2");
    new WorkflowStageDAO().persist(st2);

    WorkflowTaskFull a = new WorkflowTaskFull();
    a.setTitle("workflow A");
    a.setWorkFlowStageId(st.getId());
    // Only A gets a status, so u1's two tasks differ there, and the status-filtered query below
    // finds one of them.
    a.setStatus(WorkflowFileTask.Status.IN_PROGRESS);
    WorkflowFile wfile = new WorkflowFile();
    wfile.setFileEntryId(file.getPermanentId());
    // A is assigned to both users and carries one file, which is referenced by the new file's
    // permanent id; B is assigned to u1 only and has no files.
    tm.saveTask(a, Arrays.asList(u1.getId(), u2.getId()), null, null, Arrays.asList(wfile));
    WorkflowTaskFull b = new WorkflowTaskFull();
    b.setTitle("workflow B");
    b.setWorkFlowStageId(st.getId());
    tm.saveTask(b, Arrays.asList(u1.getId()), null, null, null);

    // The full task loads its files; the stored path is just the name "w.txt", which also shows
    // the Rename handling left the name alone in the new folder.
    WorkflowTaskFull full = tm.getFullTaskByTaskId(a.getId());
    assertEquals("workflow A", full.getTitle());
    assertEquals(1, full.getFiles().size());
    assertEquals("w.txt", full.getFiles().get(0).getFileEntryPath());
    assertEquals(2, tm.getTasksByUserId(u1.getId()).size());
    assertEquals(1, tm.getTasksByUserIdandTaskStatus(u1.getId(), false, true, false).size());
    assertTrue(tm.userHasTask(a.getId(), u2.getId()));
    assertFalse(tm.userHasTask(b.getId(), u2.getId()));
    assertEquals(2, sm.getTasks(st.getId()).size());
    assertTrue(sm.isWorkflowStageTaskMatched(st.getId(), a.getId()));
    assertFalse(sm.isWorkflowStageTaskMatched(st2.getId(), a.getId()));

    // The copy of A in st2 keeps both of A's assignments, which is checked by loading the only
    // task of st2.
    sm.copyTask(st2.getId(), a.getId());
    assertEquals(1, sm.getTasks(st2.getId()).size());
    assertEquals(2, tm.getAssignments(sm.getTasks(st2.getId()).get(0).getId()).size());

    // stopping the workflow resets its tasks and revokes the task group's rights on the files
    String group = new WorkflowTaskGroup(a.getId()).getPrincipalID();
    // Grants the task group read access to the file by overriding the security manager so the ACL
    // can be edited, then commits the change before restoring and releasing the context. This
    // gives stopWorkflow a right to revoke.
    Context ctx = BridelinContextUtil.getContext();
    BridelinContextUtil.overrideSecurityManager(ctx);
    FileSystemEntry e = FileSystem.findEntryFromEntryID(file.getPermanentId(), false, ctx);
    e.getAccessControlEntry(group).setReadable(true);
    ctx.commitContext();
    BridelinContextUtil.restoreSecurityManager(ctx);
    BridelinContextUtil.releaseContext(ctx);
    // The workflow reaches task A only through stage st, which carries wf's id.
    sm.stopWorkflow(wf);
    assertEquals(WorkflowFileTask.Status.NONE, tm.get(a.getId()).getStatus());
    // A new context is opened so the check reads the committed ACL, not the state of the released
    // context.
    ctx = BridelinContextUtil.getContext();
    BridelinContextUtil.overrideSecurityManager(ctx);
    try
    {
      assertFalse(FileSystem.findEntryFromEntryID(file.getPermanentId(), false, ctx).getAccessControlEntry(group).isReadable());
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }

    // an unknown id: no task rather than a failure
    Id unknown = Id.generateId(a.getDataType(), "_999999_1");
    assertNull(tm.get(unknown));
    assertNull(tm.getFullTaskByTaskId(unknown));
    assertFalse(tm.userHasTask(unknown, u1.getId()));
    assertThrows(RuntimeException.class, () -> sm.reset(st.getId()));
  }

  @Test
  void artifactsSavedLinkedAndResolved() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    String dir = "/institution/" + uniq();
    // substring(13) drops the 13 characters of "/institution/" and leaves the bare folder name
    // that createFolder expects under "/institution".
    svc.getDocumentManagerEx().createFolder("/institution", dir.substring(13));
    ArtifactManagerEx am = ArtifactManagerFactory.getInstance();
    // saving is off for the unlicensed content system unless overridden
    assertEquals("", am.save(new BaseArtifact("x", dir, "journal", "<p>x</p>", null)));
    am.overrideCanSaveArtifact();

    // save returns the new artifact's id; the é checks that non-ASCII text survives both saving
    // and resolving.
    String a = am.save(new BaseArtifact("A", dir, "journal", "<p>caf\u00e9 A</p>", null));
    // For content id "_14_1" this inserts "/pid-14-dt-content-rid-" + a before the closing @X@. B
    // embeds this longer form, and the links below still record B as A's parent.
    String tokenA = ArtifactManagerImpl.insertParentIdTokenToArtifact("@X@artifact_" + a + "@X@", Id.generateId(blackboard.data.content.Content.DATA_TYPE, "_14_1"));
    assertEquals("@X@artifact_" + a + "/pid-14-dt-content-rid-" + a + "@X@", tokenA);
    String b = am.save(new BaseArtifact("B", dir, "journal", "<p>B</p>" + tokenA, null));
    // Unlike save, this returns the embed token of the new artifact; C embeds B.
    String token = am.saveArtifactForTools(new BaseArtifact("C", dir, "blog", "<p>C</p>@X@artifact_" + b + "@X@", null));
    assertTrue(token.matches("@X@artifact_\\d+_\\d+@X@"), token);
    // Drops the 12 characters of "@X@artifact_" and the closing "@X@", so "@X@artifact_12_1@X@"
    // gives "12_1".
    String c = token.substring(12, token.length() - 3);

    assertEquals(ArtifactType.JOURNAL, am.getArtifactType(a));
    assertEquals(Set.of(a), meta(b, false));
    // A's parents include C, which reaches A only through B, so the parent set holds indirect
    // embedders as well as direct ones.
    assertEquals(Set.of(b, c), meta(a, true));
    // With true, tokens are expanded recursively: C's token becomes B's content, which in turn
    // contains A's.
    BaseArtifact resolved = am.getFormattedArtifactById(c, true);
    assertEquals("<p>C</p><p>B</p><p>caf\u00e9 A</p>", resolved.getContent());
    assertEquals("blog", resolved.getType());
    assertEquals("<p>caf\u00e9 A</p>", am.getFormattedArtifactById(a, false).getContent());
    // Tokens inside other markup are expanded in place, and the surrounding div is kept.
    assertEquals("<div><p>B</p><p>caf\u00e9 A</p></div>", am.getContentForLearningObject("<div>@X@artifact_" + b + "@X@</div>", true));
    assertTrue(ArtifactManagerImpl.hasEmbeddedArtifact(token));
    assertFalse(ArtifactManagerImpl.hasEmbeddedArtifact("<p>plain</p>"));
    // The query filters only by type, so other journals may be present; the check needs A and B to
    // be included and blog C to be left out.
    Set<String> journals = new java.util.HashSet<String>();
    am.getContentArtifactsByType("journal").forEach(i -> journals.add(i.getId()));
    assertTrue(journals.containsAll(Set.of(a, b)) && !journals.contains(c), journals.toString());

    // a cycle is refused; B dropping A clears both ends of the link
    assertThrows(CircularReferenceException.class,
                 () -> am.save(new BaseArtifact("A", dir, "journal", "<p>A</p>@X@artifact_" + c + "@X@", a)));
    // Passing B's own id as the last argument saves B again; dropping the token clears B's
    // children and A's parents, including the indirect link through C.
    am.save(new BaseArtifact("B", dir, "journal", "<p>B2</p>", b));
    assertEquals(Set.of(), meta(b, false));
    assertEquals(Set.of(), meta(a, true));
    // "nope" is appended without a slash, so the target is a sibling folder that does not exist;
    // the failure is reported as a permission failure.
    SaveArtifactException ex = assertThrows(SaveArtifactException.class,
                                            () -> am.save(new BaseArtifact("D", dir + "nope", "blog", "d", null)));
    assertEquals(SaveArtifactException.Type.INSUFFICIENT_PERMISSION, ex.getType());

    // after an artifact with children is saved again, a new artifact embedding one of them is
    // still recorded as that child's parent
    String f = am.save(new BaseArtifact("F", dir, "journal", "<p>F</p>", null));
    String g = am.save(new BaseArtifact("G", dir, "journal", "<p>G</p>@X@artifact_" + f + "@X@", null));
    am.save(new BaseArtifact("G", dir, "journal", "<p>G2</p>@X@artifact_" + f + "@X@", g));
    String h = am.save(new BaseArtifact("H", dir, "journal", "<p>H</p>@X@artifact_" + f + "@X@", null));
    // G's resave keeps its link to F, and H is added alongside it.
    assertEquals(Set.of(g, h), meta(f, true));
  }

  @Test
  void portfolioValidatedInSessionGivesGroups() throws Exception
  {
    HostExample.start();
    List<Cookie> cookies = new ArrayList<Cookie>();
    Map<String, Object> attributes = new HashMap<String, Object>();
    // The request proxy serves cookies from the shared list and attributes from the map, and every
    // other call returns null. The response proxy appends added cookies to the same list, so a
    // cookie written on registration is read back on the next call, with no servlet container.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, args) -> {
          switch (m.getName())
          {
            case "getCookies": return cookies.toArray(new Cookie[0]);
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            default: return null;
          }
        });
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, args) -> {
          if (m.getName().equals("addCookie")) cookies.add((Cookie) args[0]);
          return null;
        });
    Id p1 = Id.generateId(blackboard.cms.portfolio.PortfolioPass.DATA_TYPE, "_1401_1");
    Id p2 = Id.generateId(blackboard.cms.portfolio.PortfolioPass.DATA_TYPE, "_1402_1");
    PortfolioAuthUtil.registerValidatedPortfolio(request, response, p1);
    PortfolioAuthUtil.registerValidatedPortfolio(request, response, p2);
    // Registering p1 again adds no second entry; the set below still holds two ids.
    PortfolioAuthUtil.registerValidatedPortfolio(request, response, p1);
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(request);
    try
    {
      assertEquals(Set.of("_1401_1", "_1402_1"), PortfolioAuthUtil.retrieveValidatedPortfolios());
      assertTrue(PortfolioAuthUtil.portfolioAlreadyValidated(p2));
      // One group for each validated portfolio gives two; "_1409_1" was never registered.
      assertEquals(2, new PortfolioUser().getGroupMembership().length);
      assertFalse(PortfolioAuthUtil.isPortfolioPassUser("_1409_1"));
    }
    finally
    {
      ContextManagerFactory.getInstance().releaseContext();
    }
  }
}
