/*
 * Wraps a container response and passes every HttpServletResponse call straight to res, except
 * getOutputStream and getWriter. Those two wrap the container's stream or writer in a
 * ZaldenorOutputStream or ZaldenorPrintWriter. The wrapper is tied to the session and the
 * configured response buffer size, and gets the response's character encoding when the
 * page-charset option is on. The config is taken from the session given to the constructor.
 */
package zaldenor.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ZaldenorHttpServletResponse implements HttpServletResponse {
  public HttpServletResponse res;

  private boolean bCallSessionStart;
  private ZaldenorConfig config;
  private ZaldenorSession zaldenorSession;

  /**
   * Holds the wrapper from the latest getWriter call; each call replaces it with a new instance.
   */
  private ZaldenorPrintWriter zaldenor_servlet_writer = null;
  private ZaldenorOutputStream zaldenor_servlet_outputstream = null;

  public ZaldenorHttpServletResponse(ZaldenorSession zaldenorSession, HttpServletResponse res) {
    this.res = res;
    this.zaldenorSession = zaldenorSession;
    // The session must be non-null, since its config is read here and used by every later log
    // call.
    this.config = zaldenorSession.getZaldenorConfig();
    this.bCallSessionStart = false;

    ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletResponse.constructor");
  }

  /**
   * This and the header, URL-encoding, buffer, error, redirect and status methods below delegate
   * unchanged to the wrapped response.
   */
  public void addCookie(Cookie cookie) { res.addCookie(cookie); }

  public void addDateHeader(String name, long date) { res.addDateHeader(name, date); }

  public void addHeader(String name, String value) { res.addHeader(name, value); }

  public void addIntHeader(String name, int value) { res.addIntHeader(name, value); }

  public boolean containsHeader(String name) {
    return res.containsHeader(name);
  }

  public String encodeRedirectURL(String URL) {
    return res.encodeRedirectURL(URL);
  }

  public String encodeRedirectUrl(String URL) {
    return res.encodeRedirectUrl(URL);
  }

  public String encodeURL(String URL) {
    return res.encodeURL(URL);
  }

  public String encodeUrl(String URL) {
    return res.encodeUrl(URL);
  }

  public void flushBuffer() throws IOException {
    res.flushBuffer();
  }

  public int getBufferSize() {
    return res.getBufferSize();
  }

  public String getCharacterEncoding() {
    return res.getCharacterEncoding();
  }

  public Locale getLocale() {
    return res.getLocale();
  }

  /**
   * Builds a new wrapper around res.getOutputStream() on every call. The encoding comes from
   * getCharacterEncoding() at call time, so a content type or charset set before this call is the
   * one passed on.
   */
  public ServletOutputStream getOutputStream() throws IOException {
    ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE
       , "ZaldenorHttpServletResponse.getOutputStream :" + getCharacterEncoding());

    if (config.getUsePageCharset()) {
      zaldenor_servlet_outputstream = new ZaldenorOutputStream(this.zaldenorSession
							  , res.getOutputStream()
							  , config.getResponseBufferSize()
							  , getCharacterEncoding());
    } else {
      zaldenor_servlet_outputstream = new ZaldenorOutputStream(this.zaldenorSession
							  , res.getOutputStream()
							  , config.getResponseBufferSize());
    }

    return zaldenor_servlet_outputstream;
  }

  /**
   * Works like getOutputStream but wraps res.getWriter(). Each call returns a fresh
   * ZaldenorPrintWriter and replaces the one kept in zaldenor_servlet_writer.
   */
  public PrintWriter getWriter() throws IOException {
    ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE
		 , "ZaldenorHttpServletResponse.getWriter : " + getCharacterEncoding());

    if(config.getUsePageCharset()) {
      zaldenor_servlet_writer = new ZaldenorPrintWriter(this.zaldenorSession
						   , res.getWriter()
						   , config.getResponseBufferSize()
						   , getCharacterEncoding());
    } else {
      zaldenor_servlet_writer = new ZaldenorPrintWriter(this.zaldenorSession
            , res.getWriter()
            , config.getResponseBufferSize());
    }

    return zaldenor_servlet_writer;
  }

  public boolean isCommitted() {
    return res.isCommitted();
  }

  public void reset() {
    res.reset();
  }

  public void resetBuffer() {
    res.resetBuffer();
  }

  public void sendError(int sc) throws IOException {
    res.sendError(sc);
  }

  public void sendError(int sc, String msg) throws IOException {
    res.sendError(sc, msg);
  }

  public void sendRedirect(String location) throws IOException {
    res.sendRedirect(location);
  }

  public void setBufferSize(int size) {
    res.setBufferSize(size);
  }

  public void setContentLength(int len) {
    res.setContentLength(len);
  }

  public void setContentType(String type) {
    res.setContentType(type);
  }

  public void setDateHeader(String name, long date) {
    res.setDateHeader(name, date);
  }

  public void setHeader(String name, String value) {
    res.setHeader(name, value);
  }

  public void setIntHeader(String name, int value) {
    res.setIntHeader(name, value);
  }

  public void setLocale(Locale loc) {
    res.setLocale(loc);
  }

  public void setStatus(int sc) {
    res.setStatus(sc);
  }

  public void setStatus(int sc, String sm) {
    res.setStatus(sc, sm);
  }
}
