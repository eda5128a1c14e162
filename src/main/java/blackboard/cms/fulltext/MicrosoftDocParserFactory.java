/*
 * Supplies the search indexer with a parser for Microsoft documents that extracts text in a
 * separate process. For each file, parse builds a command line from a platform-specific script
 * path, the file path and the file's name. It runs the command, waits for the exit code, and wraps
 * standard output in a Reader. A non-zero exit or any execution error is logged and surfaces as an
 * IOException.
 */
package blackboard.cms.fulltext;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PlatformUtil;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Factory to return an ContentParser 
 */
public class MicrosoftDocParserFactory extends ContentParserFactoryBase
{
    /**
     * Creates an instance of the Microsoft content parser
     */
    @Override
    public ContentParser getContentParser(FileSystemFile p_file)
    {
      // Each file gets its own parser instance.
      return new MicrosoftContentParser(p_file);
    }

    protected static class MicrosoftContentParser extends ContentParserBase
    {
      /**
      * Constructor
      * 
      * @param p_file - File
      */
      public MicrosoftContentParser(FileSystemFile p_file)
      {
        super(p_file);
      }

      /**
      * Parses the file in an external process and returns its text output.
      * 
      * @return - Reader
      */
      @Override
      public Reader parse() throws IOException
      {
        // parse file
        final String filePath = getFile();
        // Passes the path after -F and the entry name after -N, matching the options the parser
        // application reads.
        final Exec proc = ExecFactory.getInstance().getExec(
          new String[] { getCmd(), "-F", filePath, "-N", getFileIdentifier() });
        try
        {
            int result = proc.run(true);
            // A non-zero exit uses standard error as the failure message, and the catch below
            // converts it.
            if (0 != result)
            {
              throw new Exception(proc.getStdErr());
            }

            final String text = proc.getStdOut();
            // The whole output is held in memory as one String before it is returned.
            return new StringReader(text);
        }
        catch (final Exception e)
        {
            LogServiceFactory.getInstance().logError("MicrosoftContentParser failure", e);
            // Converted to IOException to fit parse's signature, with only the message carried
            // over.
            throw new IOException(e.getMessage());
        }
      }

      public String getFileIdentifier()
      {
        // Used only as the -N display name for the child process's error logging.
        return getFileSystemFile().getName();
      }

      private String getCmd()
      {
           final ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
           // For example, with a Blackboard directory of /opt/bb on Unix this gives
           // /opt/bb/tools/admin/MicrosoftDocumentParser.sh. On Windows the slashes become
           // backslashes and .bat is appended.
           String filename = (configSvc.getBlackboardDir().getAbsolutePath() + "/tools/admin/MicrosoftDocumentParser").replace('/', File.separatorChar);
           if (PlatformUtil.osIsWindows()) {
               return filename + ".bat";
           }
           else {
               return filename + ".sh";
           }
      }   }
}
