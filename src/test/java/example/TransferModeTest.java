package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServlet;

/** The example in transfer (PDA) mode for every request, with every field E2E. */
public class TransferModeTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		new ZaldenorConfig(Fixture.variant("transferMode=\"none\"", "transferMode=\"all\"", "e2eParam=\"none\"", "e2eParam=\"all\""));
		main = new Main(0, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		main.stop();
	}

	@Test
	public void passesTheKeysInsteadOfEncrypting() throws Exception {
		Client c = new Client(main.sessionServer.getPort());
		String raw = Client.body(c.request(main.url("/demo/writer"), "a=" + c.e2e("x") + "&b=plain", null));
		assertTrue(raw, raw.contains("<!---BEGIN_ENC?SMACKEY=" + c.session.get("SERVER_MAC_KEY") + "&SKEY=" + c.session.get("SERVER_KEY") + "&SIV="
				+ c.session.get("SERVER_IV") + "&UAGENT=G&BALGO=2&HALGO=2&--->"));
		assertTrue(raw.contains("\na=x\n") && raw.contains("\nb=plain\n"));
	}

	/** writes its page in pieces, as a servlet printing line by line does */
	public static class PiecesServlet extends ZaldenorHttpServlet {
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String[] pieces = req.getParameter("twice") == null ? new String[] { "<html>\n", "<!---BEGIN_ENC--->secret ", "piece-8<!---END_ENC--->\n", "tail\n" }
					: new String[] { "a<!---BEGIN_ENC--->x<!---BEGIN_ENC--->", "y<!---END_ENC--->\n" };
			for (String piece : pieces)
				if (req.getPathInfo().equals("/stream")) resp.getOutputStream().write(piece.getBytes());
				else resp.getWriter().print(piece);
		}
	}

	@Test
	public void aPageWrittenInPiecesComesOutOnce() throws Exception {
		ServletHolder holder = new ServletHolder(PiecesServlet.class);
		holder.setInitParameter("ZaldenorServletConfFilePath", "conf/zaldenor_servlet.conf");
		((WebAppContext) main.server.getHandler()).addServlet(holder, "/pieces/*");
		Client c = new Client(main.sessionServer.getPort());
		for (String path : new String[] { "/pieces/writer", "/pieces/stream" })
			assertEquals(path, "<html>\n<!---BEGIN_ENC?SMACKEY=" + c.session.get("SERVER_MAC_KEY") + "&SKEY=" + c.session.get("SERVER_KEY") + "&SIV="
					+ c.session.get("SERVER_IV") + "&UAGENT=G&BALGO=2&HALGO=2&--->secret piece-8<!---END_ENC--->\ntail\n",
					Client.body(c.request(main.url(path), "x=1", null)));
		String header = "<!---BEGIN_ENC?SMACKEY=" + c.session.get("SERVER_MAC_KEY") + "&SKEY=" + c.session.get("SERVER_KEY") + "&SIV=" + c.session.get("SERVER_IV")
				+ "&UAGENT=G&BALGO=2&HALGO=2&--->";
		for (String path : new String[] { "/pieces/writer", "/pieces/stream" })
			assertEquals(path, "a" + header + "x" + header + "y<!---END_ENC--->\n", Client.body(c.request(main.url(path), "twice=1", null)));
	}
}
