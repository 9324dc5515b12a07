/*
 * Front servlet that loads its configuration once in init. For each request it finds a session id,
 * builds a ZaldenorSession and passes decrypting request and response wrappers to doGet or doPost.
 * The configuration path comes from the ZaldenorServletConfFilePath init parameter, else the
 * ZaldenorConfDir system property, else a ZaldenorConf directory under user.home. xecConfig is the
 * only state shared across requests; if init could not load it, every request gets a 500. A
 * missing, invalid or expired session id leads to doStartSession or to a redirect to the
 * configured error page, whichever useStartSession selects.
 */
package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZaldenorHttpServlet extends HttpServlet {
	/**
	 * Written only by init. It stays null when loading fails, and service checks for that before
	 * anything else reads it.
	 */
	private ZaldenorConfig xecConfig;
	
	/**
	 * Markup built in init after the configuration loads; its hidden form field 'p' is the
	 * parameter the request wrapper reads posted data from.
	 */
	public String sZaldenorClientObject;
	/**
     * Public constructor
     *
     */

	  public ZaldenorHttpServlet() {
		  super();
	  }

	/**
     * Service method
     * 
     */

	  public void doGet(HttpServletRequest req, HttpServletResponse resp) 
	    throws ServletException, IOException {
	    // The default handlers answer 400; service calls them with the wrapped request and
	    // response.
	    resp.sendError(resp.SC_BAD_REQUEST,"GET is not supported by this URL");
	  }
	/**
     * Service method
     * 
     */

	  public void doPost(HttpServletRequest req, HttpServletResponse resp) 
	    throws ServletException, IOException {
	    resp.sendError(resp.SC_BAD_REQUEST,"POST is not supported by this URL");
	  }
	/**
     * Service method
     * 
     */

	  public void doStartSession(HttpServletRequest req, HttpServletResponse resp) 
	    throws ServletException, IOException {
		  
		// By default, starting a session is the same redirect to the error page that sendError
		// does.
		sendError(req,resp);
	  }

	public ZaldenorConfig getZaldenorConfig() {
		return xecConfig;
	}
	/**
	 * Fallback example: ZaldenorConfDir '/etc/z' with a '/' separator gives
	 * '/etc/z/zaldenor_servlet.conf'. '/etc/z/' gives the same path, because the
	 * trailing-separator check skips adding another. Without the property, home '/home/u' gives
	 * '/home/u/ZaldenorConf/zaldenor_servlet.conf'.
	 */
	public String getZaldenorConfigFilePath(ServletConfig sConfig) {
		String file = null;
		file = sConfig.getInitParameter("ZaldenorServletConfFilePath");
		if (file == null) {
			String sep = System.getProperty("file.separator");
			String dir = System.getProperty("ZaldenorConfDir");
			if (dir != null ) {
				if (dir.charAt(dir.length()-1) == '/' || dir.charAt(dir.length()-1) == '\\') {
					file = dir + "zaldenor_servlet.conf";
				} else {
					file = dir + sep + "zaldenor_servlet.conf";
				}
			} else {
				String home = System.getProperty("user.home");
				if (home.charAt(home.length()-1) == '/' || home.charAt(home.length()-1) == '\\') {
					file = home + "ZaldenorConf" + sep + "zaldenor_servlet.conf";
				} else {
					file = home + sep + "ZaldenorConf" + sep + "zaldenor_servlet.conf";
				}
			}
			sConfig.getServletContext().log("ZaldenorHttpServlet:getZaldenorConfigFilePath(): [ZaldenorServletConfFilePath] is not specified. ZaldenorServletConfFilePath is set as [" + file + "]");
		}
		
		return file;
	}
	/**
     * Returns the session id  
     *  
     */

private String getZaldenorSessionId(HttpServletRequest req, HttpServletResponse resp) {
	// The id is the text of 'q' before its first ';', so 'abc;XYZ' and 'abc' both give 'abc'. With
	// no usable 'q', the SID cookie is read only when UseSIDCookie is on. With 'q' present and the
	// option on, the id is written back as a SID cookie so later requests without 'q' still
	// resolve.
	String sourceStr = null;
	sourceStr = req.getParameter("q");
	
	if (sourceStr == null || sourceStr.equals("")) {
		if (!xecConfig.isUseSIDCookie()) {
			return null;
		} else {
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,  "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");
			Cookie cookies[] = req.getCookies();
			
			if (cookies != null) {
				// The first cookie named SID is used; any later ones are ignored.
				for(int i=0;i<cookies.length;i++) {
					String cookieName = cookies[i].getName();
					
					if (cookieName != null && cookieName.equals("SID")) {
						String cookieValue = cookies[i].getValue();
						ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,  "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID ["+cookieValue+"]");
						
						return cookieValue;
					}
				}
			}
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,  "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
			return null;
		}
	} else {
		int idx = sourceStr.indexOf (';');
		// A leading ';', as in ';XYZ', means an empty id, which is reported as missing.
		if (idx == 0) {
			return null;
		}
		
		if (idx < 0) {
			idx = sourceStr.length();
		}
		
		String sid = sourceStr.substring(0, idx);
	
		if (xecConfig.isUseSIDCookie()) {
			Cookie cookie = new Cookie("SID",sid);
			
			// Path '/' makes the browser send the cookie for every path on the host; the domain is
			// set only when one is configured.
			cookie.setPath("/");
			String dm = xecConfig.getCookieDomainName();
			if (dm != null && !dm.equals("")) {
				cookie.setDomain(dm);
			}
			resp.addCookie(cookie);
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,  "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set ["+sid+"]");
		}
		
		return sid;
	}
	
}
	
	/**
     * Initializes the servlet.
     * 
     */

  public void init(ServletConfig config) throws ServletException {
	super.init(config);
	
	String localConfigPath = getZaldenorConfigFilePath(config);
	
	if (localConfigPath == null) {
		config.getServletContext().log("FATAL:  ZaldenorHttpServlet : ZaldenorServletConfFilePath is null at init()");
		return;
	}
	
	// Any exception while loading is logged and swallowed, so init returns normally, xecConfig may
	// be null and the servlet stays deployed.
	try {
		xecConfig =  new ZaldenorConfig(localConfigPath);
		String ld = "ZaldenorHttpServlet.init : conf file ["+getZaldenorConfigFilePath(config)+"]";
		config.getServletContext().log(ld);
		ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_INFO, ld);
		
		// Built once per init: an object tag with an embed fallback and a no-plugin text, then the
		// hidden form and a script include.
		sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' >\n";
		sZaldenorClientObject += "<COMMENT>\n";
	    sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
	    sZaldenorClientObject += "<NOEMBED>\n";
	    sZaldenorClientObject += "</COMMENT>\n";
	    sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
	    sZaldenorClientObject += "</NOEMBED>\n";
	    sZaldenorClientObject += "</EMBED>\n";
	    sZaldenorClientObject += "</OBJECT>\n";
	    sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
	    sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
	} catch (Exception e) {
		config.getServletContext().log(e,"FATAL: ZaldenorHttpServlet : init() error");
	}
  }

  /**
     * Sends error to client browser.
     * 
     */
  private void sendError(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	  
	if (req.getServerPort() == 80)
		resp.sendRedirect("http://" +  req.getServerName()+ xecConfig.getErrorPageURL());
	else
		resp.sendRedirect("http://" +  req.getServerName()+ ":" + req.getServerPort() +  xecConfig.getErrorPageURL());
  }
  
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	  
	  String userAgent = req.getHeader("User-Agent");
	  
	  String clientType = null;
	  ZaldenorSession zaldenorSession = null;
	  
	  String rAddr = req.getRemoteAddr();
	  
	  if (xecConfig == null) {
		  resp.sendError(resp.SC_INTERNAL_SERVER_ERROR,"ZaldenorWeb : Cannot get zaldenor config file. " +
		  		"You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, " +
		  		"or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
		  return;
	  }
	  
	  // Client type comes from User-Agent. A null value or one containing 'MSIE' gives 'M'.
	  // Otherwise 'G' is chosen when 'Gecko' appears after position 0, as in 'Mozilla/5.0 (...)
	  // Gecko/...', and 'N' when it does not.
	  if (userAgent !=null && userAgent.indexOf("MSIE") == -1) {
		  if (userAgent.indexOf("Gecko") > 0) {
			  clientType = "G";
		  } else {
			  clientType = "N";
		  }
	  } else {
		  clientType = "M";
	  }
	  
	  String zaldenorSessionId = getZaldenorSessionId(req,resp);
	  
	  if (zaldenorSessionId == null) {
		  // Cannot find session id
		  
		  ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServlet.service : [" + rAddr +"] invalid request. no session id.");
		  
		  if (xecConfig.useStartSession()) {
			doStartSession(req,resp);
		  } else {
		  	sendError(req,resp);
		  } 
		  return;
	  }
	  
	  String serverName = req.getServerName();
	  
	  
	  xecConfig.isTransferModebyAddr(serverName);
	  
	  if (zaldenorSession == null) {
		  zaldenorSession = new ZaldenorSession(xecConfig,zaldenorSessionId, req.getRequestURI(), clientType);
	  }
	 
	  // A session whose id comes back null is treated as invalid or expired and gets the same
	  // fallback as a missing id.
	  if (zaldenorSession.getSessionId() == null) {
		  ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServlet.service : [" + rAddr +"] invalid session id , or expired session id. [" + zaldenorSessionId +"]");
		  if (xecConfig.useStartSession()) {
			doStartSession(req,resp);
		  } else {
		  	sendError(req,resp);
		  } 
		  return;
	  }

	  ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.service : [" + rAddr +"][" + zaldenorSessionId +"]");
	  
	  // Building the request wrapper decrypts 'q' and 'p' at once, so parameters are ready before
	  // doGet or doPost run.
	  ZaldenorHttpServletRequest xecReq = new zaldenor.servlet.ZaldenorHttpServletRequest(zaldenorSession,req);
	  
	  ZaldenorHttpServletResponse xecResp = new zaldenor.servlet.ZaldenorHttpServletResponse(zaldenorSession,resp);
	  // Every method other than GET, including HEAD and PUT, goes to doPost.
	  if ( req.getMethod().equals("GET")) {
		  doGet(xecReq,xecResp);
	  } else {
		  doPost(xecReq,xecResp);
	  }
  }
  
}
