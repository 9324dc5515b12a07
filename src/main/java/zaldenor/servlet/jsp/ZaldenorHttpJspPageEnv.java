/*
 * Provides an alternative page base whose `service` skips session-id lookup entirely. It wraps the
 * request in a `ZaldenorHttpServletRequestEnv` built from the shared config and lets that wrapper
 * decide whether the request is acceptable. Rejected requests take the same start-session or
 * error-redirect path as the parent. Accepted ones reach `_jspService` with the wrapper and the
 * unwrapped container response.
 */
package zaldenor.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServletRequestEnv;
import zaldenor.servlet.ZaldenorLog;

public abstract class ZaldenorHttpJspPageEnv extends ZaldenorHttpJspPage {
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        String remoteHost = httpRequest.getRemoteAddr();
        ZaldenorHttpServletRequestEnv xecRq = null;
        if(xecConfig == null) {
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return;
        }

        // Both transfer-mode checks run before the wrapper is built, in the same order the parent
        // uses them.
        xecConfig.isTransferMode(httpRequest.getRequestURI());
        xecConfig.isTransferModebyAddr(httpRequest.getServerName());
        xecRq = new ZaldenorHttpServletRequestEnv(xecConfig, httpRequest);
        // A request that the wrapper does not report as enveloped never reaches `_jspService`.
        if(!xecRq.isEnveloped()) {
            ZaldenorLog.write(xecConfig,ZaldenorLog.LOG_WARNING,"ZaldenorHttpJspPageEnv.service : ["+remoteHost+"] invalid request.");
            if(xecConfig.useStartSession())
                doStartSession(httpRequest, httpResponse);
            else
                sendError(httpRequest, httpResponse);
            return;
        }

        ZaldenorLog.write(xecConfig,ZaldenorLog.LOG_TRACE,"ZaldenorHttpJspPageEnv.service : ["+remoteHost+"]");
        _jspService(xecRq, httpResponse);
    }
}
