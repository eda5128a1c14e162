/*
 * For each blog of the course, moves the files embedded in its description and then in each of its
 * entries through moveEmbeddedFiles. The blog and every entry are each saved only when rewritten
 * text comes back. A failed save is logged and the loop continues. After all blogs, the blogs area
 * folder is removed if empty.
 */
package blackboard.cms.mover;

import blackboard.base.FormattedText;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryManager;
import blackboard.platform.blog.BlogManager;

import java.util.List;

/**
 * Moves the files embedded in a course's blogs (their descriptions and entries) into the content
 * system.
 */
public class BlogFileMover extends EmbeddedTextFileMover
{
  @Override
  protected void moveFiles() throws Exception
  {
    BlogManager blogManager = BlogManager.Factory.getInstance();
    BlogEntryManager entryManager = BlogEntryManager.Factory.getInstance();
    List<Blog> blogs = blogManager.loadByCourseId(_course.getId());
    for (Blog blog : blogs)
    {
      // The description is moved and saved on its own, before the entries, so a failure here does
      // not stop the entries from being processed.
      FormattedText description = moveEmbeddedFiles(blog.getId(), blog.getTitle(),
                                                    "cx.import.copy.link.component.name.blog", blog.getDescription(),
                                                    "error.move.embedded.blog.file.msg");
      if (description != null)
      {
        try
        {
          blog.setDescription(description);
          blogManager.save(blog);
        }
        catch (Exception e)
        {
          logError(e, "error.move.embedded.blog.file.msg", blog.getTitle());
        }
      }

      // Entries are loaded per blog, and each one's files are looked up under its own id in the
      // same "blogs" area folder. They share the blog component key, so the link report lists them
      // as blog items.
      for (BlogEntry entry : entryManager.loadByBlogId(blog.getId()))
      {
        FormattedText text = moveEmbeddedFiles(entry.getId(), entry.getTitle(),
                                               "cx.import.copy.link.component.name.blog", entry.getDescription(),
                                               "error.move.embedded.blog.file.msg");
        if (text != null)
        {
          try
          {
            entry.setDescription(text);
            entryManager.save(entry);
          }
          catch (Exception e)
          {
            logError(e, "error.move.embedded.blog.file.msg", entry.getTitle());
          }
        }
      }
    }
    // This runs after all blogs and entries, once their own folders have been emptied.
    deleteEmptyDirectories(getAreaDir());
  }

  @Override
  protected String getAreaDirName()
  {
    // Both blog and entry folders sit at "<course folder>/blogs/<id>".
    return "blogs";
  }
}
