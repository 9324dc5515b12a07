package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class VidVerifierTest {

	static Object read(String name) throws Exception {
		try (PEMParser p = new PEMParser(new FileReader(Fixture.KEYDB + name))) {
			return p.readObject();
		}
	}

	/** what the plug-in's VerifyVirtualID(idn, ctime, serverCert) answers: signed by the user, enveloped to the server */
	static String vmsg(String idn, long ctime) throws Exception {
		return vmsg(idn, ctime, new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) read("user.pem")),
				new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) read("user.key")));
	}

	static String vmsg(String idn, long ctime, X509Certificate user, PrivateKey key) throws Exception {
		CMSSignedDataGenerator s = new CMSSignedDataGenerator();
		s.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), user));
		s.addCertificates(new JcaCertStore(java.util.Collections.singletonList(user)));
		byte[] signed = s.generate(new CMSProcessableByteArray(("IDN=" + idn + "&TIME=" + ctime).getBytes()), true).getEncoded();
		CMSEnvelopedDataGenerator e = new CMSEnvelopedDataGenerator();
		e.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
				new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) read("server.pem"))));
		return Base64.getEncoder().encodeToString(e.generate(new CMSProcessableByteArray(signed),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
	}

	@Test
	public void verifiesAVirtualIdMessageWithEachForm() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		VidVerifier v = new VidVerifier(config);
		String script = v.VerifyVidScript("8001011234567");
		assertTrue(script.startsWith("var vmsg = '';\nvar s = '';\ns += '-----BEGIN CERTIFICATE-----\\n';\n"));
		long ctime = Long.parseLong(script.replaceAll("(?s).*VerifyVirtualID\\('8001011234567',(\\d+),s\\).*", "$1"));
		assertTrue(Math.abs(System.currentTimeMillis() - ctime) < 60000);
		assertTrue(v.ServerCertWriteScript("srv").startsWith("var srv = '';\nsrv += '-----BEGIN CERTIFICATE-----\\n';\n"));
		assertTrue(v.ServerCertWriteScript().contains("s += '-----END CERTIFICATE-----\\n';\n"));

		String msg = vmsg("8001011234567", ctime);
		assertEquals(v.getLastErrorMsg(), 0, v.virtualIDVerify(msg));
		assertEquals("Hong Gildong", v.getRealName());
		assertEquals("8001011234567", v.getIdn());
		assertEquals("CN=user01,OU=users,O=Example,C=KR", v.getCertificate().getSubject());
		assertEquals(0, v.virtualIDVerify(msg, "pair"));
		assertEquals(0, v.virtualIDVerifyS(msg, Fixture.pem("user")));
		assertEquals(0, v.virtualIDVerifyS(msg, Fixture.pem("user"), "pair"));
		assertEquals(0, v.virtualIDVerifyEx(msg, Fixture.pem("user"), "", "pair"));
		assertEquals(64, v.getVid().length());
		assertEquals(0, v.virtualIDVerifyEx(msg, Fixture.pem("user"), "", "pair".getBytes(), 4));
		assertEquals("Hong Gildong", v.getRealName());
	}

	@Test
	public void aWrongIdnALateMessageOrAnotherCertificateFails() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		VidVerifier v = new VidVerifier(config);
		long now = new ZaldenorLib(config).UTCTime();
		assertEquals(-1, v.virtualIDVerify(vmsg("8001011234568", now)));
		assertEquals(7103, v.getLastError());
		assertEquals(-1, v.virtualIDVerify(vmsg("8001011234567", now - 121000)));
		assertTrue(v.getLastErrorMsg().contains("older than 120 s"));
		assertEquals(-1, v.virtualIDVerifyS(vmsg("8001011234567", now), Fixture.pem("server")));
		KeyPair mallory = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=Mallory,C=KR");
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				name, mallory.getPublic());
		b.copyAndAddExtension(Extension.subjectAlternativeName, false, (X509CertificateHolder) read("user.pem"));
		X509Certificate self = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(mallory.getPrivate())));
		assertEquals(-1, v.virtualIDVerify(vmsg("8001011234567", now, self, mallory.getPrivate())));
		assertEquals(5002, v.getLastError());
		assertEquals(-1, v.virtualIDVerify(null));
		assertEquals(-7001, v.getLastError());
		assertEquals(-1, v.virtualIDVerifyEx("msg", null, "", "pair"));
		assertEquals(-7002, v.getLastError());
	}
}
