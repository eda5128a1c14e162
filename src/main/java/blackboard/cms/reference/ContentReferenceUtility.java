package blackboard.cms.reference;

import blackboard.util.ExceptionUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.BinaryObject;
import com.bridelin.fileSystem.FileContentReference;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Utilities for file reference.
 */
public class ContentReferenceUtility
{
  /**
   * attempts to convert the supplied byte array (assumes bytes of a correctly
   * encoded utf-8 string) to a file reference
   *
   * @param bytes
   *          bytes of a correctly encoded utf-8 string that represents a file
   *          reference
   * @param byteLength
   *          supplied byte array may be oversized and we need the length
   * @return the file reference when it was successfully parsed. Null when there
   *         was a runtime exception during parse. Null when the supplied bytes
   *         have a length of 0.
   */
  @SuppressWarnings("deprecation")
  public static FileContentReference fileReferenceFromString(byte[] bytes, int byteLength)
  {
    if (byteLength <= 0)
    {
      return null;
    }
    try
    {
      String str = new String(bytes, 0, byteLength, StandardCharsets.UTF_8);
      FileContentReference refObj = FileContentReference.getFileContentReferenceFromString(str);
      refObj.validateObject();
      return refObj;
    }
    catch (Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);
      // this isn't a reference. This is only called before we know
      // for sure, and the only throwable that makes sense here is runtime
      // exception
      return null;
    }
  }

  /**
   * construct BinaryObject from refObj This encapsulates calling bridelin to get
   * a JDBCConnection and then make a new BinaryObject from it without making
   * BinaryObject's constructor public.
   *
   * @param refObj
   * @return the binary object of the reference
   * @throws SQLException
   * @throws InternalException
   */
  static BinaryObject constructBinaryObject(FileContentReference refObj) throws InternalException, SQLException
  {
    JDBCConnection connection = JDBCConnectionPool.borrowConnection(refObj.getDocStoreName());
    try
    {
      return BlackboardBinaryObject.exposedConstructBinaryObject(refObj.getBlobId(), connection);
    }
    finally
    {
      JDBCConnectionPool.returnConnection(connection);
    }
  }
}
