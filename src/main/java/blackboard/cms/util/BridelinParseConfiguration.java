/*
 * Registers one search content parser factory that covers office documents, HTML, plain text, PDF
 * and RTF in the XY_SEARCH_PARSER_FACTORIES table. The per-format lists are concatenated into
 * PARSABLE_EXTENSIONS and PARSABLE_MIME_TYPES, which are handed to the factory. The update first
 * deletes an older row for the same factory and returns if the factory class is already installed.
 * Otherwise it empties the table and creates the factory. The no-argument variant runs this inside
 * a Bridelin context and logs failures instead of throwing them.
 */
package blackboard.cms.util;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.B2HostedContentParserFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility for configuring content parsers.
 */
public class BridelinParseConfiguration
  {
  // Extensions are listed without the leading '.'.
  public static final List<String> DOC_EXTENSIONS = List.of(
      "doc", "dot", "docx", "dotx", "ppt", "pps", "pot", "pptx", "potx", "ppsx");
  /**
   * Holds eight entries for the ten DOC_EXTENSIONS, so the extension and MIME lists are not paired
   * by position.
   */
  public static final List<String> DOC_MIME_TYPES = List.of(
      "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
      "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
      "application/vnd.openxmlformats-officedocument.presentationml.template",
      "application/vnd.openxmlformats-officedocument.presentationml.slideshow");

  public static final List<String> HTML_EXTENSIONS = List.of("htm", "html");
  public static final List<String> HTML_MIME_TYPES = List.of("text/html");

  public static final List<String> TEXT_EXTENSIONS = List.of("txt", "text", "asc");
  public static final List<String> TEXT_MIME_TYPES = List.of("text/plain");

  public static final List<String> PDF_EXTENSIONS = List.of("pdf");
  public static final List<String> PDF_MIME_TYPES = List.of("application/pdf");

  public static final List<String> RTF_EXTENSIONS = List.of("rtf", "rtx");
  public static final List<String> RTF_MIME_TYPES = Arrays.asList("application/rtf", "text/richtext", "application/x-rtf");

  /**
   * Concatenated in DOC, TEXT, HTML, PDF, RTF order, giving 10+3+2+1+2 = 18 extensions, built once
   * when the class loads.
   */
  public static final List<String> PARSABLE_EXTENSIONS = Stream.of(
      DOC_EXTENSIONS, TEXT_EXTENSIONS, HTML_EXTENSIONS, PDF_EXTENSIONS, RTF_EXTENSIONS)
          .flatMap(Collection::stream)
          .collect(Collectors.toList());

  /**
   * Joined in a different order from the extensions, with HTML before TEXT, giving 8+1+1+1+3 = 14
   * entries; the two lists reach the factory as separate arrays.
   */
  public static final List<String> PARSABLE_MIME_TYPES = Stream.of(
      DOC_MIME_TYPES, HTML_MIME_TYPES, TEXT_MIME_TYPES, PDF_MIME_TYPES, RTF_MIME_TYPES)
          .flatMap(Collection::stream)
          .collect(Collectors.toList());

  /**
   * Utility method to call updateSearchContentParserFactories(Context) within a Bridelin context
   */
  public static void updateSearchContentParserFactories()
    {
    try
      {
      // The lambda returns null because the executor takes a callback that yields a result, and
      // this one is used only for its side effects.
      BridelinContextExecutor.execute(context -> {
        updateSearchContentParserFactories(context);
        return null;
      });
      }
    catch (Exception e)
      {
      // Failures are logged and not rethrown, so callers of this variant never see an exception.
      LogServiceFactory.getInstance().logError("Failed to updateSearchContentParserFactories", e);
      }
    }

  private static void clearParserTable(final Context context) throws BridelinException, SQLException
    {
    // Removing all records from XY_SEARCH_PARSER_FACTORIES
    final JDBCConnection conn = ((ContextImpl) context).getBaseDBConnection();
    // Try-with-resources closes only the statement; the connection taken from the context is left
    // open.
    try (PreparedStatement delStmt = conn.prepareStatement("DELETE FROM XY_SEARCH_PARSER_FACTORIES"))
      {
      delStmt.executeUpdate();
      }
    }

  private static void clearOldB2HostedContentEntry(final Context context) throws BridelinException, SQLException
    {
    // Remove any B2HostedContentParserFactory from XY_SEARCH_PARSER_FACTORIES where the MIME_TYPES field
    // contains the old mime types xythosxapp/bb-pool and xythosxapp/x-bb-assignment.
    final JDBCConnection conn = ((ContextImpl) context).getBaseDBConnection();
    // A row is removed only when it matches the factory name and that exact comma-joined MIME
    // string; the same types in another order or spacing would stay.
    try (PreparedStatement delStmt = conn.prepareStatement("DELETE FROM XY_SEARCH_PARSER_FACTORIES "
                                                           + "WHERE PARSER_FACTORY_NAME = 'B2HostedContentParserFactory' "
                                                           + "AND MIME_TYPES = 'xythosxapp/bb-pool,xythosxapp/x-bb-assignment'"))
      {
      delStmt.executeUpdate();
      }
    }

  public static void updateSearchContentParserFactories(final Context context) throws BridelinException, SQLException
    {
    // This runs before the installed list is read, so a row deleted here cannot count as already
    // installed.
    clearOldB2HostedContentEntry(context);

    // Get list of external parsers that are already installed
    final String[] parsers = ContentParserFactoryManager.getContentParserFactoryClassNames(context);

    // See if there is already a mapping for the B2HostedContentFactory
    if (parsers != null)
      {
      // A null result is treated as nothing installed and falls through to registration, while a
      // match on the fully qualified class name returns with the table unchanged.
      for (String parserClassName : parsers)
        {
        if (parserClassName.equals(B2HostedContentParserFactory.class.getName()))
          {
          // Already installed
          return;
          }
        }
      }

    // Reached only when the factory is absent; every row is deleted, including rows for other
    // parsers, so the new entry is the only one this method leaves.
    clearParserTable(context);
    // now register the B2 hosted content parser factory
    ContentParserFactoryManager.createContentParserFactory(
        B2HostedContentParserFactory.class.getSimpleName(),
        B2HostedContentParserFactory.class.getName(), PARSABLE_EXTENSIONS.toArray(new String[] {}),
        PARSABLE_MIME_TYPES.toArray(new String[] {}), context);
    }

  }
