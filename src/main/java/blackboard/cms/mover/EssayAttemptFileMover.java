/*
 * Moves files embedded in essay answers into the course's private content storage, then rewrites
 * the answer text to point at them. handleAttempts loads each attempt with an essay attachment and
 * scans every response value for links that start with the embedded-file stub. It hands matching
 * text to VTBEParserUtil, whose callback copies the file stored under the attempt into private
 * storage and records the old-to-new id in _idMap. The copied source files queue in _movedFiles
 * and are deleted only after the changed result object is persisted.
 */
package blackboard.cms.mover;

import blackboard.base.FormattedText;
import blackboard.cms.cxutil.VTBEParserUtil;
import blackboard.cms.util.assessment.AttemptWithEssayAttachment;
import blackboard.cms.util.assessment.AttemptsWithEssayAttachmentsDAO;
import blackboard.data.qti.asi.common.MatFormattedText;
import blackboard.data.qti.results.ItemResult;
import blackboard.data.qti.results.Response;
import blackboard.data.qti.results.ResponseValue;
import blackboard.data.qti.results.ResultObject;
import blackboard.persist.Id;
import blackboard.persist.qti.results.ResultObjectDbLoader;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.gradebook2.SubmissionAttemptFileLocationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EssayAttemptFileMover extends FileMover
{
  private static final String REQUEST_URL_STUB = "@X@EmbeddedFile.requestUrlStub@X@";
  /**
   * Only text containing this exact href prefix is sent to the parser, so other text is left
   * untouched.
   */
  private static final String STUB_REF = "href=\"" + REQUEST_URL_STUB;
  /**
   * Source files already copied to private storage, held until the rewritten result is saved so
   * they are not deleted before the new links are persisted.
   */
  private Queue<File> _movedFiles;

  @Override
  protected void moveFiles() throws Exception
  {
    handleAttempts();
  }

  private void handleAttempts() throws Exception
  {
    List<AttemptWithEssayAttachment> attachmentsTorelocate = new AttemptsWithEssayAttachmentsDAO().getAttemptsWithAttachments(_course.getId());
    _movedFiles = new LinkedList<File>();
    for (AttemptWithEssayAttachment attemptWithEssayAttachment : attachmentsTorelocate)
    {
      boolean resultObjectChanged = false;
      ResultObject resultObject = ResultObjectDbLoader.Default.getInstance().loadResultObjectById(attemptWithEssayAttachment.getQtiResultDataId());
      ItemResult itemResult = (ItemResult) resultObject.getData();
      // The item result is linked back to its result object so the later persist call can reach it
      // through itemResult.
      itemResult.setResultObject(resultObject);
      for (Response response : itemResult.getResponses())
      {
        for (ResponseValue responseValue : response.getResponseValues())
        {
          String vtbeText = responseValue.getFormattedText().getFormattedText().getText();
          if (StringUtil.isEmpty(vtbeText))
          {
            continue;
          }
          if (vtbeText.contains(STUB_REF))
          {
            String newVtbeText = moveSharedEmbeddedFile(vtbeText, attemptWithEssayAttachment.getAttemptId());
            // The parser can return the same text when no link was replaced, for example when
            // every source file was missing, and then nothing is saved.
            if (!newVtbeText.equals(vtbeText))
            {
              MatFormattedText text = new MatFormattedText();
              text.setFormattedText(new FormattedText(newVtbeText, responseValue.getFormattedText().getType()));
              responseValue.setFormattedText(text);
              resultObjectChanged = true;
            }
          }
        }
      }
      if (resultObjectChanged)
      {
        itemResult.getResultObject().persist();
        // Draining the queue after persist means a failed persist throws before any source file is
        // removed.
        while (!_movedFiles.isEmpty())
        {
          FileUtil.delete(_movedFiles.poll());
        }
      }
    }
  }

  private String moveSharedEmbeddedFile(String vtbeStr, Id attemptId)
  {
    // For each stub link the parser finds, the callback gets the link value and returns its
    // replacement id.
    VTBEParserUtil.ParserCallback callback = oldId -> moveSharedFileToCSlFile(oldId, attemptId);
    return VTBEParserUtil.parseURLToResolveVTBEText(vtbeStr, callback);
  }

  private String moveSharedFileToCSlFile(String oldId, Id attemptId) throws Exception
  {
    String filePath = oldId.substring(oldId.indexOf(REQUEST_URL_STUB)
        + REQUEST_URL_STUB.length());
    String fileName = Paths.get(ServletUtil.httpURISafe2String(filePath)).getFileName().toString();
    File sourceDirectory = SubmissionAttemptFileLocationUtil.getAttemptDirectory(_course.getId(), attemptId, fileName);
    File sourceFile = new File(sourceDirectory, fileName);
    PrivateDocumentManager privDocMgr = getPrivDocManager();
    try
    {
      String newId = null;
      // A missing source file leaves newId null and adds nothing to the queue or the id map.
      if (sourceFile.exists())
      {
        String subdir = LocationUtil.getRelativeLink(_course.getCourseId(), sourceFile, true, false);
        try (FileInputStream is = new FileInputStream(sourceFile))
        {
          // Replace overwrites a same-named file, and the attempt id is passed as the new file's
          // parent.
          privDocMgr.createFile(_course, subdir, fileName, is, IDocumentManager.DuplicateFileHandling.Replace, attemptId);
        }
        _movedFiles.add(sourceFile);
        newId = fileName;
        _idMap.put(oldId, newId);
      }
      return newId;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error moving file to bridelin", e);
      // Any copy failure is logged and null is returned, as for a missing file.
      return null;
    }
  }
}
