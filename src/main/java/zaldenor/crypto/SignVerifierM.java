/*
 * Verifies a message that may carry several signatures through the native multi-signer call, once
 * while the object is built, and keeps details of the first signer only. The constructors store
 * the message, optionally validate a charset, create the library object and call verifyMessage,
 * which copies results from the library's public fields. verifyCertificate can be called
 * afterwards and works on the signer certificate built during that step.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class SignVerifierM
{
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private String signed_msg;
	private Certificate signer_cert;
	private byte verified_msg[];
	private int errno;
	private String errMsg;
	private String Subject;
	private String CertPem;
	private String signedAttr_signTime;
	/**
	 * Number of signers reported by the library; stays 0 when the verification returned a nonzero
	 * errno.
	 */
	private int nSigner;

	private String charset = null;

 
	public SignVerifierM(ZaldenorConfig config, String signed_msg)
	{
		this.config = config;
		this.signed_msg = signed_msg;

		xecurelib = new ZaldenorLib(config);

		verifyMessage();
	}

	/**
	 * Same charset validation as the single-signer class: null throws NullPointerException, and an
	 * unknown name rethrows UnsupportedEncodingException before any verification runs.
	 */
	public SignVerifierM(ZaldenorConfig config, String signed_msg, String charset) throws UnsupportedEncodingException
	{
		this.config = config;
		this.signed_msg = signed_msg;

		if(charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifierM.constructor : charset is null.");
			throw new NullPointerException("SignVerifierM.SignVerifierM(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}
		try
		{
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifierM.constructor : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifierM.constructor: charset ["+charset+"]");


		xecurelib = new ZaldenorLib(config);

		verifyMessage();
	}

	public int getLastError()
	{
		return errno;
	}

	public String getLastErrorMsg()
	{
		if(errMsg==null)
			return "";
        return errMsg;
	}

	public int getNumberOfSigner()
	{
		return nSigner;
	}

	public String getSignTimeMsg()
	{
		if(signedAttr_signTime==null)
			return "";
		return signedAttr_signTime;
	}

	public Certificate getSignerCertificate()
	{
        return signer_cert;
	}

	public String getSignerCertificateS()
	{
        return CertPem;
	}

	public String getSignerSubject()
	{
        return Subject;
	}

	public byte[] getVerifiedMsg()
	{
		return verified_msg;
	}

	public String getVerifiedMsg_Text()
	{
		if(verified_msg==null)
			return null;
		if(charset != null)
		{
			try
			{
				return new String(verified_msg, charset);
			}
			catch(UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifierM.getVerifiedMsg_Text : UnsupportedEncodingException ["+charset+"]");
				return new String(verified_msg);
			}
		}
		else
			return new String(verified_msg);
	}

	/**
	 * Replaces errno and errMsg with the result of checking signer_cert, and clears errMsg when
	 * the code is 0. It needs signer_cert, which is set only when at least one signer was reported
	 * and its PEM parsed.
	 */
	public int verifyCertificate()
	{
		errno = signer_cert.VerifyCertificate();
		if(errno==0)
			errMsg=null;
		else
			errMsg = signer_cert.getLastErrorMsg();
		return errno;
	}

	private void verifyMessage()
	{
		// every byte-array argument is the same single blank placeholder
		byte[] cadn_list = new byte[1];
		// The byte 32 is an ASCII space, and keydbDir and operatorId alias the same one-byte array
		// as cadn_list.
		byte blank = 32;
		cadn_list[0] = blank;
		byte[] keydbDir = cadn_list;
		byte[] operatorId = cadn_list;

		xecurelib.errno = 0;

		// Ten-slot output arrays for the library to fill, but only slot 0 is read below, so
		// Subject, CertPem and the sign time describe the first signer even when nSigner is
		// greater than 1.
		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
		verified_msg = xecurelib.verifyMultiSignMessage(signed_msg.getBytes(), keydbDir, cadn_list, 1, operatorId, cadn_list, 1, cadn_list);

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// A nonzero code returns before any signer output is read, leaving nSigner at 0 and
		// Subject, CertPem and signer_cert null.
		if(errno != 0 )
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifierM.verifyMessage: error while VerifyMessage.");
			return;
		}

		nSigner = xecurelib.VerifynSigner;
		if(nSigner > 0)
		{
			Subject = new String(xecurelib.szVerifySubject[0]);
			CertPem = new String(xecurelib.VerfiyCertPem[0]);
			// A parse failure is dropped, so signer_cert can be null while Subject and CertPem are
			// still set.
			try
			{
				signer_cert = new Certificate(config, CertPem);
			}
			catch (Exception e)
			{
			}
		}

		// if signer cert has not signtime attribute, signedAttr_signTime is null
		if(xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null)
			signedAttr_signTime = new String(xecurelib.signedAttr_signTime[0]);

	}
}
