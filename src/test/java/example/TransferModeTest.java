package example;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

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
}
