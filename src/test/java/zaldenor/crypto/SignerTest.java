package zaldenor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class SignerTest {

	static final String SERVER = Fixture.SERVER_DN;

	@Test
	public void signsAndVerifiesWithEveryForm() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		Signer signer = new Signer(config, "UTF-8");
		for (String signed : new String[] { signer.signMessage("서명 text"), signer.signMessageBase64("서명 text"), signer.signMessage_CMS("서명 text") }) {
			assertEquals(signer.getLastErrorMsg(), 0, signer.getLastError());
			SignVerifier[] verifiers = { new SignVerifier(config, signed, "UTF-8"), new SignVerifier(config, signed, "UTF-8", 0),
					new SignVerifier(config, signed, "", "", "UTF-8"), new SignVerifier(config, signed, "", "internet", "UTF-8", 1) };
			for (SignVerifier v : verifiers) {
				assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
				assertEquals("서명 text", v.getVerifiedMsg_Text());
				assertEquals(SERVER, v.getSignerCertificate().getSubject());
				assertEquals("server", v.getUserID());
				assertTrue(v.getSignTimeMsg().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			}
			for (SignVerifier v : new SignVerifier[] { new SignVerifier(config, signed), new SignVerifier(config, signed, 0),
					new SignVerifier(config, signed, null, null), new SignVerifier(config, signed, "", "", 0) })
				assertArrayEquals("서명 text".getBytes("UTF-8"), v.getVerifiedMsg());
			assertEquals(new String("서명 text".getBytes("UTF-8")), verifiers[0].verifyMessageM(signed, SERVER));
			assertNull(verifiers[0].verifyMessageM(signed, "CN=user01,OU=users,O=Example,C=KR"));
			assertNotEquals(0, verifiers[0].getLastError());
		}
	}

	@Test
	public void aTamperedMessageOrAnUnacceptedCaFails() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		String signed = new Signer(config).signMessage("pay 100");
		byte[] der = Base64.getDecoder().decode(signed);
		String s = new String(der, "ISO-8859-1");
		der = s.replace("pay 100", "pay 900").getBytes("ISO-8859-1");
		SignVerifier v = new SignVerifier(config, Base64.getEncoder().encodeToString(der));
		assertNull(v.getVerifiedMsg());
		assertEquals(4002, v.getLastError());
		assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("does not verify"));

		v = new SignVerifier(config, signed, "//CN=Other CA,O=Other,C=KR", "internet");
		assertNull(v.getVerifiedMsg());
		assertEquals(5004, v.getLastError());
		assertEquals("pay 100", new SignVerifier(config, signed, "//CN=Other CA,O=Other,C=KR//CN=Example CA,O=Example,C=KR", "internet").getVerifiedMsg_Text());
	}

	@Test
	public void multiSignsAndListsTheSigners() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		Signer signer = new Signer(config);
		String twice = signer.MultiSignMessage(signer.signMessage("contract"));
		assertEquals(2, signer.getNumberOfSigners());
		assertEquals("contract", signer.getPlainData_Text());
		assertEquals(SERVER, signer.getSignerSubject(1));
		assertEquals(SERVER, signer.getSignerCertificate(0).getSubject());
		assertNull(signer.getSignerCertificate(5));
		String thrice = signer.MultiSignMessage_CMS(twice);
		assertEquals(3, signer.getNumberOfSigners());

		MultiSignVerifier m = new MultiSignVerifier(config, thrice);
		assertEquals(m.getLastErrorMsg(), 3, m.getNumberOfSigner());
		assertEquals("contract", m.getVerifiedMsg_Text());
		assertEquals(SERVER, m.getSignerSubject(2));
		assertEquals(SERVER, m.getSignerCertificate(1).getSubject());
		assertNull(m.getSignerCertificate(5));
		assertTrue(m.getSignTimeMsg(0).length() > 0);

		SignVerifierM v = new SignVerifierM(config, thrice);
		assertEquals(3, v.getNumberOfSigner());
		assertEquals("contract", v.getVerifiedMsg_Text());
		assertEquals(SERVER, v.getSignerSubject());
		assertEquals(0, v.verifyCertificate());
		assertEquals("", signer.MultiSignMessage("not signed"));
		assertNotEquals(0, signer.getLastError());
	}

	@Test
	public void timeStampsAreShownByTheVerifier() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		Signer signer = new Signer(config);
		String signed = signer.signMessage("stamped");
		assertEquals("", signer.addTimeStampMessage(signed));
		assertTrue(signer.getLastErrorMsg().contains("TSA"));
		new ZaldenorLib(config).set_TSACertificate(Fixture.KEYDB.getBytes(), "CN=tsa,OU=web,O=Example,C=KR".getBytes(), "".getBytes(), "".getBytes(), "".getBytes());
		for (String stamped : new String[] { signer.addTimeStampMessage(signed), signer.addTimeStampMessage_CMS(signed, 10) }) {
			SignVerifier v = new SignVerifier(config, stamped);
			assertEquals(v.getLastErrorMsg(), "stamped", v.getVerifiedMsg_Text());
			assertTrue(v.getTimeStampMsg().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertEquals("1.000000", v.getTimeStampAccuracy());
		}
		assertEquals("", new SignVerifier(config, signed).getTimeStampMsg());
	}

	@Test
	public void splitsAndMergesBackToAMessageThatVerifies() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		String signed = new Signer(config).signMessage("split me");
		SplitSign split = new SplitSign(config);
		for (boolean detached : new boolean[] { true, false }) {
			String sig = split.split(signed, detached, SplitSign.CERT_OPT_NONE);
			assertEquals("split me", new String(split.getContent()));
			assertEquals("split me", new SignVerifier(config, split.merge("split me", sig.getBytes())).getVerifiedMsg_Text());

			sig = split.split(signed, detached, SplitSign.CERT_OPT_PEM);
			assertEquals(1, split.getNumberOfCertificates());
			String[] pems = split.getPemCertificates();
			assertEquals(SERVER, new Certificate(config, pems[0]).getSubject());
			assertNull(new SignVerifier(config, split.merge("split me", sig.getBytes())).getVerifiedMsg());
			assertEquals("split me", new SignVerifier(config, split.merge("split me", sig.getBytes(), pems)).getVerifiedMsg_Text());

			sig = split.split(signed, detached, SplitSign.CERT_OPT_DER);
			byte[][] ders = split.getDerCertificates();
			assertEquals("split me", new SignVerifier(config, split.merge("split me", sig.getBytes(), ders)).getVerifiedMsg_Text());
			if (!detached) {
				assertEquals("split me", new SignVerifier(config, split.merge(sig, ders)).getVerifiedMsg_Text());
				assertEquals("split me", new SignVerifier(config, split.merge(sig, pems)).getVerifiedMsg_Text());
			}
		}
		assertNull(split.merge(split.split(signed, true, SplitSign.CERT_OPT_PEM), split.getPemCertificates()));
		assertNotEquals(0, split.getLastError());
	}

	@Test
	public void verifiesCertificatesAgainstTheKeyStoreCa() throws Exception {
		ZaldenorConfig config = Fixture.config();
		Certificate user = new Certificate(config, Fixture.pem("user"));
		assertEquals(0, user.VerifyCertificate());
		assertEquals(0, user.VerifyCertificate(Fixture.pem("server"), "internet", ""));

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair k = g.generateKeyPair();
		X500Name other = new X500Name("CN=Example CA,O=Example,C=KR");
		java.io.StringWriter sw = new java.io.StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(new JcaX509v3CertificateBuilder(other, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
					new X500Name("CN=intruder"), k.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
		}
		Certificate foreign = new Certificate(config, sw.toString());
		assertEquals(-5002, foreign.VerifyCertificate());
		assertTrue(foreign.getLastErrorMsg().contains("not a CA of the key store"));
	}
}
