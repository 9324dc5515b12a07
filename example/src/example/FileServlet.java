package example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.file.ZaldenorFileInputStream;
import zaldenor.file.ZaldenorFileOutputStream;
import zaldenor.file.ZaldenorFilePrintWriter;
import zaldenor.servlet.ZaldenorHttpServlet;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorServletException;
import zaldenor.servlet.ZaldenorSession;

/**
 * /file/upload (q=SID;how=as|at|enveloped|read in the URL, the plug-in's encrypted lines as the body) saves under
 * target/uploads/; /file/download (filename=, class=stream|writer, form=0|1|2|write) sends a file encrypted.
 */
public class FileServlet extends ZaldenorHttpServlet {

	static final String DIR = "target/uploads/";

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ZaldenorHttpServletRequest zreq = (ZaldenorHttpServletRequest) req;
		ZaldenorHttpServletResponse zresp = (ZaldenorHttpServletResponse) resp;
		ZaldenorSession session = zreq.getZaldenorSession();
		String fn = req.getParameter("filename"), form = req.getParameter("form");
		if ("stream".equals(req.getParameter("class"))) {
			ZaldenorFileOutputStream out = new ZaldenorFileOutputStream(session, zreq, zresp, zresp.res.getOutputStream());
			if ("0".equals(form)) out.fileDownload();
			if ("1".equals(form)) out.fileDownload(fn);
			if ("2".equals(form)) out.fileDownload(fn, req.getParameter("as"));
			if ("write".equals(form)) {
				out.writeHeader(fn.length());
				out.write(fn.getBytes());
			}
			out.flush();
		} else {
			ZaldenorFilePrintWriter out = new ZaldenorFilePrintWriter(session, zreq, zresp, zresp.res.getWriter());
			if ("0".equals(form)) out.fileDownload();
			if ("1".equals(form)) out.fileDownload(fn);
			if ("2".equals(form)) out.fileDownload(fn, req.getParameter("as"));
			if ("write".equals(form)) {
				out.writeHeader(fn.length() / 2);
				out.write(fn);
			}
			out.flush();
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ZaldenorHttpServletRequest zreq = (ZaldenorHttpServletRequest) req;
		ZaldenorFileInputStream in;
		try {
			in = new ZaldenorFileInputStream(zreq.getZaldenorSession(), zreq);
		} catch (ZaldenorServletException e) {
			throw new ServletException(e);
		}
		new File(DIR).mkdirs();
		String how = req.getParameter("how");
		PrintWriter out = ((ZaldenorHttpServletResponse) resp).res.getWriter();
		out.println("file=" + in.getFileName() + " size=" + in.getFileSize());
		if ("as".equals(how)) out.println("saveFileAs=" + in.saveFileAs(DIR, "as-" + in.getFileName()));
		if ("at".equals(how)) out.println("saveFileAt=" + in.saveFileAt(DIR));
		if ("enveloped".equals(how)) out.println("saveFileAsEnveloped=" + in.saveFileAsEnveloped(req.getParameter("cert"), DIR));
		if ("read".equals(how)) {
			int n = 0;
			long sum = 0;
			for (int b; n < in.getFileSize() && (b = in.read()) >= 0; n++) sum += b;
			out.println("read=" + n + " sum=" + sum);
		}
		out.flush();
	}
}
