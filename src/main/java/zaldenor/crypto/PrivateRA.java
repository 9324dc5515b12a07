/*
 * Drives a native library handle to fetch, issue, reissue, renew, update and revoke user
 * certificates through an SFP-RA server. Each public operation follows the same path. It validates
 * its required user inputs, if it has any, and then checks four config values in a fixed order. It
 * then turns strings into default-charset byte arrays and calls the matching ZaldenorLib method
 * with the RA address, port, server certificate, server key and RA certificate file names.
 * Certificate-returning operations build a Certificate from the raw response bytes. Any failure
 * stores a code and message in this instance's error fields, which getLastError and
 * getLastErrorMsg read back.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * 인증서 발급 서버(SFP-RA)로 부터 인증서를 발급 받기 위한 클래스 입니다.
 */
public class PrivateRA {

	/**
	 * Native library handle created once per instance; every RA call goes through it, and its
	 * public errno and errMsg fields are read back after a failed call.
	 */
	private ZaldenorLib xecurelib;
	/**
	 * Code of the most recent failure; starts at 0 and is only written on failure paths, so a
	 * later successful call leaves an earlier error code in place.
	 */
	private int errno;
	/**
	 * Message paired with errno; may be null, which getLastErrorMsg reports as an empty string.
	 */
	private String errMsg;
	/**
	 * Config getters are called again on every operation rather than cached in fields here.
	 */
	private ZaldenorConfig config;

	/**
	 * PrivateRA 생성자
	 * 
	 * @param conf
	 *            ZaldenorConfig 객체
	 * @see zaldenor.servlet.ZaldenorConfig
	 */
	public PrivateRA(ZaldenorConfig conf) {

		config = conf;
		xecurelib = new ZaldenorLib(conf);
		// The socket timeout is pushed into the library handle only here, so a new timeout value
		// needs a new PrivateRA instance to take effect.
		xecurelib.setSocketTimeOut_SFPRA(config.getPrivateRaSocketTimeOut());
	}

	/**
	 * SFP-RA로부터 사용자의 인증서를 조회합니다.
	 * 
	 * @param userInfo
	 *            조회할 사용자 정보
	 * @return 조회된 인증서. 에러 발생시 null.
	 * @see zaldenor.crypto.Certificate
	 */
	public Certificate getCertificate(String userInfo) {

		// String.getBytes uses the platform default charset, so non-ASCII user info is encoded
		// according to the host's default encoding.
		byte[] userInfoBN = userInfo.getBytes();

		// The four config checks run in a fixed order and the first missing value wins: it is
		// logged at FATAL level, errno becomes -3010 and null is returned before the library is
		// called.
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// All server-side settings travel as byte arrays except the port; the raw response is
		// handed unchanged to the Certificate constructor below.
		byte[] resp = xecurelib.getCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(),
				config.getPrivateSrvKeyFN().getBytes(), config.getPrivateRaCertFN().getBytes(),
				userInfoBN);

		// Building the Certificate is the success test: a format exception, or a
		// NullPointerException raised while building or logging it, falls through to the error
		// copy below with the exception itself discarded.
		try {
			Certificate certificate = new Certificate(config, resp);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
				.append(" : '").append(certificate.getSubject()).append(
						"' certificate is retrieved. serial[").append(
						certificate.getSerial()).append("]").toString());

			return certificate;
		} catch (InvalidCertificateFormatException e) {

		} catch (NullPointerException e) {

		}

		// The reported code and message come from the library handle's state, not from the caught
		// exception.
		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			// The library message is copied into a String with the default charset; a null library
			// message leaves errMsg null, which getLastErrorMsg turns into "".
			errMsg = new String(xecurelib.errMsg);
		} else {
			errMsg = null;
		}

		return null;
	}

	/**
	 * 사용자의 정보를 바탕으로 SFP-RA에 인증서를 요청하여 얻습니다. PrivateRA 클래스에 사용될
	 * 설정값들은 다음과 같습니다.
	 * <ul>
	 * <li>RA의 주소
	 * <li>RA의 포트번호
	 * <li>WAS측 인증서
	 * <li>WAS측 개인키
	 * <li>RA측 인증서
	 * </ul>
	 * 
	 * @param userID
	 *            사용자 ID
	 * @param userXML
	 *            사용자 정보를 넣은 XML형식의 문자열
	 * @param userPrivateKey
	 *            사용자 개인키
	 * @param userPrivateKeyPwd
	 *            사용자 개인키 비밀번호
	 * @param ofp
	 *            OFP 정보
	 * @param addi1
	 *            부가 정보 1
	 * @param addi2
	 *            부가 정보 2
	 * @param addi3
	 *            부가 정보 3
	 * @return 사용자 정보를 이용하여 발행한 인증서. 에러 발생시 null.
	 * @see zaldenor.crypto.Certificate
	 */
	public Certificate requestCertificate(String userID, String userXML, String userPrivateKey,
			String userPrivateKeyPwd, String ofp, String addi1, String addi2, String addi3) {

		// All four required inputs must be non-null and non-empty; for example an empty userID
		// with everything else set returns null with errno -3000. This check runs before the
		// config checks, so a caller with both problems sees -3000.
		if (userID == null || userXML == null || userPrivateKey == null || userPrivateKeyPwd == null
				|| userID.length() == 0 || userXML.length() == 0 || userPrivateKey.length() == 0
				|| userPrivateKeyPwd.length() == 0) {
			errno = -3000;
			errMsg = "인증서 발급에 필요한 정보들이 전달되지 않았습니다.";
			return null;
		}

		// The required values are encoded only after validation, so getBytes never sees a null
		// here.
		byte[] userIDBN = userID.getBytes();
		byte[] userXMLBN = userXML.getBytes();
		byte[] userPrivateKeyBN = userPrivateKey.getBytes();
		byte[] userPrivateKeyPwdBN = userPrivateKeyPwd.getBytes();

		// Optional values stay null unless given with at least one character, so the library
		// receives null rather than a zero-length array; for example addi2 = "" leaves additional2
		// null.
		byte[] additional1 = null;
		byte[] additional2 = null;
		byte[] additional3 = null;
		byte[] ofpBN = null;
		
		if (addi1 != null && addi1.length() > 0)
			additional1 = addi1.getBytes();
		if (addi2 != null && addi2.length() > 0)
			additional2 = addi2.getBytes();
		if (addi3 != null && addi3.length() > 0)
			additional3 = addi3.getBytes();
		if (ofp != null && ofp.length() > 0)
			ofpBN = ofp.getBytes();

		// Same config checks, in the same order and with the same -3010 result, as in
		// getCertificate.
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// Arguments go in library order: RA address, port, the three file names, then user ID,
		// XML, private key, password, OFP and the three additional values.
		byte[] resp = xecurelib.requestCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config
						.getPrivateSrvKeyFN().getBytes(), config.getPrivateRaCertFN().getBytes(),
				userIDBN, userXMLBN, userPrivateKeyBN, userPrivateKeyPwdBN, ofpBN, additional1, additional2, additional3);

		// On success the subject and serial are logged at TRACE level as issued and the parsed
		// certificate is returned.
		try {
			Certificate certificate = new Certificate(config, resp);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
				.append(" : '").append(certificate.getSubject()).append(
						"' certificate is issued. serial[").append(
						certificate.getSerial()).append("]").toString());
			
			return certificate;
		} catch (InvalidCertificateFormatException e) {

		} catch (NullPointerException e) {

		}

		// Reached only when the Certificate could not be built; the error state is copied from the
		// library handle as in getCertificate.
		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			errMsg = null;
		}

		return null;
	}

	/**
	 * 사용자의 정보를 바탕으로 SFP-RA에 인증서 재발급을 요청합니다.
	 * 
	 * @param userID
	 *            사용자 ID
	 * @param userXML
	 *            사용자 정보를 넣은 XML형식의 문자열
	 * @param userPrivateKey
	 *            사용자 개인키
	 * @param userPrivateKeyPwd
	 *            사용자 개인키 비밀번호
	 * @param ofp
	 *            OFP 정보
	 * @param addi1
	 *            부가 정보 1
	 * @param addi2
	 *            부가 정보 2
	 * @param addi3
	 *            부가 정보 3
	 * @return 사용자 정보를 이용하여 발행한 인증서. 에러 발생시 null.
	 * @see zaldenor.crypto.Certificate
	 */
	public Certificate replaceCertificate(String userID, String userXML,
			String userPrivateKey, String userPrivateKeyPwd, String ofp, String addi1, String addi2, String addi3) {

		// Same required-input rule as requestCertificate: all four values non-null and non-empty,
		// otherwise null with errno -3000.
		if (userID == null || userXML == null || userPrivateKey == null
				|| userPrivateKeyPwd == null || userID.length() == 0
				|| userXML.length() == 0 || userPrivateKey.length() == 0
				|| userPrivateKeyPwd.length() == 0) {
			errno = -3000;
			errMsg = "인증서 발급에 필요한 정보들이 전달되지 않았습니다.";
			return null;
		}

		// Encoded with the platform default charset, as in the other operations.
		byte[] userIDBN = userID.getBytes();
		byte[] userXMLBN = userXML.getBytes();
		byte[] userPrivateKeyBN = userPrivateKey.getBytes();
		byte[] userPrivateKeyPwdBN = userPrivateKeyPwd.getBytes();

		byte[] additional1 = null;
		byte[] additional2 = null;
		byte[] additional3 = null;
		byte[] ofpBN = null;
		
		if (addi1 != null && addi1.length() > 0)
			additional1 = addi1.getBytes();
		if (addi2 != null && addi2.length() > 0)
			additional2 = addi2.getBytes();
		if (addi3 != null && addi3.length() > 0)
			additional3 = addi3.getBytes();
		// OFP follows the same rule as the additional values: null or empty becomes a null array.
		if (ofp != null && ofp.length() > 0)
			ofpBN = ofp.getBytes();

		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// Only the library method differs from requestCertificate; the argument list and order are
		// the same.
		byte[] resp = xecurelib.replaceCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config
						.getPrivateSrvKeyFN().getBytes(), config.getPrivateRaCertFN().getBytes(),
				userIDBN, userXMLBN, userPrivateKeyBN, userPrivateKeyPwdBN, ofpBN, additional1, additional2, additional3);

		// Success and failure handling are the same as in requestCertificate, including the empty
		// catch blocks falling through to the error copy.
		try {
			Certificate certificate = new Certificate(config, resp);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
				.append(" : '").append(certificate.getSubject()).append(
						"' certificate is issued. serial[").append(
						certificate.getSerial()).append("]").toString());
			
			return certificate;
		} catch (InvalidCertificateFormatException e) {

		} catch (NullPointerException e) {

		}

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			errMsg = null;
		}

		return null;
	}

	/**
	 * 사용자의 정보를 바탕으로 SFP-RA에 인증서 갱신발급을 요청합니다.
	 * 
	 * @param userID
	 *            사용자 ID
	 * @param userXML
	 *            사용자 정보를 넣은 XML형식의 문자열
	 * @param userPrivateKey
	 *            사용자 개인키
	 * @param userPrivateKeyPwd
	 *            사용자 개인키 비밀번호
	 * @param ofp
	 *            OFP 정보
	 * @param addi1
	 *            부가 정보 1
	 * @param addi2
	 *            부가 정보 2
	 * @param addi3
	 *            부가 정보 3
	 * @return 사용자 정보를 이용하여 발행한 인증서. 에러 발생시 null.
	 * @see zaldenor.crypto.Certificate
	 */
	public Certificate renewCertificate(String userID, String userXML,
			String userPrivateKey, String userPrivateKeyPwd, String ofp, String addi1, String addi2, String addi3) {

		// Same required-input rule as requestCertificate and replaceCertificate.
		if (userID == null || userXML == null || userPrivateKey == null
				|| userPrivateKeyPwd == null || userID.length() == 0
				|| userXML.length() == 0 || userPrivateKey.length() == 0
				|| userPrivateKeyPwd.length() == 0) {
			errno = -3000;
			errMsg = "인증서 발급에 필요한 정보들이 전달되지 않았습니다.";
			return null;
		}

		byte[] userIDBN = userID.getBytes();
		byte[] userXMLBN = userXML.getBytes();
		byte[] userPrivateKeyBN = userPrivateKey.getBytes();
		byte[] userPrivateKeyPwdBN = userPrivateKeyPwd.getBytes();

		byte[] additional1 = null;
		byte[] additional2 = null;
		byte[] additional3 = null;
		byte[] ofpBN = null;
		
		// Empty optional strings become null arrays, exactly as in the issuing methods.
		if (addi1 != null && addi1.length() > 0)
			additional1 = addi1.getBytes();
		if (addi2 != null && addi2.length() > 0)
			additional2 = addi2.getBytes();
		if (addi3 != null && addi3.length() > 0)
			additional3 = addi3.getBytes();
		if (ofp != null && ofp.length() > 0)
			ofpBN = ofp.getBytes();

		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// Calls the renewal entry point with the same argument layout as requestCertificate_SFPRA.
		byte[] resp = xecurelib.renewCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config
						.getPrivateSrvKeyFN().getBytes(), config.getPrivateRaCertFN().getBytes(),
				userIDBN, userXMLBN, userPrivateKeyBN, userPrivateKeyPwdBN, ofpBN, additional1, additional2, additional3);

		// The parsed certificate is logged as issued at TRACE level and returned; a parse failure
		// drops to the library error copy below.
		try {			
			Certificate certificate = new Certificate(config, resp);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
					.append(" : '").append(certificate.getSubject()).append(
							"' certificate is issued. serial[").append(
							certificate.getSerial()).append("]").toString());
			
			return certificate;
		} catch (InvalidCertificateFormatException e) {

		} catch (NullPointerException e) {

		}

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			errMsg = null;
		}

		return null;
	}

	/**
	 * 인증서의 subjectDN 값을 이용해 사용자 인증서를 폐기시킵니다.
	 * 
	 * @param userDN
	 *            폐기시킬 사용자 인증서의 subjectDN 값
	 * @return 성공시 RA의 응답 문자열. 에러 발생시 null.
	 */
	public String revokeCertificate(String userDN) {

		// Unlike the issuing methods, userDN has no emptiness check, so an empty DN reaches the
		// library as a zero-length array.
		byte[] userDNBN = userDN.getBytes();
		byte[] resp = null;

		// The config checks run after userDN has already been encoded, but with the same order and
		// -3010 result as the other operations.
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// The revocation response is not parsed as a certificate; its bytes are returned as text.
		resp = xecurelib.revokeCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN()
						.getBytes(), config.getPrivateSrvKeyFN().getBytes(),
				config.getPrivateRaCertFN().getBytes(), userDNBN);

		// A null response is the only failure signal here; any non-null response, even an empty
		// one, counts as success.
		if (resp == null) {
			errno = xecurelib.errno;
			if (xecurelib.errMsg != null) {
				errMsg = new String(xecurelib.errMsg);
			} else {
				errMsg = null;
			}
			return null;
		}
		
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
				.append(" : '").append(userDN).append(
						"' certificate is revoked.").toString());
		
		// The response is decoded with the platform default charset and returned as it stands.
		return new String(resp);
	}

	/**
	 * 사용자의 인증서를 갱신합니다.
	 * 
	 * @param userPemCert
	 *            PEM 인코딩 사용자 인증서
	 * @param userPrivateKey
	 *            사용자 개인키
	 * @param userPrivateKeyPwd
	 *            사용자 개인키 비밀번호
	 * @param ofp
	 *            OFP 정보
	 * @param addi1
	 *            부가 정보 1
	 * @param addi2
	 *            부가 정보 2
	 * @param addi3
	 *            부가 정보 3
	 * @return 사용자 정보를 이용하여 발행한 인증서. 에러 발생시 null.
	 * @see zaldenor.crypto.Certificate
	 */
	public Certificate updateCertificate(String userPemCert, String userPrivateKey,
		String userPrivateKeyPwd, String ofp, String addi1, String addi2, String addi3) {
		
		// Takes an existing PEM certificate in place of user ID and XML, so only three inputs are
		// required; any null or empty one returns null with errno -3000.
		if (userPemCert == null || userPrivateKey == null || userPrivateKeyPwd == null
				|| userPemCert.length() == 0 || userPrivateKey.length() == 0 || userPrivateKeyPwd.length() == 0) {
			errno = -3000;
			errMsg = "인증서 발급에 필요한 정보들이 전달되지 않았습니다.";
			return null;
		}

		// The PEM text is passed to the library as default-charset bytes without parsing it here.
		byte[] userPemCertBN = userPemCert.getBytes();
		byte[] userPrivateKeyBN = userPrivateKey.getBytes();
		byte[] userPrivateKeyPwdBN = userPrivateKeyPwd.getBytes();

		byte[] additional1 = null;
		byte[] additional2 = null;
		byte[] additional3 = null;
		byte[] ofpBN = null;
		
		if (addi1 != null && addi1.length() > 0)
			additional1 = addi1.getBytes();
		if (addi2 != null && addi2.length() > 0)
			additional2 = addi2.getBytes();
		if (addi3 != null && addi3.length() > 0)
			additional3 = addi3.getBytes();
		if (ofp != null && ofp.length() > 0)
			ofpBN = ofp.getBytes();

		// Config is checked after the inputs, so a missing input is reported as -3000 ahead of any
		// missing config value.
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaHost value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
			return null;
		}
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_FATAL,
							"PrivateRA.requestCertificate : "
									+ "privateRaCertFN value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
			return null;
		}

		// The argument layout matches the issuing calls except that the PEM certificate bytes take
		// the place of user ID and XML.
		byte[] resp = xecurelib.updateCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
				config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), 
				config.getPrivateSrvKeyFN().getBytes(), config.getPrivateRaCertFN().getBytes(),
				userPemCertBN, userPrivateKeyBN, userPrivateKeyPwdBN, ofpBN, additional1, additional2, additional3);

		// A successfully parsed response is logged as issued and returned; any exception caught
		// below leads to the library error copy.
		try {			
			Certificate certificate = new Certificate(config, resp);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer("PrivateRA")
					.append(" : '").append(certificate.getSubject()).append(
							"' certificate is issued. serial[").append(
							certificate.getSerial()).append("]").toString());
			
			return certificate;
		} catch (InvalidCertificateFormatException e) {

		} catch (NullPointerException e) {

		}

		// The error state is copied from the library handle the same way as in the other
		// certificate-returning operations.
		errno = xecurelib.errno;
		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		} else {
			errMsg = null;
		}

		return null;
	}		

	/**
	 * @return getLastErrorMsg() 함수의 LastErrorCode
	 */
	public int getLastError() {

		// Because successful calls never reset errno, check an operation's return value for null
		// before relying on this code.
		return errno;
	}

	/**
	 * 마지막으로 수행된 (PrivateRA) 클래스의 함수가 발생시킨 에러 메세지를 읽습니다.
	 * 
	 * @return PrivateRA 클래스의 함수가 발생시킨 에러 메세지
	 */
	public String getLastErrorMsg() {

		// Maps a null message to "" so callers can print or compare it without a null check; null
		// also occurs after a library failure that carried no message.
		if (errMsg == null) {
			return "";
		}

		return errMsg;
	}
}
