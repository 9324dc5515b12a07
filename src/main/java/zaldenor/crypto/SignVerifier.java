/*
 * Verifies a signed message through the native library while the object is being built, then
 * returns the results through getters. Each constructor stores the config, the message, an
 * optional CA DN list, an operator id that defaults to "internet" and an optional charset. It then
 * creates the library object and calls verifyMessage once, which copies the library's public
 * result fields into this object. A failed check is reported through getLastError and
 * getLastErrorMsg rather than thrown. verifyMessageM is a separate check on the same library
 * instance, and it overwrites errno and errMsg.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class SignVerifier
{
	/**
	 * Native bridge created once per instance; its public fields carry the inputs and results of
	 * each call, and verifyMessage reads them back right after the call.
	 */
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private String signed_msg;
	private Certificate signer_cert;
	private byte verified_msg[];
	/**
	 * Result code copied from the library after each check, or -3010 when a required config value
	 * is missing.
	 */
	private int errno;
	private String errMsg;
	private String userid;
	private String operatorId;
	/**
	 * Never null: an empty string when no list was given, so the getBytes call in verifyMessage
	 * always has a value.
	 */
	private String cadn_list;
	private String timestamp_time;
	private String timestamp_accuracy;
	private String signedAttr_signTime;

	/**
	 * Set only by the charset constructors after validation; used only to decode the verified
	 * bytes in getVerifiedMsg_Text, never to encode the input.
	 */
	private String charset = null;
 
	/**
	 * Defaults: operator "internet", empty CA list, verification flag 0, and platform charset for
	 * text output.
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg)
	{
		this.config = config;
		this.signed_msg = signed_msg;
		this.operatorId = "internet";
		this.cadn_list = "";		

		xecurelib = new ZaldenorLib(config);

		verifyMessage(0);
	}

	public SignVerifier(ZaldenorConfig config, String signed_msg, int vFlag)
	{
		this.config = config;
		this.signed_msg = signed_msg;
		this.operatorId = "internet";
		this.cadn_list = "";		

		xecurelib = new ZaldenorLib(config);

		verifyMessage(vFlag);
	}

	/**
	 * A null charset logs a warning and throws NullPointerException; an unknown name rethrows
	 * UnsupportedEncodingException. In both cases no verification runs and the library object is
	 * not created.
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String charset) throws UnsupportedEncodingException
	{
		this.config = config;
		this.signed_msg = signed_msg;
		this.operatorId = "internet";
		this.cadn_list = "";		

		if(charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}
		// Encoding an empty string is a cheap probe that the charset name is supported, so a bad
		// name fails here rather than later when the text is decoded.
		try
		{
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset ["+charset+"]");

		xecurelib = new ZaldenorLib(config);

		verifyMessage(0);
	}

	public SignVerifier(ZaldenorConfig config, String signed_msg, String charset, int vFlag) throws UnsupportedEncodingException
	{
		this.config = config;
		this.signed_msg = signed_msg;
		this.operatorId = "internet";
		this.cadn_list = "";		

		if(charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}
		try
		{
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset ["+charset+"]");

		xecurelib = new ZaldenorLib(config);

		verifyMessage(vFlag);
	}

	/**
	 * A null or empty cadn_list becomes "" and a null or empty operatorId becomes "internet";
	 * charset stays null.
	 */
	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadn_list, String operatorId)
	{
		this.config = config;
		this.signed_msg = signed_msg;
		if(cadn_list == null || cadn_list.equals(""))
			this.cadn_list = "";
		else 
			this.cadn_list = cadn_list;

		if(operatorId == null || operatorId.equals(""))
			this.operatorId = "internet";
		else
			this.operatorId = operatorId;

		xecurelib = new ZaldenorLib(config);

		verifyMessage(0);
	}

	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadn_list, String operatorId, int vFlag)
	{
		this.config = config;
		this.signed_msg = signed_msg;
		if(cadn_list == null || cadn_list.equals(""))
			this.cadn_list = "";
		else
			this.cadn_list = cadn_list;

		if(operatorId == null || operatorId.equals(""))
			this.operatorId = "internet";
		else
			this.operatorId = operatorId;

		xecurelib = new ZaldenorLib(config);

		verifyMessage(vFlag);
	}

	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadn_list, String operatorId, String charset) throws UnsupportedEncodingException
	{
		this.config = config;
		this.signed_msg = signed_msg;
		if(cadn_list == null || cadn_list.equals(""))
			this.cadn_list = "";
		else 
			this.cadn_list = cadn_list;

		if(operatorId == null || operatorId.equals(""))
			this.operatorId = "internet";
		else 
			this.operatorId = operatorId;

		if(charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null.");
		}
		try
		{
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.SignVerifier : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset ["+charset+"]");

		xecurelib = new ZaldenorLib(config);

		verifyMessage(0);
	}

	public SignVerifier(ZaldenorConfig config, String signed_msg, String cadn_list, String operatorId, String charset, int vFlag) throws UnsupportedEncodingException
	{
		this.config = config;
		this.signed_msg = signed_msg;
		if(cadn_list == null || cadn_list.equals(""))
			this.cadn_list = "";
		else 
			this.cadn_list = cadn_list;

		if(operatorId == null || operatorId.equals(""))
			this.operatorId = "internet";
		else 
			this.operatorId = operatorId;

		if(charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.constructor : charset is null.");
			throw new NullPointerException("SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null.");
		}
		try
		{
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,  "SignVerifier.SignVerifier : UnsupportedEncodingException ["+charset+"]");
			throw e;
		}
		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset ["+charset+"]");

		xecurelib = new ZaldenorLib(config);

		verifyMessage(vFlag);
	}

	/**
	 * Never reset by the getters; it holds the code from the latest of the constructor's check or
	 * verifyMessageM.
	 */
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

	public String getTimeStampAccuracy()
	{
		if(timestamp_accuracy==null)
			return "";
		return timestamp_accuracy;
	}

	public String getTimeStampMsg()
	{
		if(timestamp_time==null)
			return "";
		return timestamp_time;
	}

	public String getUserID()
	{
		if(userid==null)
			return "";
		return userid;
	}

	/**
	 * Returns the internal array itself; null when verification stopped on a missing config value
	 * or the library returned null.
	 */
	public byte[] getVerifiedMsg()
	{
		return verified_msg;
	}

	/**
	 * Decodes with the validated charset when one was given; if decoding still throws, it logs a
	 * warning and falls back to the platform default, which is also used when charset is null.
	 */
	public String getVerifiedMsg_Text()
	{
		if(verified_msg==null)
			return null;
		if(charset != null)
		{
			try{
				return new String(verified_msg, charset);
			}catch(UnsupportedEncodingException e){
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException ["+charset+"]");
				return new String(verified_msg);
			}
		}
		else
			return new String(verified_msg);
	}

	/**
	 * Checks the required config values first, then replaces each optional setting that is null
	 * with a single space. It makes one native call with every value as bytes and then copies the
	 * library's output fields into this object.
	 */
	private void verifyMessage(int vFlag)
	{
		String keydbDir = config.getKeydbDir();
	
		// Zeroes the library's error code before any early return, so the library starts this call
		// from 0.
		xecurelib.errno = 0;
		if(keydbDir==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf");
			// A missing keydbDir and a missing certPolicy both end here with -3010; verified_msg,
			// signer_cert and the other results stay null.
			errno=-3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return;
		}

		if(config.getCertPolicy()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf");
			errno=-3010;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return;
		}

		// Optional settings that are null become " ", so getBytes below yields a one-byte array
		// instead of failing; for example, a null raHost is passed as a single space byte.
		String raHost;
		if(config.getRaHost()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : raHost value is null.");
			raHost = new String(" ");
		}
		else
		{
			raHost = config.getRaHost();
		}

		String privateRaAddr;
		if(config.getPrivateRaAddr()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaAddr value is null.");
			privateRaAddr = new String(" ");
		}
		else
		{
			privateRaAddr = config.getPrivateRaAddr();
		}

		String privateSrvCertFN;
		if(config.getPrivateSrvCertFN()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvCertFN value is null.");
			privateSrvCertFN = new String(" ");
		}
		else
		{
			privateSrvCertFN = config.getPrivateSrvCertFN();
		}

		String privateSrvKeyFN;
		if(config.getPrivateSrvKeyFN()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvKeyFN value is null.");
			privateSrvKeyFN = new String(" ");
		}
		else
		{
			privateSrvKeyFN = config.getPrivateSrvKeyFN();
		}

		String privateRaCertFN;
		if(config.getPrivateRaCertFN()==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ");
		}
		else
		{
			privateRaCertFN = config.getPrivateRaCertFN();
		}

		// A one-slot output array that the library may fill with the signing-time attribute in
		// slot 0.
		xecurelib.signedAttr_signTime = new byte[1][];

		// The signed message and every setting are encoded with the platform default charset; the
		// charset field plays no part here.
		verified_msg = xecurelib.verifyMessage(signed_msg.getBytes(), keydbDir.getBytes(), 
						raHost.getBytes() , config.getRaPort(), config.getCertPolicy().getBytes() ,
						privateRaAddr.getBytes(), config.getPrivateRaPort(), 
						privateSrvCertFN.getBytes(), privateSrvKeyFN.getBytes(), privateRaCertFN.getBytes(), 
						operatorId.getBytes(), cadn_list.getBytes(), vFlag);

		// Each String result stays null when the matching library field is null, and the getters
		// turn that into "".
		errno = xecurelib.errno;
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		if(xecurelib.signer_pem != null)
		{
			// If building the Certificate throws, the exception is dropped and signer_cert stays
			// null, so getSignerCertificate returns null.
			try
			{
				signer_cert = new Certificate(config, xecurelib.signer_pem);
			}
			catch (Exception e)
			{
			}
		}

		if(xecurelib.userid!=null)
			userid = new String(xecurelib.userid);

		if(xecurelib.timestamp_time!=null)
			timestamp_time = new String(xecurelib.timestamp_time);

		if(xecurelib.timestamp_accuracy!=null)
			timestamp_accuracy = new String(xecurelib.timestamp_accuracy);

		// if signer cert has not signtime attribute, signedAttr_signTime is null
		if(xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null)
			signedAttr_signTime = new String(xecurelib.signedAttr_signTime[0]);

	}

	/**
	 * Checks signedMsg against subject in a single library call and leaves verified_msg,
	 * signer_cert and the other constructor results untouched. A null argument returns null after
	 * clearing errMsg, leaving errno at its earlier value. Otherwise the returned bytes are
	 * decoded with the platform default charset.
	 */
	public String verifyMessageM( String signedMsg, String subject)
	{
		xecurelib.errno = 0;
		errMsg=null;

		if(signedMsg ==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessageM : signed_msg value is null.");
			return null;
		}

		if(subject ==null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessageM : subject value is null.");
			return null;
		}


		byte[] msg = xecurelib.verifyMessageM( signedMsg.getBytes(), subject.getBytes());

		errno = xecurelib.errno;
		// Failure here is decided by the presence of a library error message, not by errno; any
		// message makes the method return null.
		if(xecurelib.errMsg!=null)
		{
			errMsg = new String(xecurelib.errMsg);
			return null;
		}
		if(msg==null)
			return null;

		return new String(msg);
	}
}
