package zaldenor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

public class EnvelopeTest {

	static final byte[] KEY = "0123456789abcdef".getBytes();

	@Test
	public void envelopesTextToTheServerAndWithAKey() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		EnvelopeData env = new EnvelopeData(config, "UTF-8");
		String server = Fixture.pem("server");
		assertEquals("비밀 text", env.deEnvelopeData(env.envelopeData(server, "비밀 text")));
		assertEquals("비밀 text", env.deEnvelopeData(env.envelopeData_CMS(server, "비밀 text")));
		assertEquals("", env.deEnvelopeData(env.envelopeData(Fixture.pem("user"), "for the user")));
		assertTrue(env.getLastErrorMsg().contains("not enveloped for the server"));

		assertEquals("kek", env.keKeyDeEnvelopeData(KEY, env.keKeyEnvelopeData(KEY, "kek")));
		assertEquals("kek", env.keKeyDeEnvelopeData(KEY, env.keKeyEnvelopeData_CMS(KEY, "kek")));
		for (int alg : new int[] { EnvelopeData.KEKEY_HASH_ALG_MD5, EnvelopeData.KEKEY_HASH_ALG_SHA1 }) {
			String enveloped = env.keKeyEnvelopeData(KEY, alg, "kek " + alg, false);
			assertEquals("kek " + alg, env.keKeyDeEnvelopeData(KEY, alg, enveloped));
			assertEquals("", env.keKeyDeEnvelopeData(KEY, 3 - alg, enveloped));
		}
		assertEquals("", env.keKeyDeEnvelopeData("fedcba9876543210".getBytes(), env.keKeyEnvelopeData(KEY, "kek")));
		assertEquals(6002, env.getLastError());
	}

	@Test
	public void reportsMissingArgumentsAndUnknownAlgorithms() throws Exception {
		EnvelopeData env = new EnvelopeData(Fixture.withServerKey());
		assertEquals("", env.envelopeData(null, "x"));
		assertEquals(-5001, env.getLastError());
		assertEquals("", env.envelopeData(Fixture.pem("server"), null));
		assertEquals(-5002, env.getLastError());
		assertEquals("", env.keKeyEnvelopeData(null, "x"));
		assertEquals(-5011, env.getLastError());
		assertEquals("", env.keKeyEnvelopeData(KEY, 7, "x", false));
		assertTrue(env.getLastErrorMsg().contains("invalid keKey hash algorithm"));
		assertEquals("", env.envelopeData("no certificate", "x"));
		assertNotEquals(0, env.getLastError());
	}

	@Test
	public void envelopesFilesToFilesAndStreams() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		EnvelopeFile env = new EnvelopeFile(config);
		File dir = Files.createTempDirectory("env").toFile();
		String in = new File(dir, "in.bin").getPath(), enc = new File(dir, "in.env").getPath(), out = new File(dir, "out.bin").getPath();
		byte[] data = new byte[5000];
		new java.util.Random(1).nextBytes(data);
		Files.write(new File(in).toPath(), data);
		String server = Fixture.pem("server");

		assertEquals(0, env.envelopeFile(server, in, enc));
		assertEquals(0, env.deEnvelopeFile(enc, out));
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		assertEquals(0, env.envelopeFileCMS(server, in, enc));
		assertEquals(0, env.deEnvelopeFile(enc, out));
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		for (boolean binary : new boolean[] { true, false }) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			assertEquals(0, env.envelopeFile(server.getBytes(), in.getBytes(), stream, binary));
			Files.write(new File(enc).toPath(), stream.toByteArray());
			assertEquals(0, env.deEnvelopeFile(enc, out));
			assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		}

		assertEquals(0, env.keKeyEnvelopeFile(KEY, in, enc));
		assertEquals(0, env.keKeyDeEnvelopeFile(KEY, enc, out));
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		assertEquals(0, env.keKeyEnvelopeFile_CMS(KEY, in, enc));
		assertEquals(0, env.keKeyDeEnvelopeFile(KEY, enc, out));
		assertEquals(0, env.keKeyEnvelopeFile(KEY, EnvelopeFile.KEKEY_HASH_ALG_SHA1, in, enc, false));
		assertEquals(0, env.keKeyDeEnvelopeFile(KEY, EnvelopeFile.KEKEY_HASH_ALG_SHA1, enc, out));
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		assertNotEquals(0, env.keKeyDeEnvelopeFile(KEY, EnvelopeFile.KEKEY_HASH_ALG_MD5, enc, out));

		assertEquals(-5002, env.envelopeFile(server, null, enc));
		assertEquals(-5003, env.envelopeFile(server, in, null));
		assertNotEquals(0, env.envelopeFile(server, new File(dir, "missing").getPath(), enc));
		assertTrue(env.getLastErrorMsg().contains("missing"));
	}
}
