package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

public class PrivateRaOcspTest {

	static final String XML = "<user><dn>CN=choi,OU=users,O=Example,C=KR</dn></user>";

	@Test
	public void issuesRenewsReplacesUpdatesAndRevokesCertificatesThatOcspReports() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		PrivateRA ra = new PrivateRA(config);
		PublicOCSP ocsp = new PublicOCSP(config);
		String key = new String(Files.readAllBytes(Paths.get(Fixture.KEYDB + "user.key")));

		Certificate first = ra.requestCertificate("choi", XML, key, "unused", null, null, null, null);
		assertEquals(ra.getLastErrorMsg(), "CN=choi,OU=users,O=Example,C=KR", first.getSubject());
		assertEquals(0, first.VerifyCertificate());
		assertEquals(first.getPublicKey(), new Certificate(config, Fixture.pem("user")).getPublicKey());
		assertEquals(first.getSerial(), ra.getCertificate("choi").getSerial());
		assertEquals(0, ocsp.registerCertificate("choi", first.getCertPem()));
		assertEquals("good", ocsp.getResponseFromOCSP("CERTSTATUS"));
		assertEquals(first.getSerial(), ocsp.getResponseFromOCSP("CERTSERIAL"));
		assertEquals("CN=Example CA,O=Example,C=KR", ocsp.getResponseFromOCSP("ISSUERDN"));

		Certificate renewed = ra.renewCertificate("choi", XML, key, "unused", null, null, null, null);
		assertNotEquals(first.getSerial(), renewed.getSerial());
		Certificate replaced = ra.replaceCertificate("choi", XML, key, "unused", null, null, null, null);
		ocsp.registerCertificate("choi", renewed.getCertPem(), "internet");
		assertEquals("revoked", ocsp.getResponseFromOCSP("CERTSTATUS"));
		assertEquals("4", ocsp.getResponseFromOCSP("REVOKEREASON"));
		Certificate updated = ra.updateCertificate(replaced.getCertPem(), key, "unused", null, null, null, null);
		assertEquals(replaced.getSubject(), updated.getSubject());
		assertNull(ra.updateCertificate(replaced.getCertPem(), key, "unused", null, null, null, null));

		assertTrue(ra.revokeCertificate("CN=choi,OU=users,O=Example,C=KR").startsWith("REVOKED 2 "));
		ocsp.registerCertificate("choi", updated.getCertPem());
		assertEquals("revoked", ocsp.getResponseFromOCSP("CERTSTATUS"));
		assertEquals(14, ocsp.getResponseFromOCSP("REVOKETIME").length());
		assertNull(ra.revokeCertificate("CN=choi,OU=users,O=Example,C=KR"));
		assertNotEquals(0, ra.getLastError());
	}

	@Test
	public void refusesIncompleteRequestsAndUnknownUsers() throws Exception {
		PrivateRA ra = new PrivateRA(Fixture.withServerKey());
		assertNull(ra.requestCertificate("choi", "", "key", "pwd", null, null, null, null));
		assertEquals(-3000, ra.getLastError());
		assertNull(ra.renewCertificate("nobody", XML, "key", "pwd", null, null, null, null));
		assertTrue(ra.getLastErrorMsg().contains("no certificate issued to nobody"));
		assertNull(ra.requestCertificate("choi", "<user/>", new String(Files.readAllBytes(Paths.get(Fixture.KEYDB + "user.key"))), "x", null, null, null, null));
		assertTrue(ra.getLastErrorMsg().contains("<dn>"));
		assertNull(ra.getCertificate("nobody"));

		PublicOCSP ocsp = new PublicOCSP(Fixture.config());
		assertEquals(0, ocsp.registerCertificate("user01", Fixture.pem("user")));
		assertEquals("good", ocsp.getResponseFromOCSP("CERTSTATUS"));
		assertEquals("", ocsp.getResponseFromOCSP("REVOKETIME"));
		assertEquals(-1101, ocsp.registerCertificate(null, Fixture.pem("user")));
		assertNotEquals(0, ocsp.registerCertificate("x", "not a certificate"));
	}
}
