// Stand-in for the host platform's forward capture: includes a URL of a servlet context and hands back the bytes it wrote.
package blackboard.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Includes a URL through the context's request dispatcher with a response wrapper whose stream and
 * writer both fill one in-memory buffer, writer text as UTF-8; the writer is flushed before the
 * bytes are returned.
 */
public class ServletForwardCapture
{
  private final ServletContext _context;
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;

  public ServletForwardCapture(ServletContext context, HttpServletRequest request, HttpServletResponse response)
  {
    _context = context;
    _request = request;
    _response = response;
  }

  public byte[] capture(String url) throws ServletException, IOException
  {
    if (_context == null)
    {
      throw new ServletException("No servlet context to capture " + url);
    }
    RequestDispatcher dispatcher = _context.getRequestDispatcher(url);
    if (dispatcher == null)
    {
      throw new ServletException("No dispatcher for " + url);
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
    final ServletOutputStream out = new ServletOutputStream()
    {
      @Override
      public void write(int b)
      {
        bytes.write(b);
      }

      @Override
      public boolean isReady()
      {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener listener)
      {
      }
    };
    HttpServletResponseWrapper wrapper = new HttpServletResponseWrapper(_response)
    {
      @Override
      public ServletOutputStream getOutputStream()
      {
        return out;
      }

      @Override
      public PrintWriter getWriter()
      {
        return writer;
      }
    };
    dispatcher.include(_request, wrapper);
    writer.flush();
    return bytes.toByteArray();
  }
}
