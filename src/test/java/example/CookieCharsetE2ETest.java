package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

/** The example with SID cookies, page charsets and partial E2E fields turned on. */
public class CookieCharsetE2ETest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		new ZaldenorConfig(Fixture.variant("errorPageURL=", "useSIDCookie=\"true\" usePageCharset=\"true\" errorPageURL=",
				"e2eParam=\"none\"", "e2eParam=\"partial\" prefix=\"e2e_\""));
		main = new Main(0, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		main.stop();
	}

	@Test
	public void theSidComesBackAsACookieThatFindsTheSession() throws Exception {
		Client c = new Client(main.sessionServer.getPort(), "ID=lee");
		HttpURLConnection con = c.request(main.url("/demo/writer"), "x=1", null);
		assertEquals(200, con.getResponseCode());
		assertEquals("SID=" + c.sid() + "; Path=/", con.getHeaderField("Set-Cookie"));
		con = (HttpURLConnection) new java.net.URL(main.url("/demo/writer")).openConnection();
		con.setRequestProperty("Cookie", "SID=" + c.sid());
		con.setRequestProperty("User-Agent", c.userAgent);
		assertTrue(c.decryptPage(Client.body(con)).contains("\nquery=null\nuser=lee\n"));

		con = (HttpURLConnection) new java.net.URL(main.url("/demo/writer")).openConnection();
		con.setRequestProperty("Cookie", "SID=" + c.sid());
		con.setRequestProperty("User-Agent", c.userAgent);
		con.setDoOutput(true);
		con.getOutputStream().write(("p=" + java.net.URLEncoder.encode(c.encrypt("name=posted"), "UTF-8")).getBytes());
		String page = c.decryptPage(Client.body(con));
		assertTrue(page, page.contains("\nname=posted\nquery=null\n"));
	}

	@Test
	public void decryptsInThePageCharset() throws Exception {
		Client c = new Client(main.sessionServer.getPort());
		c.charset = "EUC-KR";
		String page = c.decryptPage(Client.body(c.request(main.url("/demo/writer?charset=EUC-KR"), "name=한글", null)));
		assertTrue(page, page.contains("\nname=한글\n"));
	}

	@Test
	public void decryptsTheE2eFieldsWithThePrefix() throws Exception {
		Client c = new Client(main.sessionServer.getPort());
		String page = c.decryptPage(Client.body(c.request(main.url("/demo/writer"), "e2e_pin=" + c.e2e("1234") + "&pin=" + c.e2e("1234"), null)));
		assertTrue(page, page.contains("\ne2e_pin=1234\n"));
		assertTrue(page.contains("\npin=" + java.net.URLDecoder.decode(c.e2e("1234"), "UTF-8").substring(0, 10)));
	}
}
