package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/** 
 * PKCS#7 다중 전자서명메시지를 전자서명 검증한다.
 */
public class MultiSignVerifier {
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private String signed_msg;
	private Certificate signer_cert;
	private byte[] verified_msg;
	private int errno;
	private String errMsg;
	String[] Subject; 
	String[] CertPem; 
	String[] signedAttr_signTime;
	int nSigner;
	private String charset=null;
	/** 
	 * 다중 전자서명메시지 검증객체를 생성한다.
	 * 
	 * @param config zaldenor configuration
	 * @param signed_msg 다중전자서명메시지 (PEM 포맷)
	 */
    public MultiSignVerifier(ZaldenorConfig config, String signed_msg){
		this.config = config;
		this.signed_msg = signed_msg;
		this.xecurelib = new ZaldenorLib(config);
		this.verifyMultiSignMessage();
	}

	/** 
	 * 다중 전자서명메시지 검증객체를 생성한다.
	 * 
	 * @param config zaldenor configuration
	 * @param signed_msg 다중전자서명메시지 (PEM 포맷)
	 * @param charset 다중전자서명메시지의 원문 character set. 이 값을 넘기지 않으면 getVerifiedMsg_Text() 수행시 시스템의 기본 char set 을 사용한다.
	 */
    public MultiSignVerifier(ZaldenorConfig config, String signed_msg , String charset) throws UnsupportedEncodingException {
	
		// A null charset is rejected. Callers that want the platform default charset use the
		// two-argument constructor.
		if ( charset == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,"MultiSignVerifier.constructor : charset is null.");
			throw new NullPointerException("MultiSignVerifier.MultiSignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");		
		} else {
			// Encoding with an unknown charset name throws UnsupportedEncodingException, so a bad
			// name fails here at construction instead of later in getVerifiedMsg_Text().
			try { 
				"".getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"MultiSignVerifier.constructor : UnsupportedEncodingException ["+charset+"]");
				throw e;
			}
			this.charset=charset;
			ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"MultiSignVerifier.constructor: charset ["+charset+"]");
		}
	
		this.config = config;
		this.signed_msg = signed_msg;
		this.xecurelib = new ZaldenorLib(config);
		this.verifyMultiSignMessage();
	}
	/** 
	 * 에러코드를 리턴한다.<br>
	 *  0 : 성공<br>
	 * -3010: 설정값의 오류
	 */
	public int getLastError() {
		// -3010 is set only for a missing keydbDir or certPolicy. Any other nonzero value comes
		// from the native library.
		return this.errno;
	}
	/** 
	 * 오류 메시지를 리턴한다.
	 */
	public String getLastErrorMsg() {
		if ( this.errMsg == null )
			return "";
		return this.errMsg;
	}
	/** 
	 * 다중 전자서명 메시지에 있는 전자서명자 수를 리턴한다.
	 */
	public int getNumberOfSigner() {
		return this.nSigner;
	}
	/** 
	 * 전자서명 생성시간을 리턴한다.
	 * 
	 * @param signer_seq 전자서명식별번호(0~9).
	 */
	public String getSignTimeMsg(int signer_seq){
		if(signedAttr_signTime!=null &&signedAttr_signTime[signer_seq] != null)
			return signedAttr_signTime[signer_seq];
		return	"";
	}
	/** 
	 * 전자서명자의 인증서를 반환한다.
	 * 
	 * @param signer_seq 전자서명식별번호(0~9).
	 */
	public Certificate getSignerCertificate(int signer_seq)
	{
		try {
			// Each call rebuilds the certificate from its PEM and overwrites signer_cert, so the
			// field holds only the last signer requested.
			signer_cert = new Certificate(config, CertPem[signer_seq]);
		} catch (Exception e) {
			// 인증서 생성에 실패하면 예외를 던지지 않고 null 을 반환한다.
			signer_cert = null;
		}
		return this.signer_cert; 
	}
	/** 
	 * 전자서명자의 인증서를 String 값으로 반환한다.
	 * 
	 * @param signer_seq 전자서명식별번호(0~9).
	 */
	public String getSignerCertificateS(int signer_seq) {
		return CertPem[signer_seq];
	}
	/** 
	 * 전자서명시에 이용된 전자서명자의 subject 를 리턴한다.
	 * 
	 * @param signer_seq 전자서명식별번호(0~9).
	 */
	public String getSignerSubject(int signer_seq) {
		return Subject[signer_seq];
	} 

	/** 
	 * 전자서명의 대상이 되었던 데이터 원문을 리턴한다.
	 */
	public byte[] getVerifiedMsg() {
		return this.verified_msg;
	}
	/** 
	 * 전자서명의 대상이 되었던 데이터 원문을 생성자에서 넘어온 CharacterSet 으로 인코딩하여 String 형태로 리턴한다. 
	 * 생성시 CharacterSet 을 명시하지 않았으면 시스템의 기본 CharacterSet을 사용하여 String 을 생성한다.
	 */

	public String getVerifiedMsg_Text() {
		// This is null when the configuration check failed before verification ran.
		if ( verified_msg == null )
			return	null;
		if ( charset != null ) {
			try {
				return new String(verified_msg, charset);
			} catch (UnsupportedEncodingException e) {
				// 앞서 charset 이 valid 한 것을 확인하였기에 여기로 올 일은 없겠지만 여기로 왔다면 시스템의 기본 char set 사용
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,"MultiSignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException ["+charset+"]");
				return new String(verified_msg);
			}
		} else {
			return	new String( verified_msg );
		}
	}
	/** 
	 * 다중전자서명 메시지를 검증하는 메소드.
	 */
	private void verifyMultiSignMessage(){
		int idx;
		String keydbDir = config.getKeydbDir();
		
		// This clears the library's error code so that the value copied after the native call
		// comes only from this verification.
		xecurelib.errno=0; 

		if (keydbDir == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,"MultiSignVerifier.verifyMultiSignMessage : keydbDir value is null. Check zaldenor_servlet.conf");
			this.errno=-3010;
			this.errMsg="keydbDir value is null. Check zaldenor_servlet.conf";
			return;		
		} 
		if(config.getCertPolicy() == null){
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,"MultiSignVerifier.verifyMultiSignMessage : certPolicy value is null. Check zaldenor_servlet.conf");
			this.errno=-3010;
			this.errMsg="certPolicy value is null. Check zaldenor_servlet.conf";
			return;		
		}
		String raHost;
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,"MultiSignVerifier.verifyMultiSignMessage : raHost value is null.");
			// Missing optional RA settings are sent as a single space rather than null, so the
			// native call always receives non-null byte arrays.
			raHost = new String(" ");
		} else {
			raHost = config.getRaHost();
		}
		String privateRaAddr;
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,"MultiSignVerifier.verifyMultiSignMessage : privateRaAddr value is null.");
			privateRaAddr = new String(" ");
		} else {
			privateRaAddr = config.getPrivateRaAddr();
		}
		String privateRaCertFN;
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,"MultiSignVerifier.verifyMultiSignMessage : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ");
		} else {
			privateRaCertFN = config.getPrivateRaCertFN(); 
		}
		
		// Every per-signer array has 10 slots, which sets the valid signer_seq range at 0 to 9.
		// Only the first nSigner slots are filled, and an index outside 0 to 9 throws
		// ArrayIndexOutOfBoundsException.
		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];		
		xecurelib.signedAttr_signTime = new byte[10][];
		this.Subject = new String[10];
		this.CertPem = new String[10];
		this.signedAttr_signTime = new String[10];
		
		this.verified_msg = xecurelib.verifyMultiSignMessage(
			signed_msg.getBytes(), 
			keydbDir.getBytes(),
			raHost.getBytes(), 
			config.getRaPort(), 
			config.getCertPolicy().getBytes(),
			privateRaAddr.getBytes(),
			config.getPrivateRaPort(),
			privateRaCertFN.getBytes() );
		this.errno = xecurelib.errno;
		// errMsg changes only when the library supplies a message. Otherwise getLastErrorMsg()
		// returns "".
		if ( xecurelib.errMsg != null ) {
			this.errMsg = new String(xecurelib.errMsg);
		}
		// On failure nSigner stays 0 and the per-signer slots stay null.
		if ( errno != 0 ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,"MultiSignVerifier.verifyMultiSignMessage: error while VerifyMultiSignMessage.");
			return;
		}
		
		nSigner=xecurelib.VerifynSigner;	
		
		for(idx=0; idx<nSigner; idx++){
			this.Subject[idx] = new String(xecurelib.szVerifySubject[idx]);
			this.CertPem[idx] = new String(xecurelib.VerfiyCertPem[idx]);
			// A sign time is optional for each signer. If it is missing the slot stays null, and
			// getSignTimeMsg() returns "" for it.
			if(xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[idx] != null)
				this.signedAttr_signTime[idx] = new String(xecurelib.signedAttr_signTime[idx]);
		}
	}
}
