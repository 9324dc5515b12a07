/*
 * Wraps a ZaldenorLib instance to envelope plaintext strings, either with a PEM input or under a
 * supplied key, and to open such envelopes back into strings; both kinds of enveloping also have
 * CMS variants. Each operation converts its text to bytes and makes one ZaldenorLib call. It then
 * copies the library's errno, and any non-null errMsg, into this object, so getLastError and
 * getLastErrorMsg describe the latest call. Failures are logged and return an empty string instead
 * of throwing. Plaintext uses the optional charset, while PEM text, enveloped input and enveloped
 * output use the platform default.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class EnvelopeData {

	private ZaldenorLib xecurelib = null;
	private ZaldenorConfig config = null;

	/**
	 * Charset for plaintext. It stays null when the one-argument constructor is used, and null
	 * means the platform default.
	 */
	private java.lang.String charset = null;
	/**
	 * Last error code, copied from the library after each library call or set to a local code
	 * (-5001, -5002, -5011, -5012 or -1) when an input check fails. Methods that return early on a
	 * null input without setting it leave the previous value in place.
	 */
	private int errno;
	/**
	 * Replaced only when the library reports a non-null message. After a call that reports none,
	 * errno changes but the message from an earlier call remains.
	 */
	private String errMsg;

	/**
	 * The only two algID values accepted by the algID overloads of keKeyEnvelopeData and
	 * keKeyDeEnvelopeData; any other value is rejected with errno -1 before the library is called.
	 */
	public static final int KEKEY_HASH_ALG_MD5 = 1;
	public static final int KEKEY_HASH_ALG_SHA1 = 2;

	public EnvelopeData(ZaldenorConfig config) {
		this.config = config;
		this.xecurelib = new ZaldenorLib(config);
	}

	/**
	 * Unlike Cipher, a null charset is an error here: it is logged and thrown as
	 * NullPointerException. An unsupported charset is logged and rethrown. An object built by this
	 * constructor therefore holds a supported charset.
	 */
	public EnvelopeData(ZaldenorConfig config, String charset) throws java.io.UnsupportedEncodingException {
		this(config);

		if (charset == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.constructor : charset is null.");
			throw new NullPointerException("EnvelopeData.EnvelopeData(ZaldenorConfig config, String charset)"
					+ " : charset is null.");
		}

		try {
			// only checks that the charset is supported
			"".getBytes(charset);
		} catch (java.io.UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}

		this.charset = charset;

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "EnvelopeData.constructor: charset [" + charset + "]");
	}

	public String deEnvelopeData(String enveloped) {

		byte[] deEnvelopedData = null;

		if (enveloped == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.deEnvelopeData: enveloped is null");
			return new String("");
		}

		// The enveloped string is converted with the platform default charset; only the opened
		// plaintext uses the configured charset.
		deEnvelopedData = xecurelib.deEnvelopeData(enveloped.getBytes());

		// Error state is read from the library instance straight after its call, so errno
		// describes this call, while errMsg changes only if the library supplied one.
		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		// A null result means opening failed; the error state copied above is what getLastError
		// and getLastErrorMsg then report.
		if (deEnvelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.envelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		// An unsupported charset is logged and control falls through to the platform-default
		// conversion.
		if (charset != null) {
			try {
				return new String(deEnvelopedData, charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
			}
		}

		return new String(deEnvelopedData);

	}

	/**
	 * The PEM text and the enveloped result both use the platform default charset; only plain is
	 * converted with the configured charset.
	 */
	public String envelopeData(String pem, String plain) {

		byte[] plainData;
		byte[] envelopedData = null;

		if (pem == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: pem is null");

			// -5001 marks a null pem and -5002 a null plain; these codes are set locally, and the
			// library is not called.
			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData: pem is null");

			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: plain is null");

			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData: plain is null");

			return new String("");
		}

		if (charset != null) {
			try {
				plainData = plain.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.envelopeData: UnsupportedEncodingException [" + charset + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		// After this call errno is overwritten from the library, replacing any earlier code,
		// including a local one from a previous failed check.
		envelopedData = xecurelib.envelopeData(pem.getBytes(), plainData);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (envelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.envelopeData: enveloped data is null. error while enveloping.");
			return new String("");
		} else {
			return new String(envelopedData);

		}
	}

	// CMS 표준
	public String envelopeData_CMS(String pem, String plain) {

		byte[] plainData;
		byte[] envelopedData = null;

		if (pem == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: pem is null");

			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData_CMS: pem is null");

			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: plain is null");
			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData_CMS: plain is null");

			return new String("");
		}

		if (charset != null) {
			try {
				plainData = plain.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.envelopeData_CMS: UnsupportedEncodingException [" + charset + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		// Same checks, codes and conversions as envelopeData; only the library routine differs,
		// here the CMS enveloping call.
		envelopedData = xecurelib.envelopeDataCMS(pem.getBytes(), plainData);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (envelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.envelopeData_CMS: enveloped data is null. error while enveloping.");
			return new String("");
		} else {
			return new String(envelopedData);

		}
	}

	/**
	 * Returns the code left by the last method that set it, which is the int default 0 before any
	 * such call.
	 */
	public int getLastError() {
		return errno;
	};

	/**
	 * A message that was never set is reported as an empty string, so callers need no null check.
	 */
	public String getLastErrorMsg() {
		if (errMsg == null) {
			return "";
		} else {
			return errMsg;
		}
	};

	/**
	 * The algorithm check runs after the null checks, so a null key or enveloped string returns
	 * without touching errno. A value such as algID 3 instead sets errno to -1 and returns an
	 * empty string without calling the library.
	 */
	public String keKeyDeEnvelopeData(byte[] keKey, int algID, String enveloped) {

		byte[] deEnvelopedData = null;

		if (keKey == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: key is null");
			return new String("");
		}

		if (enveloped == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			return new String("");
		}

		if (algID != KEKEY_HASH_ALG_MD5 && algID != KEKEY_HASH_ALG_SHA1) {
			errno = -1;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");
			return new String("");
		}

		// This routine takes the algorithm ID, whereas the two-argument overload calls the
		// library's variant that has no algorithm parameter.
		deEnvelopedData = xecurelib.keKeyDeEnvelopeDataEx(keKey, algID, enveloped.getBytes());

		errno = xecurelib.errno;

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (deEnvelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		if (charset != null) {
			try {
				return new String(deEnvelopedData, charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
			}
		}

		return new String(deEnvelopedData);

	}

	/**
	 * Same flow as the algID overload but with no algorithm check; only the key and enveloped
	 * bytes are passed to the library, and null inputs leave errno unchanged.
	 */
	public String keKeyDeEnvelopeData(byte[] key, String enveloped) {

		byte[] deEnvelopedData = null;

		if (key == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: key is null");
			return new String("");
		}

		if (enveloped == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			return new String("");
		}

		deEnvelopedData = xecurelib.keKeyDeEnvelopeData(key, enveloped.getBytes());

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (deEnvelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		if (charset != null) {
			try {
				return new String(deEnvelopedData, charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");
			}
		}

		return new String(deEnvelopedData);

	}

	/**
	 * encrypt is passed straight to the library's Ex routine and is not read by this class. The
	 * checks run in the order key, plain, algID, so the first failing one sets the code: a null
	 * key together with algID 9 reports -5011, not -1.
	 */
	public String keKeyEnvelopeData(byte[] key, int algID, String plain, boolean encrypt) {

		byte[] plainData;
		byte[] envelopedData = null;

		if (key == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");

			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");

			return new String("");
		}

		if (algID != KEKEY_HASH_ALG_MD5 && algID != KEKEY_HASH_ALG_SHA1) {
			errno = -1;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");
			return new String("");
		}

		if (charset != null) {
			try {
				plainData = plain.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + charset + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		// errno is copied right after the call, so it reflects this enveloping even when the
		// result is null.
		envelopedData = xecurelib.keKeyEnvelopeDataEx(key, algID, plainData, encrypt);
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (envelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyEnvelopeData: enveloped data is null. error while enveloping.");
			return new String("");
		} else {
			return new String(envelopedData);

		}
	}

	/**
	 * Same as the algID overload except that there is no algorithm check and no encrypt flag; this
	 * overload calls the library's routine that takes only the key and the data.
	 */
	public String keKeyEnvelopeData(byte[] key, String plain) {

		byte[] plainData;
		byte[] envelopedData = null;

		if (key == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");

			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");

			return new String("");
		}

		if (charset != null) {
			try {
				plainData = plain.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + charset + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		envelopedData = xecurelib.keKeyEnvelopeData(key, plainData);
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (envelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyEnvelopeData: enveloped data is null. error while enveloping.");
			return new String("");
		} else {
			return new String(envelopedData);

		}
	}

	// CMS 표준
	public String keKeyEnvelopeData_CMS(byte[] Key, String plain) {

		byte[] plainData;
		byte[] envelopedData = null;

		if (Key == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			return new String("");
		}

		if (plain == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			return new String("");
		}

		if (charset != null) {
			try {
				plainData = plain.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"EnvelopeData.keKeyEnvelopeData_CMS: UnsupportedEncodingException [" + charset + "]");
				plainData = plain.getBytes();
			}
		} else {
			plainData = plain.getBytes();
		}

		// CMS form of the two-argument keKeyEnvelopeData, with the same checks, the same -5011 and
		// -5012 codes and the same charset handling; only the library routine called differs.
		envelopedData = xecurelib.keKeyEnvelopeDataCMS(Key, plainData);

		errno = xecurelib.errno;

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (envelopedData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeData.keKeyEnvelopeData_CMS: enveloped data is null. error while enveloping.");

			return new String("");
		} else {
			return new String(envelopedData);

		}
	}

};
