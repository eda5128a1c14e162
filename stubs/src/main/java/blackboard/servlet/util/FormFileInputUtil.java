// Stand-in for the host platform's file-input form helper: the name of the parameter that carries a picked file path.
package blackboard.servlet.util;

public class FormFileInputUtil
{
  /** The parameter carrying the path the file picker chose for the field, e.g. "targetPath_filePath". */
  public static String getFilePathParameterName(String fieldName)
  {
    return fieldName + "_filePath";
  }
}
