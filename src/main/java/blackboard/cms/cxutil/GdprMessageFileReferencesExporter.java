package blackboard.cms.cxutil;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.GdprExportException;
import blackboard.platform.GdprExporter;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CsvExporter;
import blackboard.util.FileUtil;

import com.google.common.collect.Iterables;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Iterate through all the user's courses and write out the file ids referenced in the messages the user sent in each course.
 * 
 */
public class GdprMessageFileReferencesExporter implements GdprExporter
{
  /**
   * Written directly inside the export root folder.
   */
  private static final String OUTPUT_CSV = "messages_fileReferences.csv";

  public void execute(User user, File rootFolder) throws GdprExportException
  {
    LogService logger = LogServiceFactory.getInstance();
    File fileReferenceCsv = new File(rootFolder, OUTPUT_CSV);

    // Writes UTF-8 with comma separators, double-quote quoting, backslash escapes and "\n" line
    // ends. The finally block closes it.
    CsvExporter csvExporter = new CsvExporter(fileReferenceCsv, "UTF-8", ',', '"', '\\', "\n");
    // Stays null until the courses are loaded, so the finally block must handle release of a
    // context that was never acquired.
    Context ctx = null;
    
    try
    {
      List<Course> lst = CourseDbLoader.Default.getInstance().loadByUserId(user.getId());
      FileUtil.createNewFile(fileReferenceCsv, false);
      String[] headers = { "file id", "file path" };
      csvExporter.write(headers);

      // A set, so a file referenced in several messages or courses is written only once.
      Set<String> bridelinIdsInMessageBody = new HashSet<String>();

      for (Course crs : lst)
      {
        Collection<Message> messages = collectMessagesSentByUser(user, crs);

        // for each course, iterate through the message body of each message and extract file references
        for (Message message : messages)
        {
          String messageBody = message.getBody().getText();
          bridelinIdsInMessageBody.addAll(VTBEParserUtil.parseWebDavVTBETextList(messageBody));
        }
      }

      logger.logInfo(String.format("Count of File References %s", bridelinIdsInMessageBody.size()));

      ctx = BridelinContextUtil.getContext();
      List<FileSystemEntry> entries = BridelinFileSystemUtil.findFileSystemEntries(ctx, Iterables.toArray(bridelinIdsInMessageBody, String.class));
      for (FileSystemEntry entry : entries)
      {
        // Directories are skipped without writing a row.
        if (entry instanceof FileSystemDirectory)
          continue;

        //And don't export if it's not owned by the user
        Principal principal = PrincipalManager.findUser(entry.getCreatedByPrincipalID());
        // Files the user did not create get a row with only the id and a notice, so their path is
        // not exported.
        if (!user.getUserName().equals(principal.getID()))
        {
          String[] body = new String[] { entry.getEntryID(), "You are not owner of this file." };
          csvExporter.write(body);
          continue;
        }

        //Don't export if it's not in the personal files directory for the user
        if (!entry.getName().startsWith(BridelinUserDir.getUserHomeDirectory(user) + "/"))
        {
          String[] body = new String[] { entry.getEntryID(), "This file is not in your personal content folder." };
          csvExporter.write(body);
          continue;
        }
        String[] fileInfoInMssageBody = new String[] { entry.getEntryID(), entry.getName() };
        csvExporter.write(fileInfoInMssageBody);
      }
      logger.logInfo("Generated File Reference Info: " + fileReferenceCsv.getAbsolutePath());
    }
    catch (Exception e)
    {
      // Any failure aborts the whole export. The partly written CSV is still closed in finally.
      logger.logError("Error occurred extracting messages information.", e);
      throw new GdprExportException(e);
    }
    finally
    {
      csvExporter.close();
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Collects distinct messages sent by a user in a course.
   * 
   * @param user user. Cannot be {@code null}.
   * @param crs course. Cannot be {@code null}.
   * @return distinct message sent by a user. Never {@code null}, but may be empty.
   * @throws MessageLoadingException
   */
  private Collection<Message> collectMessagesSentByUser(User user, Course crs) throws MessageLoadingException
  {
    // Ordered and deduplicated by message id, so a message found in several folders is counted
    // once.
    TreeSet<Message> messages = new TreeSet<Message>(Comparator.comparing(Message::getMessageId));
    MessageBox messageBox = MessageBox.initMessageBox(user, crs);
    // No message box for this user and course yields an empty result rather than null.
    if (messageBox == null)
      return messages;
    for (MessageFolder folder : messageBox.getFoldersList())
    {
      // Keeps only NORMAL messages whose sender is this user.
      folder.getMessageList().stream().filter(message -> user.equals(message.getFrom()) && message.getType().equals(Message.MessageType.NORMAL)).forEach(messages::add);
    }
    return messages;
  }

}
