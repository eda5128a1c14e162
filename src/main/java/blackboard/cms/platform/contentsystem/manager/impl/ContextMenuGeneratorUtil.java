package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.security.api.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

/**
 * Contains utility methods for applying CSS classes to elements selected by JSoup queries, and auto-generating
 * CSS class names based on the mimeType of files.
 */
public class ContextMenuGeneratorUtil {

  /**
   * This is a single shared instance, and the private constructor prevents any other.
   */
  private static final ContextMenuGeneratorUtil INSTANCE = new ContextMenuGeneratorUtil();

  private ContextMenuGeneratorUtil() {
    // Intentionally empty
  }

  public static ContextMenuGeneratorUtil get() {
    return INSTANCE;
  }

  /**
   * Applies the specified CSS class to the provided HTML text, for items matching
   * the provided JSoup select query.
   *
   * @param htmlText The HTML to parse
   * @param elementSelector The JSoup selector query for the elements to apply the CSS to.
   * @param cssClass The class to apply
   * @return the HTML of the parsed document's body
   */
  protected String addCssClassToElement(String htmlText, String elementSelector, String cssClass) {
    // Jsoup wraps the input in html, head and body elements. Only the body's inner HTML is
    // returned, so a fragment comes back without the wrapper.
    Document doc = Jsoup.parse(htmlText);
    Elements contextMenuContainerSpans = Selector.select(elementSelector, doc);
    for (Element spanElem : contextMenuContainerSpans) {
      spanElem.addClass(cssClass);
    }

    return doc.body().html();
  }

  /**
   * Gets a CSS class representation of the provided resource's mime type.
   *
   * E.g. text/html resolves to text, image/png resolves to image and folders resolve to folder
   */
  protected String getResourceCssClass(Resource resource) {
    try {
      // Every failure, including obtaining the context, is logged and turned into an empty class
      // name, so this method never throws.
      Context context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);
      try {
        if (Resource.Type.FILE == resource.getType()) {
          ResourceFile resourceFile = ContentSystemServiceExFactory.getInstance()
                  .getDocumentManagerEx().loadFile(resource.getLocation());
          return translateToCssClass(resourceFile.getMimeType());
        } else if (Resource.Type.FOLDER == resource.getType()) {
          // Folders have no mime type and always map to "folder".
          return "folder";
        } else {
          return "";
        }
      } finally {
        BridelinContextUtil.restoreSecurityManager(context);
        BridelinContextUtil.releaseContext(context);
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance()
        .logError("Failed to determine the file type for resource " + resource, e);
    }

    return "";
  }

  /**
   * Removes the portion of the provided mimetype after the slash, and returns
   * it as the CSS class name.
   *
   * E.g. text/html resolves to text, image/png resolves to image
   */
  @VisibleForTesting
  protected String translateToCssClass(String mimeType) {
    // Null, empty or slash-free values are returned unchanged. "text/html" gives "text". "text/"
    // splits into one part and stays "text/". "/html" has an empty first part and stays "/html".
    String cssClass = mimeType;
    // MIME TYPE "text/html" or "image/jpg"
    if(StringUtil.notEmpty(mimeType)) {
      // Check '/' index
      int fSlashInd = mimeType.indexOf('/');
      if(fSlashInd >= 0) {
        String[] mimeTypeParts = mimeType.split("/");
        if(mimeTypeParts.length > 1) {
          String mimeTypeCandidate = mimeTypeParts[0];
          if(StringUtil.notEmpty(mimeTypeCandidate)) {
            cssClass = mimeTypeCandidate;
          }
        }
      }
    }

    return cssClass;
  }
}
