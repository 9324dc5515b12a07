package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.crypto.EnvelopeData;

/** JSP pages, the helper and its tag, and encrypted upload and download in the example, over HTTP. */
public class JspFileTest {

	static Main main;

	@BeforeClass
	public static void start() throws Exception {
		Fixture.withServerKey();
		main = new Main(0, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		main.stop();
	}

	Client client() throws Exception {
		return new Client(main.sessionServer.getPort(), "ID=park");
	}

	@Test
	public void aPageExtendingZaldenorHttpJspPageAnswersGetAndPost() throws Exception {
		Client c = client();
		String raw = Client.body(c.request(main.url("/page.jsp"), "name=jsp", null));
		assertTrue(raw, !raw.contains("name=jsp") && c.decryptPage(raw).contains("\nname=jsp\nuser=park\n"));
		raw = Client.body(c.request(main.url("/page.jsp"), null, "name=posted"));
		assertTrue(c.decryptPage(raw), c.decryptPage(raw).contains("\nname=posted\n"));
	}

	@Test
	public void anEnvelopedPageReadsEqAndEpAndRedirectsWithoutThem() throws Exception {
		EnvelopeData env = new EnvelopeData(Fixture.config());
		String eq = URLEncoder.encode(env.envelopeData(Fixture.pem("server"), "name=env&x=1"), "UTF-8");
		assertEquals("\n<html><body>\nname=env\nquery=name=env&x=1\n</body></html>\n", Client.body(open("/env.jsp?eq=" + eq, null)));
		String ep = "ep=" + URLEncoder.encode(env.envelopeData(Fixture.pem("server"), "name=posted"), "UTF-8");
		assertTrue(Client.body(open("/env.jsp", ep)).contains("\nname=posted\n"));
		HttpURLConnection con = open("/env.jsp?name=plain", null);
		assertEquals(302, con.getResponseCode());
		assertEquals(main.url("/error.html"), con.getHeaderField("Location"));
	}

	HttpURLConnection open(String path, String post) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new java.net.URL(main.url(path)).openConnection();
		con.setInstanceFollowRedirects(false);
		if (post != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(post.getBytes());
		}
		return con;
	}

	@Test
	public void theHelperAndItsTagEncryptForTheSession() throws Exception {
		Client c = client();
		c.userAgent = "Mozilla/4.0 (compatible; MSIE 6.0)";
		String raw = Client.body(c.request(main.url("/tag.jsp"), "name=tag", null));
		assertTrue(raw, raw.contains("\nname=tag\nresponse=ZaldenorHttpServletResponse\n"));
		assertTrue(!raw.contains("encrypt:tag") && !raw.contains("tag body for"));
		String page = c.decryptPage(raw);
		assertTrue(page, page.contains("\nencrypt:tag\nraw\n") && page.contains("tag body for tag"));
		String xml = raw.replaceAll("(?s).*var encXML = '';\n((?:encXML \\+= '[^']*';\n)*).*", "$1").replaceAll("encXML \\+= '([^']*)';\n", "$1");
		assertEquals("<xml/>", new String(c.decrypt(xml)));
		assertEquals("cs", new String(c.decrypt(raw.replaceAll("(?s).*\ncs=([^\n]*)\n.*", "$1"))));
	}

	@Test
	public void uploadsAreSavedByEachMethod() throws Exception {
		Client c = client();
		byte[] data = new byte[7000];
		new java.util.Random(3).nextBytes(data);
		assertEquals("file=up.bin size=7000\nsaveFileAs=0\n", upload(c, "how=as", data));
		assertArrayEquals(data, Files.readAllBytes(new File("target/uploads/as-up.bin").toPath()));
		assertEquals("file=up.bin size=7000\nsaveFileAt=0\n", upload(c, "how=at", data));
		assertArrayEquals(data, Files.readAllBytes(new File("target/uploads/up.bin").toPath()));
		long sum = 0;
		for (byte b : data) sum += b & 0xff;
		assertEquals("file=up.bin size=7000\nread=7000 sum=" + sum + "\n", upload(c, "how=read", data));

		assertEquals("file=up.bin size=7000\nsaveFileAsEnveloped=0\n", upload(c, "how=enveloped&cert=example/keydb/server.pem", data));
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream("target/uploads/up.bin.enveloped"));
		byte[] header = new byte[in.readInt()];
		in.readFully(header);
		java.io.DataInputStream h = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new zaldenor.crypto.jni.ZaldenorLib(null).deEnvelopeData(header)));
		assertEquals(2, h.readInt());
		assertEquals(2, h.readInt());
		String[] keys = new String[3];
		for (int i = 0; i < 3; i++) {
			byte[] k = new byte[h.readInt()];
			h.readFully(k);
			keys[i] = new String(k);
		}
		assertEquals(c.session.get("CLIENT_KEY"), keys[1]);
		assertEquals(7000, h.readInt());
		byte[] name = new byte[h.readInt()];
		h.readFully(name);
		assertEquals("up.bin", new String(name));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int n; (n = in.readInt()) >= 0;) {
			byte[] line = new byte[n];
			in.readFully(line);
			got.write(c.decryptOwn(new String(line)));
		}
		in.close();
		assertArrayEquals(data, got.toByteArray());
		assertEquals("saveFileAsEnveloped=-1", upload(c, "how=enveloped&cert=missing.pem", data).split("\n")[1]);
		new File("target/uploads/locked.bin.enveloped").mkdirs();
		assertEquals("saveFileAsEnveloped=-1", upload(c, "how=enveloped&cert=example/keydb/server.pem", data, "locked.bin").split("\n")[1]);
	}

	@Test
	public void anUploadIsSavedUnderItsBaseName() throws Exception {
		byte[] data = "kept inside".getBytes();
		new File("target/escaped.bin").delete();
		assertEquals("file=escaped.bin size=11\nsaveFileAt=0\n", upload(client(), "how=at", data, "../escaped.bin"));
		assertFalse(new File("target/escaped.bin").exists());
		assertArrayEquals(data, Files.readAllBytes(new File("target/uploads/escaped.bin").toPath()));
	}

	String upload(Client c, String query, byte[] data) throws Exception {
		return upload(c, query, data, "up.bin");
	}

	String upload(Client c, String query, byte[] data, String name) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new java.net.URL(main.url("/file/upload?") + c.query(query)).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.getOutputStream().write(c.upload(name, data));
		return Client.body(con);
	}

	@Test
	public void downloadsDecryptToTheFile() throws Exception {
		Client c = client();
		byte[] file = Files.readAllBytes(new File("pom.xml").toPath());
		File outside = File.createTempFile("outside", ".txt");
		outside.deleteOnExit();
		for (String cls : new String[] { "stream", "writer" }) {
			String[] lines = download(c, "filename=pom.xml&form=1&class=" + cls);
			assertEquals(String.valueOf(file.length), new String(c.decrypt(lines[0])));
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int i = 1; i < lines.length; i++) got.write(c.decrypt(lines[i]));
			assertArrayEquals(file, got.toByteArray());
			assertEquals(String.valueOf(file.length), new String(c.decrypt(download(c, "filename=pom.xml&form=0&class=" + cls)[0])));
			lines = download(c, "filename=pom.xml&form=2&as=renamed.xml&class=" + cls);
			assertEquals("FN=renamed.xml", new String(c.decrypt(lines[0])));
			assertEquals(String.valueOf(file.length), new String(c.decrypt(lines[1])));
			assertEquals("SFE11", download(c, "filename=missing&form=1&class=" + cls)[0]);
			assertEquals("SFE10", download(c, "form=0&class=" + cls)[0]);
			assertEquals("SFE11", download(c, "filename=" + outside.getAbsolutePath() + "&form=0&class=" + cls)[0]);
		}
		String[] lines = download(c, "filename=616263&form=write&class=stream");
		assertEquals("6", new String(c.decrypt(lines[0])));
		assertEquals("616263", new String(c.decrypt(lines[1])));
		lines = download(c, "filename=616263&form=write&class=writer");
		assertEquals("3", new String(c.decrypt(lines[0])));
		assertEquals("abc", new String(c.decrypt(lines[1])));
	}

	String[] download(Client c, String query) throws Exception {
		return Client.body(c.request(main.url("/file/download"), query, null)).split("\r?\n");
	}
}
