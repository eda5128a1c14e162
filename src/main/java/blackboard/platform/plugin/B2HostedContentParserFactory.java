package blackboard.platform.plugin;

import blackboard.platform.extension.B2HostedContentParserFactoryExtension;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.storageServer.search.content.ContentParserUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the bridge between the bridelin parser content framework and B2 extensions. Class does two
 * things - registers itself with bridelin, and resolves which file extension parser should
 * be used when called during bridelin execution.
 * <p/>
 * Supports multiple B2HostedContentParserFactoryExtensions being defined; the first one matching the
 * mime type or file extension is used.
 */
public class B2HostedContentParserFactory extends ContentParserFactoryBase
{
  /**
   * Extension point id that B2 parser extensions register under. Every lookup and both registered
   * type lists are read from it.
   */
  protected static final String EXTENSION_POINT = "blackboard.bridelin.b2HostedContentParser";

  private static volatile boolean _startupComplete = false;

  /**
   * Polls once a second until startupComplete() has been called. There is no timeout, so callers
   * wait for as long as startup takes.
   */
  private static void waitForStartupComplete() throws InterruptedException
  {
    while(!_startupComplete)
      Thread.sleep(1000);
  }

  /**
   * Releases every thread blocked in getContentParser. Nothing here ever clears the flag again.
   */
  public static void startupComplete()
  {
    _startupComplete = true;
  }

  public B2HostedContentParserFactory()
  {
    super();
  }

  /**
   * Resolves which parser to use based on the file mime type or file extension.
   *
   * @param file file to find a parser for
   * @return A usable B2HostedContentParser, or null if no suitable extension was found.
   */
  public ContentParser getContentParser(FileSystemFile file)
  {
    try
    {
      // Parser requests block here until startup is signalled, so extensions are only looked up
      // after that point.
      waitForStartupComplete();

      // Mime type takes precedence. An extension matching the mime type wins even if another one
      // lists the file's extension.
      B2HostedContentParserFactoryExtension x;

      // Try and find a parser based on mime type
      x = findByMimeType(file.getFileMimeType());

      // If no mime type was found, try the file extension
      if(x == null)
      {
        // The extension comes from the base name and is lower-cased, so it only matches lower-case
        // entries in an extension's list.
        String baseName = FileSystemUtil.getBaseName(file.getName());
        String fileExt = ContentParserUtil.getExtensionInLowerCase(baseName);
        x = findByFileExtension(fileExt);
      }

      // No parser found
      if(null == x)
        return null;
      else
        return x.getContentParser(file);
    }
    catch(BridelinException | InterruptedException e)
    {
      // Any storage error or interrupt is reported as null, the same result as no matching parser.
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      if(e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * Gets a list of all supported mime types from all registered B2HostedContentParserFactoryExtensions
   *
   * @return Array of mime types supported
   */
  protected String[] getExtensionMimeTypes()
  {
    // A set, so a type declared by several extensions is registered once. The array order is not
    // defined.
    Set<String> mimeTypes = new HashSet<String>();
    for(B2HostedContentParserFactoryExtension extension : getExtensions())
      mimeTypes.addAll(Arrays.asList(extension.getParsableMimeTypes()));
    return mimeTypes.toArray(new String[0]);
  }

  /**
   * Gets a list of all supported file extensions from all registered B2HostedContentParserFactoryExtensions
   *
   * @return Array of file extensions supported
   */
  protected String[] getExtensionFileExtensions()
  {
    Set<String> fileExtensions = new HashSet<String>();
    for(B2HostedContentParserFactoryExtension extension : getExtensions())
      fileExtensions.addAll(Arrays.asList(extension.getParsableExtensions()));
    return fileExtensions.toArray(new String[0]);
  }

  /**
   * Finds the a registered B2HostedContentParserFactoryExtension based on the mime type it may parse
   *
   * @param mimeType Mime type to look for
   * @return B2HostedContentParserFactoryExtension found for mime type, or null if none could be found
   */
  protected B2HostedContentParserFactoryExtension findByMimeType(String mimeType)
  {
    // Extensions are tried in registry order and the first listing the exact, case-sensitive type
    // wins.
    for(B2HostedContentParserFactoryExtension extension : getExtensions())
    {
      List<String> mimeTypes = Arrays.asList(extension.getParsableMimeTypes());
      if (mimeTypes.contains(mimeType))
        return extension;
    }

    return null;
  }

  /**
   * Finds the a registered B2HostedContentParserFactoryExtension based on the file extension it may parse
   *
   * @param fileExtension File extension to look for
   * @return B2HostedContentParserFactoryExtension found for file extension, or null if none could be found
   */
  protected B2HostedContentParserFactoryExtension findByFileExtension(String fileExtension)
  {
    for(B2HostedContentParserFactoryExtension extension : getExtensions())
    {
      List<String> fileExtensions = Arrays.asList(extension.getParsableExtensions());
      if (fileExtensions.contains(fileExtension))
        return extension;
    }

    return null;
  }

  /**
   * Gets all the installed B2HostedContentParserFactoryExtensions
   *
   * @return Collection of available B2HostedContentParserFactoryExtensions
   */
  private Collection<B2HostedContentParserFactoryExtension> getExtensions()
  {
    // Read from the registry on each call, so lookups see whatever extensions are installed at
    // that moment.
    return ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT, false);
  }

  /**
   * Registers this factory with bridelin.
   *
   * @throws BridelinException
   */
  public static void registerFactory() throws BridelinException
  {
    // Setup
    B2HostedContentParserFactory factory = new B2HostedContentParserFactory();
    // The type lists are captured once, here. Extensions installed later are not in the stored
    // registration until this runs again.
    String[] extensionMimeTypes = factory.getExtensionMimeTypes();
    String[] fileExtensions = factory.getExtensionFileExtensions();
    Context ctx = null;

    try
    {
      ctx = AdminUtil.getContextForAdmin("B2HostedContentParserFactory.registerContentParserExtension");

      // recreate (delete when it already exists) the factory so that the DB state matches the in
      // memory state
      String factoryClassName = factory.getClass().getName();
      // The delete and the create share one admin context. Nothing takes effect until
      // commitContext, and on failure the finally block rolls both back.
      ContentParserFactoryBase oldParser = ContentParserFactoryManager.findByClassName(factoryClassName, ctx);
      if (null != oldParser)
        ContentParserFactoryManager.deleteContentParserFactory(oldParser, ctx);

      ContentParserFactoryManager.createContentParserFactory(factory.getClass().getSimpleName(), factoryClassName, fileExtensions, extensionMimeTypes, ctx);
      ctx.commitContext();
      // Clearing ctx after commit tells the finally block there is nothing left to roll back.
      ctx = null;
    }
    catch(BridelinException xe)
    {
      // Rethrown as is so it is not wrapped by the generic catch below.
      throw xe;
    }
    catch(Exception e)
    {
      // Any other failure is wrapped with the context, so callers see a single exception type.
      throw new StorageServerException("Exception occured while creating text parsers", e, ctx);
    }
    finally
    {
      try
      {
        // ctx is non-null only when the commit was not reached.
        if(ctx != null)
          ctx.rollbackContext();
      }
      catch(Exception exc)
      {
        // A rollback failure is logged, not thrown, so it cannot replace the exception already
        // propagating.
        final String msg = "Exception occured while rolling back Bridelin context during text parser creation";
        LogServiceFactory.getInstance().logError(msg, exc);
      }
    }
  }
}
