package example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zaldenor.crypto.jni.ZaldenorLib;

/**
 * What the browser plug-in does, for the example and its tests: a NEW request to the session server stands for
 * the handshake; ZaldenorLib.blockEnc/blockDec with the session's keys stand for the plug-in's cipher.
 * Run: Client SESSION_SERVER_PORT URL [name=value&...]
 */
public class Client {

	static final Pattern BLOCK = Pattern.compile("<SCRIPT LANGUAGE='JavaScript'>\nvar s = '';\n((?:s \\+= '[^']*';\n)*)</SCRIPT><script>\n"
			+ "document.write\\(unescape\\('[^']*'\\)\\);\n</script>");

	public final Map<String, String> session = new LinkedHashMap<String, String>();
	public String userAgent = "Mozilla/5.0 Gecko/20100101";
	public String charset = "UTF-8";
	final ZaldenorLib lib = new ZaldenorLib(null);

	/** a new session on the session server; extra lines such as "MODE=0" or "ID=hong" go into it */
	public Client(int sessionServerPort, String... lines) throws Exception {
		try (Socket s = new Socket("127.0.0.1", sessionServerPort)) {
			StringBuilder req = new StringBuilder("NEW\n");
			for (String l : lines) req.append(l).append('\n');
			OutputStream out = s.getOutputStream();
			out.write(req.append('\n').toString().getBytes("ISO-8859-1"));
			out.flush();
			for (String line : new String(readAll(s.getInputStream()), "ISO-8859-1").split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) session.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
	}

	public String sid() {
		return session.get("SID");
	}

	int alg(String name) {
		return Integer.parseInt(session.get(name));
	}

	/** the client encrypts with the client keys when MODE is not 0, and decrypts with the other set */
	byte[][] keys(boolean forServer) {
		String side = (session.get("MODE").equals("0") ^ forServer) ? "CLIENT_" : "SERVER_";
		return new byte[][] { session.get(side + "MAC_KEY").getBytes(), session.get(side + "KEY").getBytes(), session.get(side + "IV").getBytes() };
	}

	/** blockEnc, or blockDec when decrypting, with the key set the client encrypts with (forServer) or the other one */
	byte[] block(boolean forServer, boolean decrypting, byte[] data) {
		byte[][] k = keys(forServer);
		int bulk = alg("BULK_CIPHER_ALGORITHM"), hash = alg("HASH_ALGORITHM");
		return decrypting ? lib.blockDec(bulk, hash, k[0], k[1], k[2], data) : lib.blockEnc(bulk, hash, k[0], k[1], k[2], data);
	}

	public String encrypt(String plain) throws Exception {
		return new String(block(true, false, plain.getBytes(charset)));
	}

	/** an E2E field: encrypted with the key set the server encrypts with, URL-encoded for the form */
	public String e2e(String plain) throws Exception {
		return URLEncoder.encode(new String(block(false, false, plain.getBytes("UTF-8"))), "UTF-8");
	}

	/** an upload body as the plug-in sends it: the SID, then "size;name" and 2999-byte blocks, one encrypted line each */
	public byte[] upload(String name, byte[] data) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((sid() + "\n").getBytes());
		body.write(block(true, false, (data.length + ";" + name).getBytes()));
		for (int i = 0; i < data.length; i += 2999) {
			body.write('\n');
			body.write(block(true, false, java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 2999))));
		}
		body.write('\n');
		return body.toByteArray();
	}

	/** what the client encrypted itself, as an enveloped upload keeps it */
	public byte[] decryptOwn(String cipher) throws Exception {
		return block(true, true, cipher.getBytes());
	}

	public byte[] decrypt(String cipher) throws Exception {
		return block(false, true, cipher.getBytes());
	}

	/** the page with each encrypted script replaced by its plain text */
	public String decryptPage(String page) throws Exception {
		Matcher m = BLOCK.matcher(page);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String plain = new String(decrypt(m.group(1).replaceAll("s \\+= '([^']*)';\n", "$1")), "UTF-8");
			if (userAgent.indexOf("MSIE") < 0 && userAgent.indexOf("Gecko") <= 0) plain = URLDecoder.decode(plain, "UTF-8");
			m.appendReplacement(sb, Matcher.quoteReplacement(plain));
		}
		return m.appendTail(sb).toString();
	}

	/** q=SID;cipher in the URL, and for a POST p=cipher in the body */
	public String query(String plain) throws Exception {
		return "q=" + URLEncoder.encode(sid() + (plain == null ? "" : ";" + encrypt(plain)), "UTF-8");
	}

	public HttpURLConnection request(String url, String query, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query(query)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", userAgent);
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(("p=" + URLEncoder.encode(encrypt(post), "UTF-8")).getBytes());
		}
		return c;
	}

	public static String body(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(readAll(in), "UTF-8");
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		args = args.length == 1 ? args[0].split(" ") : args;
		Client client = new Client(Integer.parseInt(args[0]));
		String page = body(client.request(args[1], args.length > 2 ? args[2] : null, null));
		System.out.println("session " + client.sid() + "\n--- page as sent ---\n" + page + "\n--- page as the client shows it ---\n" + client.decryptPage(page));
	}
}
