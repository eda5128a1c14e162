/*
 * Command-line application that extracts plain text from one Office document and prints it on
 * standard output. init reads the file path (-F) and an optional display name (-N) and rejects a
 * missing or absent file. execute opens the file, lets the POI extractor factory choose an
 * extractor for its format, and prints the text. Any failure is logged under the display name and
 * reported as FAILURE, and the status moves through INITIALIZING, OPERATING and EXITED.
 */
package blackboard.cms.fulltext;

import blackboard.base.InitializationException;
import blackboard.platform.Application;
import blackboard.platform.BbServiceException;
import blackboard.platform.ResultCode;
import blackboard.platform.StatusCode;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ooxml.extractor.ExtractorFactory;

/**
 * This is a wrapper class around the Content Parser to parse Microsoft's Office files  
 */
public class MicrosoftContentParserApplication implements Application {

  private StatusCode _statusCode;
  private File _srcFile;
  private String _nameDescriptor;
  
  @Override
  public void init(ConfigurationService p_config, String[] p_args) throws InitializationException {

    _statusCode = StatusCode.INITIALIZING;
    // The trailing colons in "F:N:" mean both options take an argument.
    Getopt opt = new Getopt(MicrosoftContentParserApplication.class.getCanonicalName(), p_args, "F:N:");
    // Error messages for unknown options are turned off, and the default branch ignores them.
    opt.setOpterr(false);
    String path = null;
    int c = -1;
    while ((c = opt.getopt()) != -1) {
      switch (c) {
        case 'F':
          path = opt.getOptarg();
          break;
        case 'N':
          _nameDescriptor = opt.getOptarg();
          break;
        default:
          break;
      }
    }

    if (null != path) {
      _srcFile = new File(path);
    }

    if (!FileUtil.exists(_srcFile)) {
      throw new InitializationException("Please provide a valid file to parser");
    }

    // Keeps log messages identifiable even without -N.
    if (_nameDescriptor == null) {
      // fall back to the file path when no name descriptor was given
      _nameDescriptor = path;
    }
  }

  @Override
  public ResultCode execute() throws BbServiceException {
    _statusCode = StatusCode.OPERATING;
    ResultCode rCode = ResultCode.SUCCESS;
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(_srcFile);
      POITextExtractor pTextExtract = null;
      pTextExtract = ExtractorFactory.createExtractor(inputStream);

      String text = pTextExtract.getText();
      // Standard output carries the result, so anything else printed there would be mixed into the
      // extracted text.
      System.out.print(text);

    } catch (Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);
      t.printStackTrace(System.err);
      LogServiceFactory.getInstance().logError(String.format("Failed parsing [%s]", _nameDescriptor), t);
      rCode = ResultCode.FAILURE;
    } finally {
      // Closes the stream whether extraction succeeded or failed, including when opening it threw
      // and the stream is still null.
      IOUtil.silentClose(inputStream);
    }

    // Reached on both success and failure.
    _statusCode = StatusCode.EXITED;
    return rCode;
  }

  @Override
  public void abort() {
    // Only records the status and does not interrupt a running execute.
    _statusCode = StatusCode.ABORTING;
  }

  @Override
  public StatusCode getStatusCode() {
    return _statusCode;
  }
}
