package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/**
 * OCSP 서버로 부터 인증서의 유효성을 검증하기 위한 클래스 입니다.
 */
public class PublicOCSP {

	private ZaldenorLib xecurelib;
	/**
	 * errno and errMsg change only on failure, so they keep the latest failing call's values.
	 */
	private int errno;
	private String errMsg;
	private ZaldenorConfig config;

	/**
	 * PublicOCSP 생성자
	 * 
	 * @param config
	 *            ZaldenorConfig 객체
	 */
	public PublicOCSP(ZaldenorConfig config) {

		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	/**
	 * PublicOCSP 클래스의 과거 발생한 에러의 기록된 에러값을 돌려줍니다.
	 * 
	 * @return getLastErrorMsg() 함수의 LastErrorCode
	 */
	public int getLastError() {

		return errno;
	}

	/**
	 * 과거 수행된 (PublicOCSP) 클래스의 함수가 발생시킨 에러 메세지를 읽습니다.
	 * 
	 * @return PublicOCSP 클래스의 함수가 발생시킨 에러 메세지
	 */
	public String getLastErrorMsg() {

		if (errMsg == null) {
			return "";
		}

		return errMsg;
	}

	/**
	 * OCSP 서버의 응답데이터중 검색어에 해당하는 응답을 문자열로 돌려줍니다. 응답은 아래 목록에 기록된
	 * 정보중 하나를 지정해 받을 수 있습니다.
	 * <ul>
	 * <li>CODE : OCSP서버 구동상태 코드
	 * <li>MESSAGE : OCSP서버 구동상태 메시지
	 * <li>PRODUCEAT : OCSP 응답 생성시점
	 * <li>ISSUERDN : OCSP요청에 응답한 CA의 DN
	 * <li>CERTSERIAL : 요청한 검증대상 인증서의 serial number
	 * <li>CERTSTATUS : 요청한 검증대상 인증서의 상태
	 * <li>REVOKETIME : 요청한 검증대상 인증서의 폐기시각
	 * <li>REVOKEREASON : 요청한 검증대상 인증서의 폐기사유 코드
	 * </ul>
	 * 
	 * @param queryString
	 *            응답을 요청한 검색어
	 * @return string : 요청한 정보의 값. 알 수 없는 검색어이면 null.
	 */
	public String getResponseFromOCSP(String queryString) {

		// Keywords match exactly and case-sensitively. A null queryString throws
		// NullPointerException. Each value is the library's matching ocsp_ field as it currently
		// stands.
		if (queryString.equals("CODE")) {
			return new String(xecurelib.ocsp_code);
		}
		if (queryString.equals("MESSAGE")) {
			return new String(xecurelib.ocsp_message);
		}
		if (queryString.equals("PRODUCEAT")) {
			return new String(xecurelib.ocsp_produceat);
		}
		if (queryString.equals("ISSUERDN")) {
			return new String(xecurelib.ocsp_issuer_dn);
		}
		if (queryString.equals("CERTSERIAL")) {
			return new String(xecurelib.ocsp_cert_serial);
		}
		if (queryString.equals("CERTSTATUS")) {
			return new String(xecurelib.ocsp_cert_status);
		}
		if (queryString.equals("REVOKETIME")) {
			return new String(xecurelib.ocsp_revoked_time);
		}
		if (queryString.equals("REVOKEREASON")) {
			return new String(xecurelib.ocsp_revoked_reason);
		}

		return null;
	}

	/**
	 * OCSP 서버에 사용자의 인증서를 등록합니다. 사용자 구분 정보로는 "internet"을 사용합니다.
	 * 
	 * @param userId
	 *            인증서의 소유자 ID
	 * @param pemCertificate
	 *            PEM 인코딩 형태의 인증서
	 * @return 성공시 0, 에러발생시 0과 다른값
	 */
	public int registerCertificate(String userId,
			String pemCertificate) {

		// A missing ID and a missing PEM both report -1101; only errMsg tells them apart.
		if (userId == null) {
			errno = -1101;
			errMsg = "missing userid";
			return errno;
		}
		if (pemCertificate == null) {
			errno = -1101;
			errMsg = "missing pem";
			return errno;
		}

		// This form always registers with the user class "internet".
		errno = xecurelib.registerOCSPCertificate(config.getKeydbDir().getBytes(),
				config.getCertPolicy().getBytes(), userId.getBytes(), pemCertificate
						.getBytes(), "internet".getBytes());

		// errMsg is left unchanged on success, so it may still hold an older message.
		if (errno != 0) {
			errMsg = new String(xecurelib.errMsg);
		}
		return errno;
	}
	
	/**
	 * OCSP 서버에 사용자의 인증서를 사용자 구분 정보와 함께 등록합니다.
	 * 
	 * @param userId
	 *            인증서의 소유자 ID
	 * @param pemCertificate
	 *            PEM 인코딩 형태의 인증서
	 * @param userClass
	 * 			  사용자 구분 정보
	 * @return int : 성공시 0, 에러발생시 0과 다른값
	 */
	public int registerCertificate(String userId,
			String pemCertificate, String userClass) {

		if (userId == null) {
			errno = -1101;
			errMsg = "missing userid";
			return errno;
		}
		if (pemCertificate == null) {
			errno = -1101;
			errMsg = "missing pem";
			return errno;
		}

		// userClass is encoded directly, so it must be non-null.
		errno = xecurelib.registerOCSPCertificate(config.getKeydbDir().getBytes(),
				config.getCertPolicy().getBytes(), userId.getBytes(), pemCertificate
						.getBytes(), userClass.getBytes());

		if (errno != 0) {
			errMsg = new String(xecurelib.errMsg);
		}
		return errno;
	}	
}
