package blackboard.platform.contentsystem.data;

import java.io.InputStream;
import java.util.List;

/**
 * A file of the content system, in one of its versions.
 */
public interface ResourceFile extends Resource
{
  String getPermanentVersionedId();

  InputStream getContents();

  String getMimeType();

  int getVersion();

  List<ResourceFile> getVersions();

  int getVersionCount();

  boolean getIsAsArtifact();
}
