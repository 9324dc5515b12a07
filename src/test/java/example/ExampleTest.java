package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorHttpServlet;
import zaldenor.servlet.ZaldenorSession;

/** The example web application with the shipped configuration, over HTTP. */
public class ExampleTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = new Main(0, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		main.stop();
	}

	Client client(String... lines) throws Exception {
		return new Client(main.sessionServer.getPort(), lines);
	}

	String page(Client c, String path, String query, String post) throws Exception {
		HttpURLConnection con = c.request(main.url(path), query, post);
		assertEquals(200, con.getResponseCode());
		String raw = Client.body(con);
		assertTrue(raw, raw.startsWith("<html><body>\n<h1>Demo" + path.substring(5) + "</h1>\n<SCRIPT LANGUAGE='JavaScript'>"));
		return c.decryptPage(raw);
	}

	@Test
	public void decryptsGetAndPostParameters() throws Exception {
		Client c = client();
		String page = page(c, "/demo/writer", "name=%ED%99%8D%EA%B8%B8%EB%8F%99&lang=ko&lang=en", null);
		assertTrue(page, page.contains("\nname=홍길동\n"));
		assertTrue(page.contains("\nlang=ko,en\n"));
		assertTrue(page.contains("\nquery=name=%ED%99%8D%EA%B8%B8%EB%8F%99&lang=ko&lang=en\n"));
		page = page(c, "/demo/writer", "a=1", "b=2&b=3");
		assertTrue(page, page.contains("\na=1\n") && page.contains("\nb=2,3\n"));
		assertTrue(page(c, "/demo/writer", null, "only=post").contains("\nonly=post\nquery=null\n"));
	}

	@Test
	public void bothWriterPathsEncryptTheRegionsOnly() throws Exception {
		Client c = client();
		for (String path : new String[] { "/demo/writer", "/demo/stream" }) {
			String raw = Client.body(c.request(main.url(path), "secret=42", null));
			assertFalse(raw.contains("secret=42"));
			assertTrue(raw.contains("BlockDec") || raw.contains("%42%6c%6f%63%6b%44%65%63"));
			String println = path.endsWith("writer") ? "\n" : "";
			assertEquals("<html><body>\n<h1>Demo" + path.substring(5) + "</h1>\n\nsecret=42\nquery=secret=42\nuser=null\nauth=0\ncert=null\n" + println
					+ "\n<user>null</user>" + println + "\n</body></html>\n", c.decryptPage(raw));
		}
	}

	@Test
	public void showsTheSessionsUserAuthAndCertificate() throws Exception {
		String[] pem = Fixture.pem("user").trim().split("\n");
		String[] lines = new String[pem.length + 2];
		lines[0] = "ID=hong";
		lines[1] = "AUTH=1";
		for (int i = 0; i < pem.length; i++) lines[i + 2] = "PEER_PEM" + i + "=" + pem[i];
		String page = page(client(lines), "/demo/writer", "x=1", null);
		assertTrue(page, page.contains("\nuser=hong\nauth=1\ncert=CN=user01,OU=users,O=Example,C=KR\n"));
		assertTrue(page.contains("<user>hong</user>"));
	}

	@Test
	public void setsTheUserAndEndsTheSession() throws Exception {
		Client c = client();
		String page = c.decryptPage(Client.body(c.request(main.url("/demo/user?id=kim03"), null, null)));
		assertTrue(page, page.contains("\nid=kim03\n") && page.contains("\nuser=kim03\n"));
		page(c, "/demo/user", "id=%EC%9D%B4%EC%88%9C%EC%8B%A0", null);
		assertTrue(page(c, "/demo/writer", "x=1", null).contains("\nuser=이순신\n"));
		assertTrue(page(c, "/demo/user", "id=kim", null).contains("\nuser=kim\n"));
		assertTrue(page(c, "/demo/writer", "x=1", null).contains("\nuser=kim\n"));
		page(c, "/demo/logout", "x=1", null);
		assertEquals(302, c.request(main.url("/demo/writer"), "x=1", null).getResponseCode());

		Client other = client();
		page(other, "/demo/writer", "x=1", null);
		assertTrue(ZaldenorSession.endSession(Fixture.config(), other.sid()));
		assertEquals(302, other.request(main.url("/demo/writer"), "x=1", null).getResponseCode());
	}

	/** writes through the stream: a section across a flush, a boolean, characters split between writes, the parameter map */
	public static class StreamServlet extends ZaldenorHttpServlet {
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			ServletOutputStream out = resp.getOutputStream();
			byte[] han = "한".getBytes("UTF-8");
			out.print("<!---BEGIN_ENC--->one ");
			out.flush();
			out.write(han, 0, 1);
			out.write(han, 1, 2);
			out.print(true);
			out.print("<!---END_ENC--->");
			out.write(han, 0, 2);
			out.write(han, 2, 1);
			out.print(String.join(",", (String[]) req.getParameterMap().get("lang")));
		}
	}

	@Test
	public void theStreamKeepsASectionAcrossFlushesAndCharactersAcrossWrites() throws Exception {
		ServletHolder holder = new ServletHolder(StreamServlet.class);
		holder.setInitParameter("ZaldenorServletConfFilePath", Fixture.CONF);
		((WebAppContext) main.server.getHandler()).addServlet(holder, "/stream-pieces");
		Client c = client();
		String raw = Client.body(c.request(main.url("/stream-pieces"), "lang=ko&lang=en", null));
		assertTrue(raw, raw.startsWith("<SCRIPT LANGUAGE='JavaScript'>") && raw.endsWith("</script>한ko,en"));
		assertEquals("one 한true한ko,en", c.decryptPage(raw));
	}

	@Test
	public void theStartTakesBothPortsInOneArgument() throws Exception {
		int[] ports = new int[2];
		for (int i = 0; i < 2; i++)
			try (ServerSocket s = new ServerSocket(0)) {
				ports[i] = s.getLocalPort();
			}
		Thread start = new Thread(() -> {
			try {
				Main.main(new String[] { ports[0] + " " + ports[1] });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.setDaemon(true);
		start.start();
		String url = "http://127.0.0.1:" + ports[0] + "/demo/writer";
		for (long end = System.currentTimeMillis() + 20000; start.isAlive() && System.currentTimeMillis() < end; Thread.sleep(200))
			try {
				Client c = new Client(ports[1]);
				assertTrue(c.decryptPage(Client.body(c.request(url, "x=1", null))).contains("\nx=1\n"));
				return;
			} catch (java.io.IOException e) {
				// not started yet
			}
		fail("the example did not start on ports " + ports[0] + " and " + ports[1]);
	}

	@Test
	public void noOrAnUnknownSessionRedirectsToTheErrorPage() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new java.net.URL(main.url("/demo/writer")).openConnection();
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		assertEquals(main.url("/error.html"), con.getHeaderField("Location"));
		Client c = client();
		c.session.put("SID", c.sid().substring(0, 12) + "00000000");
		con = c.request(main.url("/demo/writer"), "x=1", null);
		assertEquals(302, con.getResponseCode());
		assertEquals(main.url("/error.html"), con.getHeaderField("Location"));
	}

	@Test
	public void forwardsAndIncludes() throws Exception {
		Client c = client();
		assertEquals("hello from the dispatcher target\n", Client.body(c.request(main.url("/demo/forward"), "x=1", null)));
		String raw = Client.body(c.request(main.url("/demo/include"), "x=1", null));
		assertTrue(raw, raw.startsWith("before include\nhello from the dispatcher target\n<html>"));
	}

	@Test
	public void modeZeroSeedAndAnotherBrowserUrlEncode() throws Exception {
		Client c = client("MODE=0", "BULK_CIPHER_ALGORITHM=1", "HASH_ALGORITHM=1");
		c.userAgent = "Lynx/2.8";
		String raw = Client.body(c.request(main.url("/demo/writer"), "name=a+b%26c", null));
		assertTrue(c.decryptPage(raw), c.decryptPage(raw).contains("\nname=a b&c\n"));
	}
}
