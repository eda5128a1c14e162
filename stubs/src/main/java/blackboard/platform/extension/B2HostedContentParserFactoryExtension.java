// Stand-in for the host platform's content-parser extension contract: a plug-in parser for some MIME types and file extensions.
package blackboard.platform.extension;

import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;

public interface B2HostedContentParserFactoryExtension
{
  String[] getParsableMimeTypes();

  String[] getParsableExtensions();

  ContentParser getContentParser(FileSystemFile file);
}
