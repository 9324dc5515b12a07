package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

public class CertificateTest {

	@Test
	public void readsTheFieldsOfAKeyStoreCertificate() throws Exception {
		ZaldenorConfig config = Fixture.config();
		Certificate user = new Certificate(config, Fixture.pem("user"));
		assertEquals("CN=user01,OU=users,O=Example,C=KR", user.getSubject());
		assertEquals("user01", user.getSubject("CN"));
		assertEquals("CN=Example CA,O=Example,C=KR", user.getIssuer());
		assertEquals("Example", user.getIssuer("O", 1));
		assertNull(user.getIssuer("O", 2));
		assertEquals("3", user.getVersion());
		assertEquals("SHA256withRSA", user.getSignatureAlgId());
		assertEquals("RSAEncryption", user.getSubjectPublicKeyAlgId());
		assertEquals(2048, user.getPubKeyLen());
		assertEquals("2026-01-01 00:00:00", user.getFrom());
		assertEquals("2076-01-01 00:00:00", user.getTo());
		assertEquals("0,1,2", user.getKeyUsage());
		assertEquals("CA=false", user.getBasicConstraint());
		assertEquals("otherName:1.2.410.200004.10.1.1", user.getSubjectAltName());
		assertEquals(1, user.isVirtualID());
		assertEquals(0, user.getCertType());
		assertFalse(user.isSFCAcert());
		assertTrue(user.certInstallScript(Certificate.INSTALL_USER_CERT).endsWith("';\nInstallCertificate(2, s);\n"));
		assertTrue(user.getCertPemScript("c").startsWith("var c = '';\nc += '-----BEGIN CERTIFICATE-----\\n';\n"));

		Certificate ca = new Certificate(config, Fixture.pem("ca"));
		assertEquals(0, ca.isVirtualID());
		assertEquals("5,6", ca.getKeyUsage());
		assertTrue(ca.getBasicConstraint().startsWith("CA=true"));

		byte[] der = java.util.Base64.getMimeDecoder().decode(Fixture.pem("user").replaceAll("-----[A-Z ]+-----", ""));
		assertEquals(user.getSubject(), new Certificate(config, der).getSubject());
	}

	@Test(expected = InvalidCertificateFormatException.class)
	public void refusesWhatIsNotACertificate() throws Exception {
		new Certificate(Fixture.config(), "-----BEGIN CERTIFICATE-----\nnot one\n-----END CERTIFICATE-----\n");
	}
}
