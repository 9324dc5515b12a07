/*
 * Wraps a ZaldenorLib instance to block-encrypt and block-decrypt strings with the keys held in a
 * ZaldenorSession, and to URL-encode and URL-decode strings. Each public operation turns its
 * String input into bytes, makes one ZaldenorLib call, and turns the returned bytes back into a
 * String. Failures are logged as warnings and return an empty string instead of throwing. The
 * optional encodingCharSet, set by the constructor or by setCharacterEncoding, picks the charset
 * for plaintext and URL-coded text, and the platform default is used when it is null or
 * unsupported. The four block methods differ only in whether a given session.mode selects the
 * session's client or server key set.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public class Cipher {

	/**
	 * Created once in the constructor and reused by every operation of this Cipher.
	 */
	private ZaldenorLib xecurelib = null;
	private ZaldenorConfig config = null;
	/**
	 * Charset for plaintext and URL-coded text; null means the platform default. Ciphertext
	 * strings are converted with the platform default in all four block methods, whatever this
	 * field holds.
	 */
	private String encodingCharSet = null;

	public Cipher(ZaldenorConfig config) {
		this.config = config;
		this.xecurelib = new ZaldenorLib(config);
	}

	/**
	 * A null charset is only logged, which leaves the platform default in force, so construction
	 * never fails here.
	 */
	public Cipher(ZaldenorConfig config, String encodingCharSet) {
		this(config);

		if (encodingCharSet == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.constructor: encodingCharSet is null.");
		} else {
			this.encodingCharSet = encodingCharSet;
		}
	}

	/**
	 * Cipher.BlockCrpdtEncrypt
	 *
	 * @param session
	 * @param plain
	 * @return String
	 */
	public String BlockCrpdtEncrypt(ZaldenorSession session, String plain) {

		byte[] plainData = null;
		byte[] cipherData = null;

		// A null session or plaintext returns an empty string after a warning, and the native
		// library is not called.
		if (session == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: session is null");
			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: plain is null");
			return new String("");
		}

		// An unsupported charset is logged and the platform default is used instead, so the byte
		// conversion never throws out of this method.
		if (encodingCharSet != null) {
			try {
				plainData = plain.getBytes(encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.BlockCrpdtEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		byte[] mac_key = null;
		byte[] key = null;
		byte[] iv = null;
		// A non-zero mode selects the client key set and zero selects the server set. BlockDecrypt
		// makes the same choice, while BlockEncrypt and BlockOwnDecrypt make the opposite one. For
		// example, with mode 0 this method encrypts under the server keys, and those same keys are
		// chosen only by BlockDecrypt with mode 0 or by BlockOwnDecrypt with a non-zero mode.
		if (session.mode != 0) {
			// Key material is converted with the platform default charset; a null key, MAC key or
			// IV field in the session throws NullPointerException at these calls.
			mac_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			iv = session.client_IV.getBytes();
		} else {
			mac_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			iv = session.server_IV.getBytes();
		}

		// The session's algorithm identifiers are passed through unchanged, and a null result is
		// the only sign that encryption failed.
		cipherData = xecurelib.blockEnc(session.bulk_cipher_algorithm, session.hash_algorithm, mac_key, key, iv,
				plainData);

		if (cipherData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"Cipher.BlockCrpdtEncrypt: cipher is null. error while encryption.");
			return new String("");
		} else {
			// The cipher bytes become a String in the platform default charset, the same charset
			// the decrypt methods use to turn that string back into bytes.
			return new String(cipherData);
		}

	}

	/**
	 * Cipher.BlockDecrypt
	 *
	 * @param session
	 * @param cipher
	 * @return String
	 */
	public String BlockDecrypt(ZaldenorSession session, String cipher) {

		byte[] plainData = null;
		byte[] cipherData = null;

		if (session == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: session is null");
			return new String("");
		}

		if (cipher == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: cipher is null");
			return new String("");
		}

		// Ciphertext is converted with the platform default charset, not encodingCharSet, which
		// mirrors how the encrypt methods built the string.
		cipherData = cipher.getBytes();

		byte[] mac_key = null;
		byte[] key = null;
		byte[] iv = null;
		// Same choice as BlockCrpdtEncrypt: client keys for a non-zero mode, server keys for mode
		// 0.
		if (session.mode != 0) {
			mac_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			iv = session.client_IV.getBytes();
		} else {
			mac_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			iv = session.server_IV.getBytes();
		}

		plainData = xecurelib.blockDec(session.bulk_cipher_algorithm, session.hash_algorithm, mac_key, key, iv,
				cipherData);

		if (plainData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: plain is null. error while decryption.");
			return new String("");
		}

		// If the charset is unsupported, the warning is logged and control falls through to the
		// default-charset conversion after this block.
		if (encodingCharSet != null) {
			try {
				return new String(plainData, encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.BlockDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(plainData);

	}

	/**
	 * Cipher.BlockEncrypt
	 *
	 * @param session
	 * @param plain
	 * @return String
	 */
	public String BlockEncrypt(ZaldenorSession session, String plain) {

		byte[] plainData = null;
		byte[] cipherData = null;

		if (session == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: session is null");
			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: plain is null");
			return new String("");
		}

		if (encodingCharSet != null) {
			try {
				plainData = plain.getBytes(encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.BlockEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		byte[] mac_key = null;
		byte[] key = null;
		byte[] iv = null;
		// Opposite of BlockCrpdtEncrypt: mode 0 picks the client keys and any other mode picks the
		// server keys. BlockOwnDecrypt makes the same choice, so on a session in the same mode it
		// reverses what this method produced.
		if (session.mode == 0) {
			mac_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			iv = session.client_IV.getBytes();
		} else {
			mac_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			iv = session.server_IV.getBytes();
		}

		cipherData = xecurelib.blockEnc(session.bulk_cipher_algorithm, session.hash_algorithm, mac_key, key, iv,
				plainData);

		if (cipherData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: cipher is null. error while encryption.");
			return new String("");
		} else {
			return new String(cipherData);
		}

	}

	/**
	 * Cipher.BlockOwnDecrypt
	 *
	 * @param session
	 * @param cipher
	 * @return String
	 */
	public String BlockOwnDecrypt(ZaldenorSession session, String cipher) {

		byte[] plainData = null;
		byte[] cipherData = null;

		if (session == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: session is null");
			return new String("");
		}

		if (cipher == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: cipher is null");
			return new String("");
		}

		cipherData = cipher.getBytes();

		byte[] mac_key = null;
		byte[] key = null;
		byte[] iv = null;
		// Matches BlockEncrypt's key choice, so with mode 0 both methods use the client key set
		// and with any other mode both use the server set.
		if (session.mode == 0) {
			mac_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			iv = session.client_IV.getBytes();
		} else {
			mac_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			iv = session.server_IV.getBytes();
		}

		plainData = xecurelib.blockDec(session.bulk_cipher_algorithm, session.hash_algorithm, mac_key, key, iv,
				cipherData);

		if (plainData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: plain is null. error while decryption.");
			return new String("");
		}

		// An unsupported charset is logged and the platform-default conversion below is used
		// instead.
		if (encodingCharSet != null) {
			try {
				return new String(plainData, encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.BlockOwnDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(plainData);

	}

	/**
	 * getCharacterEncoding
	 *
	 * @return String
	 */
	public String getCharacterEncoding() {
		// Returns null when no charset was ever set, or when the constructor was given a null one.
		return encodingCharSet;
	}

	/**
	 * Cipher.setCharacterEncoding
	 *
	 * @param encodingCharSet
	 * @throws java.io.UnsupportedEncodingException
	 */
	public void setCharacterEncoding(String encodingCharSet) throws java.io.UnsupportedEncodingException {
		// The check runs before the assignment. An unsupported name is therefore logged and
		// rethrown and leaves the current charset unchanged. A null name makes the String
		// constructor throw NullPointerException, which this catch does not handle, and the field
		// also stays as it was.
		try {
			// only checks that the charset is supported
			new String("".getBytes(), encodingCharSet);
		} catch (java.io.UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"Cipher.setCharacterEncoding: UnsupportedEncodingException [" + encodingCharSet + "]");
			throw e;
		}

		this.encodingCharSet = encodingCharSet;
	}

	/**
	 * Cipher.urlDecode
	 *
	 * @param encoded
	 * @return String
	 */
	public String urlDecode(String encoded) {

		byte[] encodedData = null;
		byte[] decodedData = null;

		if (encoded == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: string is null.");
			return new String("");
		}

		// The encoded input is converted with the configured charset, and the decoded result is
		// converted back with the same one, so both sides of urlDec use one charset.
		if (encodingCharSet != null) {
			try {
				encodedData = encoded.getBytes(encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				encodedData = encoded.getBytes();
			}
		} else {
			encodedData = encoded.getBytes();
		}

		// A null result from the library is the only failure signal; it is logged and turned into
		// an empty string.
		decodedData = xecurelib.urlDec(encodedData);

		if (decodedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlDecode: decoded string is null.");
			return new String("");
		}

		if (encodingCharSet != null) {
			try {
				return new String(decodedData, encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.urlDecode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(decodedData);
	}

	/**
	 * Cipher.urlEncode
	 *
	 * @param plain
	 * @return String
	 */
	public String urlEncode(String plain) {

		byte[] plainData = null;
		byte[] encodedData = null;

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: string is null.");
			return new String("");
		}

		// The plaintext is converted with the configured charset, or with the platform default if
		// none is set or it is unsupported.
		if (encodingCharSet != null) {
			try {
				plainData = plain.getBytes(encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		encodedData = xecurelib.urlEnc(plainData);

		if (encodedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: encoded string is null.");
			return new String("");
		}

		// The encoded bytes are read back with the same charset used for the input, falling back
		// to the platform default when that charset is unsupported.
		if (encodingCharSet != null) {
			try {
				return new String(encodedData, encodingCharSet);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(encodedData);
	}

};
