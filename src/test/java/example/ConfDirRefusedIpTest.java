package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import sessionserver.SessionServer;
import zaldenor.Fixture;

/** The example's servlet without its init parameter finds a configuration by -DZaldenorConfDir that refuses 127.0.0.1. */
public class ConfDirRefusedIpTest {

	@Test
	public void findsTheConfigurationByConfDirAndRefusesTheListedIp() throws Exception {
		String conf = Fixture.variant("errorPageURL=", "useStartSession=\"true\" errorPageURL=",
				"<PdaSettings", "<InValidSearchIPSettings count=\"1\" ipSets=\"127.0.0.1\"/>\n  <PdaSettings");
		System.setProperty("ZaldenorConfDir", new File(conf).getParent());
		SessionServer sessions = SessionServer.start(0);
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(DemoServlet.class, "/demo/*");
		server.setHandler(context);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/demo/writer";
			Client c = new Client(sessions.getPort());
			HttpURLConnection con = c.request(url, "x=1", null);
			assertEquals(200, con.getResponseCode());
			assertEquals("no session: start one with the plug-in\n", Client.body(con));
			String log = new String(Files.readAllBytes(new File("target/zaldenor_servlet.log").toPath()));
			assertTrue(log.contains("SID Search Refused : [127.0.0.1]"));
			assertEquals("no session: start one with the plug-in\n", Client.body((HttpURLConnection) new java.net.URL(url).openConnection()));
		} finally {
			server.stop();
			sessions.close();
		}
	}
}
