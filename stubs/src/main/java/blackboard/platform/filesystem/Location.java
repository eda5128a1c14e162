// Stand-in for the host platform's tool file location contract: where a host tool keeps its files inside a course's files.
package blackboard.platform.filesystem;

public interface Location
{
  /** The tool's folder, relative to the course's files, for files embedded in its text. */
  String getEmbeddedFileDirectory();

  /** The tool's folder, relative to the course's files, for files attached on their own. */
  String getStandaloneFileAttachmentDirectory();
}
