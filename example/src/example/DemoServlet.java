package example;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Certificate;
import zaldenor.servlet.ZaldenorHttpServlet;
import zaldenor.servlet.ZaldenorHttpServletRequest;

/** /demo/{writer,stream,user,logout,forward,include}: the parameters and the session's user, in encrypted regions */
public class DemoServlet extends ZaldenorHttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ZaldenorHttpServletRequest zreq = (ZaldenorHttpServletRequest) req;
		String path = req.getPathInfo() == null ? "/writer" : req.getPathInfo();
		resp.setContentType("text/html; charset=UTF-8");
		if (path.equals("/forward")) {
			req.getRequestDispatcher("/hello.html").forward(req, resp);
			return;
		}
		if (path.equals("/user")) zreq.getZaldenorSession().setUserId(req.getParameter("id"));
		if (path.equals("/logout")) zreq.getZaldenorSession().endSession();
		String page = "<html><body>\n<h1>Demo" + path + "</h1>\n<!---BEGIN_ENC--->\n" + show(zreq) + "<!---END_ENC--->\n"
				+ "<!---BEGIN_XML_ENC---><user>" + zreq.getZaldenorUserId() + "</user><!---END_XML_ENC--->\n</body></html>\n";
		if (path.equals("/stream")) {
			OutputStream out = resp.getOutputStream();
			out.write(page.getBytes("UTF-8"));
			out.flush();
			return;
		}
		PrintWriter out = resp.getWriter();
		if (path.equals("/include")) {
			out.print("before include\n");
			out.flush();
			req.getRequestDispatcher("/hello.html").include(req, resp);
		}
		out.print(page);
		out.flush();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	public void doStartSession(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.getWriter().print("no session: start one with the plug-in\n");
	}

	static String show(ZaldenorHttpServletRequest req) {
		StringBuilder sb = new StringBuilder();
		for (Enumeration<?> e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			sb.append(name).append('=').append(String.join(",", req.getParameterValues(name))).append('\n');
		}
		Certificate cert = req.getZaldenorUserCert();
		return sb.append("query=").append(req.getQueryString()).append("\nuser=").append(req.getZaldenorUserId())
				.append("\nauth=").append(req.getZaldenorAuthType()).append("\ncert=").append(cert == null ? null : cert.getSubject()).append('\n').toString();
	}
}
