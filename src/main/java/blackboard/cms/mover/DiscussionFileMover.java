/*
 * Moves a course's discussion-board files (files embedded in forum descriptions and message
 * bodies, and message attachments) out of discussion storage, and rewrites the stored text to
 * point at their new locations. moveFiles fills the shared loader, persister and file-manager
 * fields, then walks every conference and forum of the course. Each forum has its description
 * handled first, then each message it loads, with responses handled recursively. Each forum, and
 * each message returned by the loader, gets its own CSResultSet; responses share their parent's.
 * That result set's disk-quota flag decides whether source directories are emptied, and it is
 * recorded through addCsLinkStatus afterwards.
 */
package blackboard.cms.mover;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.File;
import java.util.List;

public class DiscussionFileMover extends FileMover
{
    private ForumDbPersister _forumPersister;
    private MessageDbLoader _messageLoader;
    private MessageDbPersister _messagePersister;
    private DiscussionBoardFileManager _dbFileMgr;

    @Override
    protected void moveFiles() throws Exception
    {
        // These fields are set only here, and every handler below reads them, so the handlers work
        // only when called from moveFiles.
        _forumPersister = ForumDbPersister.Default.getInstance();
        _messageLoader = MessageDbLoader.Default.getInstance();
        _messagePersister = MessageDbPersister.Default.getInstance();
        // The file manager for the message data type serves forum directories too, through
        // getDiscussionDir.
        _dbFileMgr = (DiscussionBoardFileManager)FileSystemServiceFactory.getInstance().getFileManager(Message.DATA_TYPE);

        ConferenceDbLoader conferenceLoader = ConferenceDbLoader.Default.getInstance();
        ForumDbLoader forumLoader = ForumDbLoader.Default.getInstance();

        List<Conference> conferences = conferenceLoader.loadAllByCourseId(_course.getId());
        for (Conference conference : conferences) {
            List<Forum> forumList = forumLoader.loadByConferenceId(conference.getId());
            for (Forum forum : forumList) {
                handleForum(forum);
            }
        }
        // Runs after every forum is handled, pruning whatever empty directories remain under the
        // course's "db" directory.
        deleteEmptyDirectories(new File(getCourseDir(), "db"));
    }

    private void handleForum(Forum forum)
    {
        CSResultSet resultSet = new CSResultSet(_course.getId(),
        		forum.getId(),
        		forum.getTitle(),
        		"cx.import.copy.link.component.name.discussion.forum");
        // A failure in either step is logged with the forum title, and the result set is still
        // recorded below.
        try {
            handleForumDescription(forum, resultSet);
            handleForumMessages(forum);
        } catch (Exception e) {
            logError(e, "error.move.embedded.db.file.msg", forum.getTitle());
        }
        addCsLinkStatus(resultSet);
    }

    private void handleForumDescription(Forum forum, CSResultSet resultSet)
    {
        try {
            String vtbeText = getVtbeText(forum.getDescription());
            File dbDir = getForumDir(forum);
            // An empty description references no embedded files, so the forum directory is emptied
            // and pruned without moving anything.
            if (StringUtil.isEmpty(vtbeText)) {
                deleteDirectoryContents(dbDir);
                deleteEmptyDirectories(dbDir);
                return;
            }

            // Kept so the forum is persisted only when a link was actually rewritten.
            String oldVtbeText = vtbeText;
            String csEmbeddedDir = LocationUtil.getRelativeLink(_course.getCourseId(), dbDir);

            // Package-publishing links are moved first, and the remaining embedded files then go
            // to the public area; message bodies use the private area instead.
            vtbeText = movePpgFiles(vtbeText, resultSet, csEmbeddedDir, null, "error.move.embedded.db.file.msg");
            vtbeText = moveEmbeddedFilesToPublic(vtbeText, dbDir, csEmbeddedDir, null, resultSet);

            // don't persist the forum if there are no changes
            if (StringUtil.notEmpty(vtbeText) && !vtbeText.equals(oldVtbeText)) {
                // The original text type is kept, and convertPlainToHtml then retypes plain text
                // as HTML.
                FormattedText description = new FormattedText(vtbeText,
                                                              forum.getDescription().getType());
                forum.setDescription(convertPlainToHtml(description));
                _forumPersister.persist(forum);
            }

            // clean up the embedded directory if we moved all files successfully
            if (false == resultSet.wasDiskQuotaErrorThrown()) {
                deleteDirectoryContents(dbDir);
            }
            deleteEmptyDirectories(dbDir);
        }
        catch (Exception e) {
            logError(e, "error.move.embedded.db.file.msg", forum.getTitle());
        }
    }

    /**
     * Convert the given plain text to html formatted text.
     *
     * @param description original formatted text.
     * @return a html-based FormattedText object with all escape characters unescaped.
     */
    private FormattedText convertPlainToHtml(FormattedText description)
    {
        // Only plain text is converted; HTML and every other type come back as the same object.
        if (description.getType() != FormattedText.Type.PLAIN_TEXT) {
            return description;
        }

        String text = TextFormat.unescape(description.getText());
        return new FormattedText(text, FormattedText.Type.HTML);
    }


    private void handleForumMessages(Forum forum) throws Exception
    {
        List<Message> messages = _messageLoader.loadAllByForumId(forum.getId());
        for (Message message : messages) {
            // Responses to this message are handled through the same result set, so one quota
            // error in a thread stops directory deletion for the rest of that thread once it is
            // set.
            CSResultSet resultSet = new CSResultSet(
            		_course.getId(),
            		message.getId(),
            		message.getSubject(),
    			"cx.import.copy.link.component.name.discussion.forum");
            handleMessage(message, resultSet);
            addCsLinkStatus(resultSet);
        }
    }

    private void handleMessage(Message message, CSResultSet resultSet)
    {
        try {
            // The body comes before the attachment. An exception from either skips this message's
            // directory cleanup, but its responses are still handled below.
            handleMessageBody(message, resultSet);
            handleMessageAttachments(message);

            // don't delete the message attachments until we have moved all of them successfully.
            File messageDir = getMsgAttachDir(message);
            // Unless a disk quota error kept embedded files, deletes the whole message directory,
            // including its "embedded" subdirectory.
            if (false == resultSet.wasDiskQuotaErrorThrown()) {
                deleteDirectoryContents(messageDir);
            }
            deleteEmptyDirectories(messageDir);
        }
        catch (Exception e) {
            logError(e, "error.move.db.message.file.msg", message.getId().toExternalString());
        }

        // Recursion follows the response tree, so the call depth grows with the depth of the
        // thread.
        if (null != message.getResponses()) {
            for (Message response : message.getResponses()) {
                handleMessage(response, resultSet);
            }
        }
    }

    private void handleMessageBody(Message message, CSResultSet resultSet) throws Exception
    {
        String vtbeText = getVtbeText(message.getBody());
        // The embedded directory is the "embedded" subdirectory of the message's attachment
        // directory.
        File dbDir = getMsgEmbedDir(message);
        // An empty body only empties the embedded directory. Pruning it is left to handleMessage,
        // which runs deleteEmptyDirectories on the parent message directory.
        if (StringUtil.isEmpty(vtbeText)) {
            deleteDirectoryContents(dbDir);
            return;
        }

        String oldVtbeText = vtbeText;
        String csEmbeddedDir = LocationUtil.getRelativeLink(_course.getCourseId(), dbDir);
        vtbeText = movePpgFiles(vtbeText, resultSet, csEmbeddedDir, null, "error.move.embedded.db.file.msg");
        // Same sequence as the forum description, except that files go to the private area and no
        // plain-to-HTML conversion is applied.
        vtbeText = moveEmbeddedFilesToPrivate(vtbeText, dbDir, csEmbeddedDir, resultSet);

        // don't persist the message in the db if there are no changes
        if (StringUtil.notEmpty(vtbeText) && !vtbeText.equals(oldVtbeText)) {
            // The body is rebuilt with its original type and persisted only when the text changed
            // and is not empty.
            message.setBody(new FormattedText(vtbeText, message.getBody().getType()));
            _messagePersister.persist(message);
        }

        // clean up the embedded directory if we moved all files successfully
        if (false == resultSet.wasDiskQuotaErrorThrown()) {
            deleteDirectoryContents(dbDir);
        }
        deleteEmptyDirectories(dbDir);
    }

    private void handleMessageAttachments(Message message) throws Exception
    {
        MessageAttachment attachment = message.getAttachment();
        if (null == attachment) {
            return;
        }

        BbFile attachFile = attachment.getFile();
        // UNSET_FILE is a sentinel instance, so it is compared by identity.
        if (null == attachFile || BbFile.UNSET_FILE == attachFile) {
            return;
        }
        String fileUrl = attachFile.getPath();
        if (StringUtil.isEmpty(fileUrl)) {
            // An attachment with an empty path is logged as a warning and skipped rather than
            // treated as an error.
            LogServiceFactory.getInstance().logWarning("Empty attachment file found for message " + message.getId());
            return;
        }
        // A path that is already a WebDAV content-system URL needs no move.
        if (ContentSystemServiceExFactory.getInstance().getNavigationManager().accessedViaWebDAV(fileUrl)) {
            // file is already a part of CS, no need to move it.
            return;
        }

        File attachDir = getMsgAttachDir(message);
        // The stored path is resolved against the message's attachment directory, for example
        // "notes.pdf" becomes attachDir/notes.pdf.
        File localAttachFile = new File(attachDir, fileUrl);
        // If the move fails, the method stops here and leaves the attachment directory untouched.
        if (false == moveFileToPrivateFolder(localAttachFile, message.getId())) {
            return;
        }
        // Move attachment file successfully. delete the parent attachment directory if empty
        deleteEmptyDirectories(attachDir);
    }


    private File getForumDir(Forum entry) throws FileSystemException
    {
        // Forum and message directories share one scheme: the discussion root directory keyed by
        // the entry's own id.
        return getDiscussionDir(entry.getId());
    }

    private File getMsgAttachDir(Message msg) throws FileSystemException
    {
        return getDiscussionDir(msg.getId());
    }

    private File getMsgEmbedDir(Message msg) throws FileSystemException
    {
        // Embedded body files sit beneath the attachment directory, so deleting the attachment
        // directory's contents also removes them.
        return new File(getMsgAttachDir(msg), "embedded");
    }
    
    private File getDiscussionDir(Id forumOrMsgId) throws FileSystemException
    {
        // The directory is resolved from the course id together with the forum or message id.
        return _dbFileMgr.getRootDirectory(_course.getId(), forumOrMsgId);
    }
}
