package example;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import sessionserver.SessionServer;

/**
 * The example web application: the session-server stand-in and Jetty on 127.0.0.1 serving example/webapp
 * with conf/zaldenor_servlet.conf. Run from the project root: Main [httpPort [sessionServerPort]].
 */
public class Main {

	public final SessionServer sessionServer;
	public final Server server;

	public Main(int httpPort, int sessionPort) throws Exception {
		sessionServer = SessionServer.start(sessionPort);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(httpPort);
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext app = new WebAppContext(new File("example/webapp").getAbsolutePath(), "/");
		app.setParentLoaderPriority(true);
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/.*|.*/apache-jsp-[^/]*\\.jar$|.*/taglibs-standard-impl-.*\\.jar$");
		server.setHandler(app);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
		sessionServer.close();
	}

	public static void main(String[] args) throws Exception {
		args = args.length == 1 ? args[0].split(" ") : args;
		Main main = new Main(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("session server on 127.0.0.1:" + main.sessionServer.getPort());
		System.out.println("example web application on " + main.url("/"));
		Client client = new Client(main.sessionServer.getPort());
		String page = Client.body(client.request(main.url("/demo/writer"), "name=Hong&lang=ko&lang=en", null));
		System.out.println("a try, GET /demo/writer with q=SID;encrypt(name=Hong&lang=ko&lang=en):\n" + page
				+ "\n--- as the client decrypts it ---\n" + client.decryptPage(page));
		main.server.join();
	}
}
