package zaldenor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.Before;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class FileSignTest {

	ZaldenorConfig config;
	File dir, original;
	byte[] data = new byte[10000];

	@Before
	public void setUp() throws Exception {
		config = Fixture.withServerKey();
		dir = Files.createTempDirectory("filesign").toFile();
		original = new File(dir, "계약서.bin");
		new java.util.Random(2).nextBytes(data);
		Files.write(original.toPath(), data);
		original.setLastModified(1700000000000L);
	}

	String path(String name) {
		return new File(dir, name).getPath();
	}

	void assertOriginal(byte[] got) {
		assertArrayEquals(data, got);
	}

	@Test
	public void signsAddsTimeStampsAndVerifiesFiles() throws Exception {
		new ZaldenorLib(config).set_TSACertificate(Fixture.KEYDB.getBytes(), "CN=tsa,OU=web,O=Example,C=KR".getBytes(), "".getBytes(), "".getBytes(), "".getBytes());
		FileSigner signer = new FileSigner(config);
		assertEquals(signer.getLastErrorMsg(), 0, signer.signFile(original.getPath(), path("a.sig")));
		assertEquals(0, signer.signFile_CMS(original.getPath(), path("b.sig")));
		assertEquals(0, signer.signFileAdd(path("a.sig"), path("a2.sig")));
		assertEquals(2, signer.getNumberOfSigners());
		assertEquals(Fixture.SERVER_DN, signer.getSignerSubject(1));
		assertEquals(0, signer.signFileAdd_CMS(path("a2.sig"), path("a3.sig")));
		assertEquals(3, signer.getNumberOfSigners());
		assertEquals(0, signer.addTimeStampMessage(path("a.sig"), path("t.sig")));
		assertEquals(0, signer.addTimeStampMessage_CMS(path("b.sig"), path("t2.sig"), 10));

		for (String f : new String[] { "a.sig", "b.sig", "t.sig", "t2.sig" }) {
			FileSignVerifier v = new FileSignVerifier(config, path(f));
			assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
			assertEquals(Fixture.SERVER_DN, v.getSignerCertificate().getSubject());
			assertEquals("server", v.getUserID());
			assertEquals("계약서.bin", v.getOrgFileName());
			assertEquals(1700000000L, v.getOrgFileDate().getTime() / 1000);
			assertEquals(data.length, v.getOrgFileLength());
			assertEquals(f.startsWith("t"), v.getTimeStampMsg().length() > 0);
			byte[] buf = new byte[data.length];
			assertEquals(data.length, v.read(buf));
			assertOriginal(buf);
			assertTrue(v.saveFile(path("saved-" + f), false));
			assertOriginal(Files.readAllBytes(new File(path("saved-" + f)).toPath()));
		}

		FileMultiSignVerifier m = new FileMultiSignVerifier(config, path("a3.sig"));
		assertEquals(m.getLastErrorMsg(), 3, m.getNumberOfSigner());
		assertEquals(Fixture.SERVER_DN, m.getSignerSubject(2));
		assertEquals("계약서.bin", m.getOrgFileName());
		assertEquals(Fixture.SERVER_DN, m.getSignerCertificate(0).getSubject());
		assertNull(m.getSignerCertificate(5));
		assertTrue(m.saveFile(path("saved-multi"), false));
		assertOriginal(Files.readAllBytes(new File(path("saved-multi")).toPath()));
	}

	@Test
	public void aChangedContentFailsVerification() throws Exception {
		new FileSigner(config).signFile(original.getPath(), path("a.sig"));
		byte[] signed = Files.readAllBytes(new File(path("a.sig")).toPath());
		signed[signed.length - 1] ^= 1;
		Files.write(new File(path("bad.sig")).toPath(), signed);
		FileSignVerifier v = new FileSignVerifier(config, path("bad.sig"));
		assertEquals(7005, v.getLastError());
		assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("does not verify"));
		assertNotEquals(0, new FileMultiSignVerifier(config, path("bad.sig")).getLastError());
		assertNotEquals(0, new FileSignVerifier(config, original.getPath()).getLastError());
		assertNotEquals(0, new FileSigner(config).signFileAdd(original.getPath(), path("x.sig")));
	}

	@Test
	public void savesUnderTheOriginalBaseNameAndClosesWhatItRead() throws Exception {
		new FileSigner(config).signFile(original.getPath(), path("a.sig"));
		ASN1InputStream asn = new ASN1InputStream(Files.readAllBytes(new File(path("a.sig")).toPath()));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(asn.readObject().getEncoded());
		asn.readObject();
		signed.write(new DERUTF8String(path("named.bin")).getEncoded());
		signed.write(asn.readObject().getEncoded());
		signed.write(asn.readObject().getEncoded());
		Files.write(new File(path("named.sig")).toPath(), signed.toByteArray());
		File saved = new File("named.bin");
		try {
			FileSignVerifier v = new FileSignVerifier(config, path("named.sig"));
			FileMultiSignVerifier m = new FileMultiSignVerifier(config, path("named.sig"));
			assertEquals(0, v.getLastError());
			assertTrue(v.saveFile(false));
			assertTrue(m.saveFile(true));
			assertFalse(new File(path("named.bin")).exists());
			assertOriginal(Files.readAllBytes(saved.toPath()));

			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 20; i++) {
				v.resetRead();
				m.resetRead();
			}
			assertTrue(new File("/proc/self/fd").list().length < open + 5);
		} finally {
			saved.delete();
		}
	}

	@Test
	public void splitsAndMergesSignedFiles() throws Exception {
		new FileSigner(config).signFile(original.getPath(), path("a.sig"));
		SplitFileSign split = new SplitFileSign(config);

		byte[] part = split.split(path("a.sig"), SplitFileSign.CERT_OPT_NONE);
		assertEquals("계약서.bin", split.getOrgFileName(part));
		assertEquals(1700000000L, split.getOrgTime(part).getTime() / 1000);
		assertFalse(new File(path("계약서.bin.org")).exists());
		assertEquals(0, split.merge(original.getPath(), path("m0.sig"), part, (byte[][]) null));
		assertEquals(0, new FileSignVerifier(config, path("m0.sig")).getLastError());

		part = split.split(path("a.sig"), path("org.bin"), SplitFileSign.CERT_OPT_PEM);
		assertOriginal(Files.readAllBytes(new File(path("org.bin")).toPath()));
		assertEquals(1700000000L, new File(path("org.bin")).lastModified() / 1000);
		String[] pems = split.getPemCertificates();
		assertEquals(1, split.getNumberOfCertificates());
		assertEquals(0, split.merge(path("org.bin"), path("m1.sig"), part, pems));
		assertEquals(0, new FileSignVerifier(config, path("m1.sig")).getLastError());
		FileMultiSignVerifier s = new FileMultiSignVerifier(config, part, path("org.bin"), pems);
		assertEquals(s.getLastErrorMsg(), 1, s.getNumberOfSigner());
		assertEquals("계약서.bin", s.getOrgFileName());
		assertEquals(data.length, s.getOrgFileLength());

		part = split.split(path("a.sig"), path("org2.bin"), SplitFileSign.CERT_OPT_DER);
		byte[][] ders = split.getDerCertificates();
		assertEquals(0, split.merge(path("org2.bin"), path("m2.sig"), part, ders));
		assertEquals(0, new FileSignVerifier(config, path("m2.sig")).getLastError());
		assertEquals(1, new FileMultiSignVerifier(config, split.mergeSign(part, ders), path("org2.bin"), (byte[][]) null).getNumberOfSigner());

		Files.write(new File(path("org2.bin")).toPath(), "changed".getBytes());
		assertNotEquals(0, new FileMultiSignVerifier(config, part, path("org2.bin"), ders).getLastError());
		FileMultiSignVerifier garbage = new FileMultiSignVerifier(config, "garbage".getBytes(), path("org2.bin"), (String[]) null);
		assertNotEquals(0, garbage.getLastError());
		assertNotEquals("", garbage.getLastErrorMsg());
		assertNull(split.getOrgFileName("junk".getBytes()));
		assertEquals(72200, split.getLastError());
	}
}
