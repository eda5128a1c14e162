// Stand-in for the storage server's content parser: gives the text of a file for the full-text index.
package com.bridelin.storageServer.api.search.content.parsers;

import java.io.IOException;
import java.io.Reader;

public interface ContentParser
{
  Reader parse() throws IOException;
}
