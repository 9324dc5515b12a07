/*
 * Stand-in for the session server that the browser plug-in's handshake fills and ZaldenorSession asks,
 * not that server: a small TCP server on 127.0.0.1 speaking the line protocol ZaldenorSession uses.
 *   NEW [key=value lines, e.g. ID=, PEER_PEM0=, MODE=] + empty line: makes a session, answers its lines and OK
 *   SEARCH / UPDATE (ID=) / DELETE with SID=: answers the session's lines and OK, or FAIL for an unknown SID
 * Each answer ends the connection. Run: java sessionserver.SessionServer [port] (0 takes a free one).
 */
package sessionserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionServer implements Runnable {

	static final SecureRandom random = new SecureRandom();

	final ServerSocket socket;
	final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();

	public SessionServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static SessionServer start(int port) throws IOException {
		SessionServer s = new SessionServer(port);
		Thread t = new Thread(s, "session-server");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket c = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
				String command = in.readLine();
				Map<String, String> request = new LinkedHashMap<String, String>();
				for (String line; (line = in.readLine()) != null && line.length() > 0;) {
					int eq = line.indexOf('=');
					if (eq > 0) request.put(line.substring(0, eq), line.substring(eq + 1));
				}
				OutputStream out = c.getOutputStream();
				out.write(answer(command, request).getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				if (!socket.isClosed()) System.err.println("[session server] " + e);
			}
		}
	}

	String answer(String command, Map<String, String> request) {
		Map<String, String> session = null;
		if ("NEW".equals(command)) {
			session = new LinkedHashMap<String, String>();
			session.put("SID", String.format("7F000001%04X", getPort()) + hex(12));
			session.put("MODE", "1");
			session.put("AUTH", request.containsKey("PEER_PEM0") ? "1" : "0");
			session.put("CERT_LOCATION", "0");
			session.put("VERSION0", "3");
			session.put("VERSION1", "1");
			session.put("BULK_CIPHER_ALGORITHM", "2");
			session.put("HASH_ALGORITHM", "2");
			session.put("KEY_SIZE", "16");
			session.put("HASH_SIZE", "20");
			session.put("IV_SIZE", "16");
			for (String k : new String[] { "SERVER_MAC_KEY", "CLIENT_MAC_KEY", "SERVER_KEY", "CLIENT_KEY", "SERVER_IV", "CLIENT_IV" })
				session.put(k, hex(16));
			session.putAll(request);
			sessions.put(session.get("SID"), session);
		} else if (command != null && request.get("SID") != null) {
			session = sessions.get(request.get("SID"));
			if (session != null && "UPDATE".equals(command) && request.containsKey("ID")) session.put("ID", request.get("ID"));
			if (session != null && "DELETE".equals(command)) sessions.remove(request.get("SID"));
		}
		if (session == null) return "FAIL\n";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : session.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.append("OK\n").toString();
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		SessionServer s = new SessionServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("session server on 127.0.0.1:" + s.getPort());
		s.run();
	}
}
