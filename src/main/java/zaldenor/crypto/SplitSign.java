/*
 * Splits signed messages in memory into signature data, content and certificates, and merges
 * content, signature and certificates back into a signed message, using ZaldenorLib. split reads
 * the certificates and content from the library's fields after the call, in the form certOpt
 * selects. Failures store the library's errno and errMsg and return null.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class SplitSign {

	private ZaldenorLib zaldenorLib;
	private byte[] content;
	private byte[][] certDer = null;
	private String[] certPem = null;
	private int nCert = 0;
	private int errCode = 0;
	private String errMsg = null;

	public final static int CERT_OPT_NONE	= 0,
							CERT_OPT_PEM	= 1,
							CERT_OPT_DER	= 2;

	public SplitSign(ZaldenorConfig config) {
		zaldenorLib = new ZaldenorLib(config);
	}

	public byte[] getContent() {
		return content;
	}

	public byte[][] getDerCertificates() {
		return certDer;
	}

	public int getLastError() {
		return errCode;
	}

	public String getLastErrorMsg() {
		return errMsg == null ? "" : errMsg;
	}

	public int getNumberOfCertificates() {
		return nCert;
	}

	public String[] getPemCertificates() {
		return certPem;
	}

	public String merge(String content, byte[] signature) {
		// The cast picks the byte[][] overload, so no certificates are added.
		return merge(content, signature, (byte[][])null);
	}

	public String merge(String content, byte[] signature, String[] pemCerts) {
		byte[][] certs = null;

		if (pemCerts != null && pemCerts.length > 0) {
			certs = new byte[pemCerts.length][];
			for (int i = 0; i < pemCerts.length; i++) {
				certs[i] = pemCerts[i].getBytes();
			}
		}
		// PEM certificates go in the third library argument and DER ones in the fourth; the other
		// stays null. Content is encoded with the platform default charset.
		byte[] mergeData = zaldenorLib.mergeSignedMsg(content.getBytes(), signature, certs, null);
		if (mergeData != null) {
			return new String(mergeData);
		}
		else {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}

	public String merge(String content, byte[] signature, byte[][] derCerts) {
		byte[] mergeData = zaldenorLib.mergeSignedMsg(content.getBytes(), signature, null, derCerts);
		if (mergeData != null) {
			return new String(mergeData);
		}
		else {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}

	public String merge(String signedMsg, String[] pemCerts) {
		// Passes signedMsg in the content position with a null signature.
		return merge(signedMsg, (byte[])null, pemCerts);
	}

	public String merge(String signedMsg, byte[][] derCerts) {
		return merge(signedMsg, (byte[])null, derCerts);
	}

	/**
	 * Clears all earlier results first. PEM mode converts each certificate to a String; DER mode
	 * keeps the library's array by reference; any other certOpt leaves nCert at 0.
	 */
	public String split(String signedMsg, boolean isDetached, int certOpt) {
		certDer = null;
		certPem = null;
		nCert = 0;
		content = null;
		byte[] signData = zaldenorLib.splitSignedMsg(signedMsg.getBytes(), isDetached, certOpt);
		if (signData != null) {
			switch (certOpt) {
			case CERT_OPT_PEM :
				nCert = zaldenorLib.splitedCerts.length;
				if (nCert > 0) {
					certPem = new String[nCert];
					for (int i = 0; i < nCert; i++) {
						certPem[i] = new String(zaldenorLib.splitedCerts[i]);
					}
				}
				break;

			case CERT_OPT_DER :
				nCert = zaldenorLib.splitedCerts.length;
				certDer = zaldenorLib.splitedCerts;
				break;

			default :
				break;
			}
			// Content comes from the library's field after the split, so it is only set on
			// success.
			content	= zaldenorLib.content;
			return new String(signData);
		}
		else {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}
}
