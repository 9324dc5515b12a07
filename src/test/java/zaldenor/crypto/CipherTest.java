package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorSession;

public class CipherTest {

	static ZaldenorSession session(ZaldenorConfig config, int mode, int bulk, int hash) {
		ZaldenorSession s = new ZaldenorSession(config, "not-a-sid", "/", "M");
		s.mode = mode;
		s.bulk_cipher_algorithm = bulk;
		s.hash_algorithm = hash;
		s.client_MAC_key = "00112233445566778899aabbccddeeff";
		s.client_key = "0123456789abcdef0123456789abcdef";
		s.client_IV = "fedcba9876543210fedcba9876543210";
		s.server_MAC_key = "ffeeddccbbaa99887766554433221100";
		s.server_key = "abcdef0123456789abcdef0123456789";
		s.server_IV = "0f1e2d3c4b5a69780f1e2d3c4b5a6978";
		return s;
	}

	@Test
	public void encryptsAndDecryptsWithTheSessionKeysInBothModes() throws Exception {
		ZaldenorConfig config = Fixture.config();
		Cipher cipher = new Cipher(config, "UTF-8");
		ZaldenorLib lib = new ZaldenorLib(config);
		for (int mode = 0; mode <= 1; mode++) {
			ZaldenorSession s = session(config, mode, mode + 1, mode + 1);
			String enc = cipher.BlockEncrypt(s, "안녕 hello");
			assertEquals("안녕 hello", cipher.BlockOwnDecrypt(s, enc));
			assertEquals("", cipher.BlockDecrypt(s, enc));
			// MODE 0: the server encrypts with the client keys; otherwise with the server keys
			String mac = mode == 0 ? s.client_MAC_key : s.server_MAC_key, key = mode == 0 ? s.client_key : s.server_key,
					iv = mode == 0 ? s.client_IV : s.server_IV;
			assertEquals("안녕 hello", new String(lib.blockDec(s.bulk_cipher_algorithm, s.hash_algorithm, mac.getBytes(),
					key.getBytes(), iv.getBytes(), enc.getBytes()), "UTF-8"));
			assertEquals("a=1&b=2", cipher.BlockDecrypt(s, cipher.BlockCrpdtEncrypt(s, "a=1&b=2")));
		}
	}

	@Test
	public void aWrongKeyOrMacGivesAnEmptyResult() throws Exception {
		ZaldenorConfig config = Fixture.config();
		Cipher cipher = new Cipher(config);
		ZaldenorSession s = session(config, 1, 2, 2);
		String enc = cipher.BlockCrpdtEncrypt(s, "secret");
		s.client_key = "00000000000000000000000000000000";
		assertEquals("", cipher.BlockDecrypt(s, enc));
		s.client_key = session(config, 1, 2, 2).client_key;
		s.client_MAC_key = "00000000000000000000000000000000";
		assertEquals("", cipher.BlockDecrypt(s, enc));
		s.bulk_cipher_algorithm = 9;
		assertEquals("", cipher.BlockCrpdtEncrypt(s, "secret"));
		assertNotEquals("", enc);
	}

	@Test
	public void urlEncodesInTheCharset() throws Exception {
		Cipher cipher = new Cipher(Fixture.config(), "UTF-8");
		assertEquals("%ED%95%9C+a%26b%3D", cipher.urlEncode("한 a&b="));
		assertEquals("한 a&b=", cipher.urlDecode("%ED%95%9C+a%26b%3D"));
		cipher.setCharacterEncoding("EUC-KR");
		assertEquals("%C7%D1", cipher.urlEncode("한"));
		assertEquals("", cipher.urlDecode("%zz"));
	}
}
