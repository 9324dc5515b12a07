/*
 * Provides a base class for generated JSP pages that only serves requests carrying a valid
 * Zaldenor session. `init` stores the servlet config, runs `jspInit`, then loads a
 * `ZaldenorConfig` from a path resolved by `getZaldenorConfigFilePath`. Each request then goes
 * through `service`, which checks that the config loaded, classifies the browser, and takes a
 * session id from the `q` parameter or the `SID` cookie. It builds a `ZaldenorSession` from that
 * id and hands wrapped request and response objects to the subclass's `_jspService`. A missing or
 * rejected session is sent to `doStartSession` or to a redirect to the configured error page
 * instead.
 */
package zaldenor.servlet.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public abstract class ZaldenorHttpJspPage
        extends HttpServlet
        implements HttpJspPage {
    /**
     * Set by `init` before anything else and returned by the final `getServletConfig`.
     */
    protected ServletConfig config;
    /**
     * Stays null if loading failed in `init`; `service` checks for that before any other use.
     */
    protected ZaldenorConfig xecConfig;
    /**
     * Optional override set through `setClassLoader`; when null, `getClassLoader` falls back to
     * this class's own loader.
     */
    protected ClassLoader cl;

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    public final void destroy() {
        jspDestroy();
    }

    /**
     * Called when no usable session exists and `useStartSession()` is on. By default it only
     * redirects to the error page, so a subclass must override it to actually begin a session.
     */
    public void doStartSession(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        sendError(request, response);
    }

    protected ClassLoader getClassLoader() {
        if(this.cl == null) {
            return getClass().getClassLoader();
        }
        return this.cl;
    }

    public final ServletConfig getServletConfig() {
        return this.config;

    }

    public String getServletInfo() {
        return "A Superclass for an HTTP JSP";
    }

    public ZaldenorConfig getZaldenorConfig() {
        return this.xecConfig;
    }

    /**
     * Resolution order is the `ZaldenorServletConfFilePath` init parameter, then the
     * `ZaldenorConfDir` system property, then `ZaldenorConf` under `user.home`. A message is
     * logged to the servlet context only when the init parameter is absent.
     */
    public String getZaldenorConfigFilePath(ServletConfig config) {
        String fs = System.getProperty("file.separator");
        String confPath = config.getInitParameter("ZaldenorServletConfFilePath");
        if(confPath == null) {
            String confDir = System.getProperty("ZaldenorConfDir");
            if(confDir != null) {
                // A separator is added only when the directory does not already end in `/` or `\`.
                // For example, `/etc/z/` gives `/etc/z/zaldenor_servlet.conf` and `/etc/z` gives
                // the same result with the platform separator.
                if(confDir.charAt(confDir.length() - 1) == '/' || confDir.charAt(confDir.length() - 1) == '\\')
                    confPath = confDir + "zaldenor_servlet.conf";
                else
                    confPath = confDir + fs + "zaldenor_servlet.conf";
            } else {
                String homeDir = System.getProperty("user.home");
                if(homeDir.charAt(homeDir.length() - 1) == '/' || homeDir.charAt(homeDir.length() - 1) == '\\') {
                    confPath = homeDir + "ZaldenorConf" + fs + "zaldenor_servlet.conf";
                } else {
                    confPath = homeDir + fs + "ZaldenorConf" + fs + "zaldenor_servlet.conf";
                }
            }
            config.getServletContext().log("ZaldenorHttpServlet:getZaldenorConfigFilePath(): [ZaldenorServletConfFilePath] is not specified. ZaldenorServletConfFilePath is set as [" + confPath + "]");
        }
        return(confPath);
    }

    /**
     * Returns the session id, or null when none can be found. The `q` parameter takes priority,
     * and the `SID` cookie is read only when cookie use is enabled.
     */
    protected String getZaldenorSessionId(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = request.getParameter("q");
        if(sessionId != null && !sessionId.equals("")) {
            // Everything from the first `;` is dropped, so `abc;x` yields `abc`. A value that
            // starts with `;` leaves nothing and returns null.
            int pos = sessionId.indexOf(';');
            if(pos == 0)
                return null;
            if(pos < 0)
                pos = sessionId.length();
            sessionId = sessionId.substring(0, pos);
            // When cookies are enabled, an id taken from `q` is also written back as a root-path
            // `SID` cookie, so later requests without `q` can still be matched.
            if(this.xecConfig.isUseSIDCookie()) {
                Cookie cookie = new Cookie("SID",sessionId);
                cookie.setPath("/");
                String cookieDomain = this.xecConfig.getCookieDomainName();

                if(cookieDomain != null && !cookieDomain.equals(""))
                    cookie.setDomain(cookieDomain);
                response.addCookie(cookie);
                ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set ["+sessionId+"]");
            }

            return(sessionId);
        }

        if(!this.xecConfig.isUseSIDCookie())
            return(null);

        ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");

        // The first cookie named `SID` wins, and any later duplicates are ignored.
        Cookie cookies[] = request.getCookies();
        if(cookies != null) {
            for(int i = 0;i < cookies.length;i++) {
                String cookieName = cookies[i].getName();
                if(cookieName != null && cookieName.equals("SID")) {
                    sessionId = cookies[i].getValue();
                    ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + sessionId + "]");
                    return(sessionId);
                }
            }
        }

        ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
        return(null);
    }

    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        // `jspInit` runs before the config is loaded, so subclass init code cannot rely on
        // `getZaldenorConfig()`.
        jspInit();
        try {
            // Each failure is only logged and leaves `xecConfig` null. The servlet still starts,
            // and every request is then answered with HTTP 500.
            this.xecConfig = new ZaldenorConfig(getZaldenorConfigFilePath(config));
            String message = "ZaldenorHttpJspPage.init : conf file [" + getZaldenorConfigFilePath(config) + "]";
            config.getServletContext().log(message);
            ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,message);
        } catch(FileNotFoundException e) {
            String message = "ZaldenorHttpJspPage : conf file [" + getZaldenorConfigFilePath(config) + "] does not exist";
            config.getServletContext().log(message);
        } catch(IOException e) {
            String message = "ZaldenorHttpJspPage : conf file [" + getZaldenorConfigFilePath(config) + "] can't be read";
            config.getServletContext().log(message);
        } catch(Exception e) {
            config.getServletContext().log(e,"FATAL: ZaldenorHttpJSP : init() error");
        }
    }

    public void jspDestroy() {
    }

    public void jspInit() {
    }

    protected void sendError(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if(request.getServerPort() == 80)
            response.sendRedirect("http://" + request.getServerName() + this.xecConfig.getErrorPageURL());
        else
            response.sendRedirect("http://" + request.getServerName() + ":" + request.getServerPort() + this.xecConfig.getErrorPageURL());
    }

    /**
     * Overrides the generic `service`, so `doGet`/`doPost` are never reached and `_jspService`
     * does all request handling. The casts assume an HTTP request and response.
     */
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        String agentType;

        String userAgent = httpRequest.getHeader("User-Agent");
        String remoteHost = httpRequest.getRemoteAddr();

        if(this.xecConfig == null) {
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return;
        }

        // A missing User-Agent is treated like MSIE (`M`). Otherwise `G` is chosen when `Gecko`
        // appears after the first character, and `N` is chosen for anything else.
        if(userAgent == null || userAgent.indexOf("MSIE") > -1) {
            agentType = "M";
        } else {
            if(userAgent.indexOf("Gecko") > 0)
                agentType = "G";
            else
                agentType = "N";
        }

        String sessionId = getZaldenorSessionId(httpRequest, httpResponse);

        if(sessionId == null) {
            ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_WARNING,"ZaldenorHttpJspPage.service : ["+remoteHost+"] invalid request. no session id.");
            if(this.xecConfig.useStartSession())
                doStartSession(httpRequest, httpResponse);
            else
                sendError(httpRequest, httpResponse);
            return;
        }
        this.xecConfig.isTransferMode(httpRequest.getRequestURI());
        this.xecConfig.isTransferModebyAddr(httpRequest.getServerName());

        ZaldenorSession xecSession = new ZaldenorSession(this.xecConfig, sessionId, httpRequest.getRequestURI(), agentType);
        // A null id from the session object marks the id as invalid or expired, and it is handled
        // the same way as having no id at all.
        if(xecSession.getSessionId() == null) {
            ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_WARNING,"ZaldenorHttpJspPage.service : ["+remoteHost+"] invalid session id , or expired session id. ["+sessionId+"]");
            if(this.xecConfig.useStartSession())
                doStartSession(httpRequest, httpResponse);
            else
                sendError(httpRequest, httpResponse);
            return;
        }
        ZaldenorLog.write(this.xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpJspPage.service : ["+remoteHost+"]["+sessionId+"]");
        // The page sees only the session-aware wrappers, not the container's raw request and
        // response.
        _jspService(new ZaldenorHttpServletRequest(xecSession, httpRequest), new ZaldenorHttpServletResponse(xecSession, httpResponse));
    }

    /**
     * Package-private, so only code in this package can replace the loader.
     */
    final void setClassLoader(ClassLoader cl) {
        this.cl = cl;
    }
}
