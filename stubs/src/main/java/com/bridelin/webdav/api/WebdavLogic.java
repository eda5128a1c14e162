// Stand-in for the storage server's WebDAV handling: GET, HEAD, OPTIONS, PROPFIND (depth 0 and 1), PUT, MKCOL and DELETE
// on stored entries.
package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.File;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebdavLogic
{
  private static final String ALLOW = "OPTIONS, GET, HEAD, PROPFIND, PUT, MKCOL, DELETE";

  public static WebdavRequest createWebdavRequest(HTTPContext ctx, ServletContext servletContext)
  {
    HttpServletRequest req = ctx.getHttpServletRequest();
    String uri = req.getRequestURI() == null ? "/" : req.getRequestURI();
    String prefix = ctx.getServletPrefix();
    if (prefix != null && uri.startsWith(prefix))
    {
      uri = uri.substring(prefix.length());
    }
    if (uri.isEmpty())
    {
      uri = "/";
    }
    return new WebdavRequest(req, ServletUtil.httpURISafe2String(uri));
  }

  public static WebdavStatus doGetWithCommit(HTTPContext ctx, WebdavRequest req, Properties headers)
    throws BridelinException
  {
    WebdavStatus s = doWebdavMethod(ctx, req, "GET", headers);
    ctx.commitContext();
    return s;
  }

  public static WebdavStatus doWebdavMethod(HTTPContext ctx, WebdavRequest req, String method, Properties headers)
    throws BridelinException
  {
    String m = method == null ? "GET" : method.toUpperCase();
    if ("OPTIONS".equals(m))
    {
      return new WebdavStatus(HttpServletResponse.SC_OK, null).header("Allow", ALLOW).header("DAV", "1");
    }
    VirtualServer vs = VirtualServer.getDefaultVirtualServer();
    if ("PUT".equals(m) || "MKCOL".equals(m))
    {
      return create(ctx, req, m, vs);
    }
    FileSystemEntry e = FileSystem.findEntry(vs, req.getPath(), false, ctx);
    if (e != null && "DELETE".equals(m))
    {
      e.delete();
      return new WebdavStatus(HttpServletResponse.SC_NO_CONTENT, null);
    }
    if (e == null)
    {
      return new WebdavStatus(HttpServletResponse.SC_NOT_FOUND, null);
    }
    if ("GET".equals(m) || "HEAD".equals(m))
    {
      if (!(e instanceof File))
      {
        return new WebdavStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED, null).header("Allow", ALLOW);
      }
      File f = (File)e;
      byte[] body = f.getContentBytes();
      WebdavStatus s = new WebdavStatus(HttpServletResponse.SC_OK, "HEAD".equals(m) ? null : body);
      s.header("Content-Type", f.getFileMimeType() == null ? "application/octet-stream" : f.getFileMimeType());
      s.header("Last-Modified", WebdavUtil.formatHTTPDate(f.getLastUpdateTimestamp()));
      return s;
    }
    if ("PROPFIND".equals(m))
    {
      String depth = req.getRequest().getHeader("Depth");
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
      response(xml, e);
      if (e instanceof FileSystemDirectory && !"0".equals(depth))
      {
        for (FileSystemEntry child : ((FileSystemDirectory)e).getReadableDirectoryContents(false, false))
        {
          response(xml, child);
        }
      }
      xml.append("</D:multistatus>\n");
      return new WebdavStatus(207, xml.toString().getBytes(StandardCharsets.UTF_8))
          .header("Content-Type", "text/xml; charset=utf-8");
    }
    return new WebdavStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED, null).header("Allow", ALLOW);
  }

  /** PUT stores a file (replacing one of that name), MKCOL makes a directory; both as WebDAV-created entries. */
  private static WebdavStatus create(HTTPContext ctx, WebdavRequest req, String method, VirtualServer vs)
    throws BridelinException
  {
    String path = req.getPath();
    String parent = new java.io.File(path).getParent();
    String name = new java.io.File(path).getName();
    parent = parent == null ? "/" : parent.replace('\\', '/');
    String owner = ctx.getContextUser() == null ? null : ctx.getContextUser().getPrincipalID();
    try
    {
      if ("MKCOL".equals(method))
      {
        FileSystem.createDirectory(new CreateDirectoryData(vs, parent, name, owner), FileSystem.OPERATION_WEBDAV, ctx);
      }
      else
      {
        byte[] content = req.getRequest().getInputStream().readAllBytes();
        CreateFileData data = new CreateFileData(vs, parent, name, req.getRequest().getContentType(), owner, null);
        data.setOverwriteFlag(true);
        FileSystem.createFile(data, content, FileSystem.OPERATION_WEBDAV, ctx);
      }
    }
    catch (DuplicateEntryException e)
    {
      return new WebdavStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
    }
    catch (EntryWriteException e)
    {
      return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN, null);
    }
    catch (java.io.IOException e)
    {
      return new WebdavStatus(HttpServletResponse.SC_BAD_REQUEST, null);
    }
    ctx.commitContext();
    return new WebdavStatus(HttpServletResponse.SC_CREATED, null);
  }

  private static void response(StringBuilder xml, FileSystemEntry e) throws BridelinException
  {
    boolean dir = e instanceof FileSystemDirectory;
    xml.append("<D:response><D:href>").append(escape(ServletUtil.string2HttpSafe(e.getName()))).append("</D:href>")
       .append("<D:propstat><D:prop>")
       .append("<D:displayname>").append(escape(new java.io.File(e.getName()).getName())).append("</D:displayname>")
       .append("<D:resourcetype>").append(dir ? "<D:collection/>" : "").append("</D:resourcetype>")
       .append("<D:getlastmodified>").append(WebdavUtil.formatHTTPDate(e.getLastUpdateTimestamp()))
       .append("</D:getlastmodified>");
    if (!dir)
    {
      xml.append("<D:getcontentlength>").append(e.getEntrySize()).append("</D:getcontentlength>");
      if (e.getFileContentType() != null)
      {
        xml.append("<D:getcontenttype>").append(escape(e.getFileContentType())).append("</D:getcontenttype>");
      }
    }
    xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
  }

  private static String escape(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
