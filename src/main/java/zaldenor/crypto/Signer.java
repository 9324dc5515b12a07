/*
 * Signs strings through a ZaldenorLib instance and returns the signed or timestamped result as
 * text. After each library call it copies the library's errno and errMsg into its own fields,
 * which getLastError and getLastErrorMsg then serve. The MultiSignMessage methods also copy the
 * plain data, signer count, subjects and PEM certificates from the library object. The signer
 * getters show only the results of the latest such call. A charset given at construction controls
 * encoding in signMessage, its variants and getPlainData_Text; the other calls use the platform
 * default.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class Signer {

	/**
	 * One library object serves every call, and results are read from its fields right after each
	 * call, so overlapping calls on one Signer would mix their results.
	 */
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private int errno;
	private String errMsg;
	/**
	 * Holds the last value built by getSignerCertificate, or null when that build threw.
	 */
	Certificate signer_cert;


	/**
	 * Set only by the MultiSignMessage methods: a copy of the library's plain data, or null when
	 * the reported length is 0 or the call returned no data.
	 */
	private byte[] PlainData;
	private int PlainDataLen;
	/**
	 * Count of valid entries at the front of szSubject and certPem. A failed multi-sign call does
	 * not reset it, while the arrays are replaced with empty ones.
	 */
	private int nSigner;
	private String[] szSubject;
	private String[] certPem;
	/**
	 * Stays null unless the second constructor is used.
	 */
	private String charset = null;

	public Signer(ZaldenorConfig config) {
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	public Signer(ZaldenorConfig config, String charset) throws UnsupportedEncodingException {
		this(config);

		if(charset == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.constructor : charset is null.");
			throw new NullPointerException("Signer.Signer(ZaldenorConfig config, String charset) : charset is null.");
		}

		// Encoding an empty string checks that the charset name is supported, so an unsupported
		// name fails here rather than at each later sign call.
		try {
			"".getBytes(charset);
		}
		catch(UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer("Signer.constructor : UnsupportedEncodingException [").append(charset).append("]").toString());
			throw e;
		}

		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("Signer.constructor: charset [").append(charset).append("]").toString());
	}

	public String MultiSignMessage(String message) {
		// Both the library and this object get fresh 10-slot arrays; the copy loop below assumes
		// the library reports at most 10 signers.
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];
		// Clears any error code left by an earlier call before it is read back.
		xecurelib.errno=0;
		// The message is encoded with the platform default charset, not the configured one.
		byte tempData[] = xecurelib.MultiSignMessage(message.getBytes());
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		if(tempData != null){
			PlainDataLen = xecurelib.PlainDataLen;
			nSigner = xecurelib.nSigner;
			if(PlainDataLen  != 0 ) {
				PlainData = new byte[PlainDataLen];
				// Only PlainDataLen bytes are copied, so the library's array may be longer than
				// that.
				for(int i=0; i<PlainDataLen; i++)
					PlainData[i] = xecurelib.PlainData[i];
			} else {
				PlainData = null;
			}

			for(int i=0; i<nSigner; i++) {
				szSubject[i] = new String(xecurelib.szSubject[i]);
				certPem[i] = new String(xecurelib.certPem[i]);
			}
			return new String(tempData);
		}
		PlainData = null;
		// On failure the result is an empty string rather than null; callers must check
		// getLastError.
		return new String("");
	}

	/**
	 * Same flow as MultiSignMessage, but it calls MultiSignMessageCMS; signer and plain data are
	 * read back the same way.
	 */
	public String MultiSignMessage_CMS(String message) {
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];
		xecurelib.errno=0;
		byte tempData[] = xecurelib.MultiSignMessageCMS(message.getBytes());
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		if(tempData != null){
			PlainDataLen = xecurelib.PlainDataLen;
			nSigner = xecurelib.nSigner;
			if(PlainDataLen  != 0 ) {
				PlainData = new byte[PlainDataLen];
				for(int i=0; i<PlainDataLen; i++)
					PlainData[i] = xecurelib.PlainData[i];
			} else {
				PlainData = null;
			}

			for(int i=0; i<nSigner; i++) {
				szSubject[i] = new String(xecurelib.szSubject[i]);
				certPem[i] = new String(xecurelib.certPem[i]);
			}
			return new String(tempData);
		}
		PlainData = null;
		return new String("");
	}
	
	public String addTimeStampMessage(String messsage) {
		// Uses a default timeout of 30.
		return addTimeStampMessage(messsage, 30);
	}
	
	public String addTimeStampMessage(String messsage, int timeout) {
		// The final argument 0 selects this form and 1 selects the _CMS form; the TSA address and
		// port come from config.
		byte tempData[] = xecurelib.addTimeStampMsg(messsage.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), timeout, 0);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		
		if(tempData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.addTimeStampMessage: add_timestamp_msg data is null. error while addTimeStampMessage.");
			return new String("");
		}
		
		return new String(tempData);
	}

	public String addTimeStampMessage_CMS(String messsage) {
		return addTimeStampMessage_CMS(messsage, 30);
	}
	
	public String addTimeStampMessage_CMS(String messsage, int timeout) {
		byte tempData[] = xecurelib.addTimeStampMsg(messsage.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), timeout, 1);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		
		if(tempData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.addTimeStampMessage_CMS: add_timestamp_msg data is null. error while addTimeStampMessage.");
			return new String("");
		}
		
		return new String(tempData);
	}	
	
	public int getLastError() {
		return errno;
	}

	public String getLastErrorMsg() {
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}

	public int getNumberOfSigners() {
		return nSigner;
	}

	public byte[] getPlainData() {
		return PlainData;
	}

	public String getPlainData_Text() {
		if(PlainData == null) return new String("");

		if(charset != null) {
			try {
				// Decodes with the configured charset when there is one, and falls back to the
				// platform default if decoding fails.
				return new String(PlainData, charset);
			}
			catch(UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer("Signer.getPlainData_Text: UnsupportedEncodingException [").append(charset).append("]").toString() );
				return new String(PlainData);
			}
		}
		else {
			return new String(PlainData);
		}


	}

	public Certificate getSignerCertificate(int index) {
		try {
			// Any exception gives null, including an index at or beyond nSigner (certPem slot
			// null) or a certPem array not yet created.
			signer_cert = new Certificate(config, certPem[index]);
		}catch (Exception e) {
			signer_cert = null;
		}
		return signer_cert;
	}

	public String getSignerSubject(int index) {
		// Returns null for an unfilled slot below 10; throws for an index of 10 or more, or before
		// any multi-sign call.
		return szSubject[index];
	}

	public String signMessage(String message) {

		byte[] tmpbyte = null;

		if(charset != null) {
			try {
				tmpbyte = message.getBytes(charset);
			}
			catch(UnsupportedEncodingException e) {
				// The constructor has already checked the charset, so this fallback to the
				// platform default is only logged.
				tmpbyte = message.getBytes();
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer("Signer.signMessage: UnsupportedEncodingException [").append(charset).append("]").toString() );
			}
		}
		else {
			tmpbyte = message.getBytes();
		}


		byte tempData[] = xecurelib.signMessage(tmpbyte);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		
		if(tempData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.signMessage: signed_msg data is null. error while signMessage.");
			return new String("");
		}
		
		return new String(tempData);
	}

	/**
	 * Same encoding and error handling as signMessage, but it calls signMessageBase64.
	 */
	public String signMessageBase64(String message) {

		byte[] tmpbyte = null;

		if(charset != null) {
			try {
				tmpbyte = message.getBytes(charset);
			}
			catch(UnsupportedEncodingException e) {
				tmpbyte = message.getBytes();
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer("Signer.signMessageBase64: UnsupportedEncodingException [").append(charset).append("]").toString() );
			}
		}
		else {
			tmpbyte = message.getBytes();
		}


		byte tempData[] = xecurelib.signMessageBase64(tmpbyte);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
	
		if(tempData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.signMessageBase64: signed_msg data is null. error while signMessage.");
			return new String("");
		}
		
		return new String(tempData);
	}
	
	/**
	 * Same encoding and error handling as signMessage, but it calls signMessageCMS.
	 */
	public String signMessage_CMS(String message) {
		byte[] tmpbyte = null;

		if(charset != null) {
			try {
				tmpbyte = message.getBytes(charset);
			}
			catch(UnsupportedEncodingException e) {
				tmpbyte = message.getBytes();
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer("Signer.signMessage_CMS: UnsupportedEncodingException [").append(charset).append("]").toString() );
			}
		}
		else {
			tmpbyte = message.getBytes();
		}


		byte tempData[] = xecurelib.signMessageCMS(tmpbyte);
		errno = xecurelib.errno;
		errMsg = xecurelib.errMsg != null ? new String(xecurelib.errMsg) : null;
		
		if(tempData == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.signMessage_CMS: signed_msg data is null. error while signMessage.");
			return new String("");
		}
		
		return new String(tempData);
	}


}
