package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
	ZaldenorRequestDispatcher acts as a wrapper for 
	<code>javax.servlet.RequestDispatcher</code> class. It passes the 
	wrapped request and response to the underlying dispatcher.
*/
public class ZaldenorRequestDispatcher implements RequestDispatcher
{
	private RequestDispatcher rd = null;
	private String requestUrl;

	public ZaldenorRequestDispatcher(String urlPath, HttpServletRequest request)
	{
		// getRequestDispatcher returns null when the container cannot supply a dispatcher; forward
		// and include then fail with NullPointerException.
		rd = request.getRequestDispatcher(urlPath);
		requestUrl = urlPath;
	}
	/**
		Forwards the given request from ZaldenorServlet to the specified URL
		@param request request from the <code>ZaldenorServlet</code>
		@param response response from the <code>ZaldenorServlet</code>
	*/
	public void forward(ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		// Both arguments must be Zaldenor wrappers, or the casts throw ClassCastException. The
		// underlying dispatcher receives the objects they wrap.
		ZaldenorHttpServletRequest zaldenorReq = (ZaldenorHttpServletRequest)request;
		ZaldenorHttpServletResponse zaldenorRes = (ZaldenorHttpServletResponse)response;
		rd.forward(zaldenorReq.req, zaldenorRes.res);
	}
	/**
		Includes the given request from ZaldenorServlet to the specified URL.
		Note that you must pass as parameters the request and response you were 
		given by your ZaldenorServlet doGet method.
		<p>For example, if are response is zaldenor encryptable, you can use:<br>
		<blockquote><pre>
		zaldenorResponse.println("Servlet Include:");	
		RequestDispatcher rd = getServletContext().getRequestDispatcher("/verySelect.jsp");
		rd.include(request,response);
		</pre></blockquote>
		@param request request from the <code>ZaldenorServlet</code>
		@param response response from the <code>ZaldenorServlet</code>
	*/
	public void include(ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		ServletRequest rq=null;
		ServletResponse rp=null;
 
		// Unlike forward, plain requests and responses are accepted and passed through unchanged.
		if (request instanceof ZaldenorHttpServletRequest)
			rq =  ((ZaldenorHttpServletRequest)request).req;
		else
			rq = request;

		if (response instanceof ZaldenorHttpServletResponse)
			rp =  ((ZaldenorHttpServletResponse)response).res;
		else 
			rp = response;
		
		rd.include(rq,rp);
	}
}
