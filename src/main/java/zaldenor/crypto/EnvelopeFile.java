package zaldenor.crypto;

import java.io.OutputStream;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Zaldenor File Envelope 클래스
 */
public class EnvelopeFile {
	/**
	 * Zaldenor Lib 클래스, 
	 * Lib Call을 위로 보내기 위한 Wrapper Class 이다.
	 */
	private ZaldenorLib xecurelib;
	/**
	 * 컨피그레이션  정보를 가지는 객체
	 */
	private ZaldenorConfig config;
	/**
	 * 함수의 결과값
	 */
	private int errno;
	/**
	 * 에러메세지
	 */
	private String errMsg;

	/**
	 * md5 해쉬 알고리즘
	 */
	public final static int KEKEY_HASH_ALG_MD5 = 1;

	/**
	 * sha1 해쉬 알고리즘
	 */
	public final static int KEKEY_HASH_ALG_SHA1 = 2;

	/**
	 * 생성자
	 * @param _config	 ZaldenorConfig설정정보 
	 */
	public EnvelopeFile(ZaldenorConfig _config) {
		// The constructor only stores the config and builds the library wrapper. Every later call
		// overwrites errno, and getLastError reports the outcome of the most recent call.
		config = _config;
		xecurelib = new ZaldenorLib(_config);
	}

	/**
	 * File을 DeEnveloping하는 메소드
	 * @param filePathIn		입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 
	 * 				실패하면 음수, 에러코드
	 */
	public int deEnvelopeFile(String filePathIn, String filePathOut) {

		// Null arguments in this method return -1 without setting errMsg, unlike the -5001..-5003
		// codes used by the envelope methods.
		if (filePathIn == null) {
			errno = -1;
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.deEnvelopeFile: "
					+ "filePathIn is null");
			return errno;
		}

		if (filePathOut == null) {
			errno = -1;
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.deEnvelopeFile: "
					+ "filePathOut is null");
			return errno;
		}

		// Paths reach the library as bytes in the platform's default charset. Whether a non-ASCII
		// path resolves therefore depends on the JVM's default encoding.
		errno =
			xecurelib.deEnvelopeFile(filePathIn.getBytes(), filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		// Both branches return errno. A nonzero code is also logged, and the library's message is
		// kept in errMsg when it supplied one.
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.deEnvelopeFile: "
					+ "data is null. "
					+ "error while DeEnveloping File.");
			return errno;
		}
		return errno;
	}

	/**
	 * File을 Enveloping하는 메소드
	 * @param cert			인증서
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 
	 * 				실패하면 음수, 에러코드
	 */
	public int envelopeFile(String cert, String filePathIn, String filePathOut) {

		// The checks run in a fixed order: cert -5001, input path -5002, output path -5003. The
		// first null argument decides the code.
		if (cert == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "cert is null");
			errno = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: " + "cert is null");

			return errno;
		}
		if (filePathIn == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "filePathIn is null");
			errno = -5002;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "filePathIn is null");

			return errno;
		}
		if (filePathOut == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "filePathOut is null");
			errno = -5003;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "filePathOut is null");

			return errno;
		}

		// The certificate string is passed as bytes in the default charset, just like the paths.
		errno =
			xecurelib.envelopeFile(
				cert.getBytes(),
				filePathIn.getBytes(),
				filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "error while enveloping file.");
			return errno;
		}
		return errno;
	}
	/** 
	 * File을 Enveloping하여 결과를 스트림으로 출력하는 메소드
	 * @param cert			인증서
	 * @param filePathIn	입력 파일 패스
	 * @param out			결과 스트림
	 * @param setBinaryMode	결과값을 Binary로 할것인가
	 * 
	 * @return 성공하면 0, 
	 * 				실패하면 음수, 에러코드
	 */
	public int envelopeFile( byte[] cert, byte[] filePathIn, OutputStream out, boolean setBinaryMode ) {

		// This overload uses the same codes as the path version. A null stream gets -5003, the
		// code used there for a missing output path.
		if (cert == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "cert is null");
			errno = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: " + "cert is null");

			return errno;
		}
		if (filePathIn == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "filePathIn is null");
			errno = -5002;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "filePathIn is null");

			return errno;
		}
		if (out == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "out is null");
			errno = -5003;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "out is null");

			return errno;
		}

		// The stream and setBinaryMode go to the library unchanged. Nothing here flushes or closes
		// the stream, so that stays with the caller.
		errno =
			xecurelib.envelopeFile(
				cert,
				filePathIn,
				out,	
				setBinaryMode
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "error while enveloping file.");
			return errno;
		}
		return errno;
	}
	/** 
	 * File을 Enveloping하는 메소드 CMS
	 * @param cert			인증서
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * 
	 * @return 성공하면 0, 
	 * 				실패하면 음수, 에러코드
	 */
	public int envelopeFileCMS(String cert, String filePathIn, String filePathOut) {

		// This method keeps the same error codes as envelopeFile, but calls the CMS entry point of
		// the library.
		if (cert == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "cert is null");
			errno = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: " + "cert is null");

			return errno;
		}
		if (filePathIn == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "filePathIn is null");
			errno = -5002;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "filePathIn is null");

			return errno;
		}

		if (filePathOut == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "filePathOut is null");
			errno = -5003;
			errMsg =
				new String(
					"EnvelopeFile.envelopeData: "
						+ "filePathOut is null");

			return errno;
		}

		errno =
			xecurelib.envelopeFileCMS(
				cert.getBytes(),
				filePathIn.getBytes(),
				filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.envelopeFile: "
					+ "error while enveloping file.");
			return errno;
		}
		return errno;
	}
	/**
	 * 에러코드를 리턴하는 메소드
	 * @return 0이면 성공
	 * 				0이 아니면 실패
	 */
	public int getLastError() {
		return errno;
	}
	
	/**
	 * 에러메세지를 읽어오는 메소드
	 * @return 에러메세지를 포함한 String 객체, 즉 스트링 내용이 에러메세지
	 */
	public String getLastErrorMsg() {
		// An empty string comes back when no message was recorded, so callers can print the result
		// without a null check.
		if(errMsg == null)	return "";
		else			return errMsg;
	}

	/**
	 * File을 DeEnveloping하는 메소드
	 * 암호화에 사용된 공개키의 키유도키를 사용해야만 복호화가 되는 방식을 사용하였다.
	 * @param keKey        		공개키의 키유도키(16바이트)
	 * @param hashAlg		키유도키(keKey)의 해쉬 알고리즘(KEKEY_HASH_ALG_MD5 or	KEKEY_HASH_ALG_SHA1 중 하나)
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 실패하면 음수, 에러코드
	 */
	public int keKeyDeEnvelopeFile(byte[] keKey, int hashAlg, String filePathIn,
		String filePathOut) {
		// Only null is rejected here. The key length is left to the library.
		if (keKey == null) {
			errno = -1;
			errMsg = new String("keKey is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeydeEnvelopeFile: " + "keKey is null"
			);
			return errno;
		}

		if (filePathIn == null) {
			errno = -1;
			errMsg = new String("filePathIn is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeydeEnvelopeFile: " + "filePathIn is null"
			);
			return errno;
		}

		if (filePathOut == null) {
			errno = -1;
			errMsg = new String("filePathOut is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, 
					"EnvelopeFile.keKeydeEnvelopeFile: " + "filePathOut is null"
			);
			return errno;
		}

		// Only KEKEY_HASH_ALG_MD5 (1) and KEKEY_HASH_ALG_SHA1 (2) are accepted. This check runs
		// after the null checks, so a null argument takes precedence over a bad algorithm.
		if (hashAlg != KEKEY_HASH_ALG_MD5 && hashAlg != KEKEY_HASH_ALG_SHA1) {
			errno = -1;
			errMsg = new String("invalid keKey hash algorithm");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, 
					"EnvelopeFile.keKeydeEnvelopeFile: " + "invalid keKey hash algorithm"
			);
			return errno;
		}

		// The hashAlg overload calls the Ex library entry point, and the overload without it calls
		// the plain one.
		errno = xecurelib.keKeyDeEnvelopeFileEx(keKey, hashAlg,
			filePathIn.getBytes(), filePathOut.getBytes()
		);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeydeEnvelopeFile: " + "error while DeEnveloping File."
			);
			return errno;
		}
		return errno;
	}

	/**
	 * File을 DeEnveloping하는 메소드
	 * 암호화 할 때 사용된 공개키의 정보를 기반으로 생성된 키유도키를 사용한다.
	 * @param keKey       	공개키의 키유도키(16바이트)
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 실패하면 음수, 에러코드
	 */
	public int keKeyDeEnvelopeFile(byte[] keKey, String filePathIn, String filePathOut) {

		// Failures in this overload return -1 without setting errMsg, unlike the overload that
		// takes hashAlg.
		if (keKey == null) {
			errno = -1;
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeydeEnvelopeFile: "
					+ "keKey is null");
			return errno;
		}

		if (filePathIn == null) {
			errno = -1;
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeydeEnvelopeFile: "
					+ "filePathIn is null");
			return errno;
		}

		if (filePathOut == null) {
			errno = -1;
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeydeEnvelopeFile: "
					+ "filePathOut is null");
			return errno;
		}

		errno =
			xecurelib.keKeyDeEnvelopeFile(
				keKey,
				filePathIn.getBytes(),
				filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeydeEnvelopeFile: "
					+ "data is null. "
					+ "error while DeEnveloping File.");
			return errno;
		}
		return errno;
	}
	/**
	 * File을 envelope하는 메소드
	 * 인출제한이 걸린 공개키 정보는 사용하지 않는다.
	 * @param keKey    			공개키의 키유도키(16바이트)
	 * @param hashAlg	    키유도키(keKey)의 해쉬 알고리즘(KEKEY_HASH_ALG_MD5 or	KEKEY_HASH_ALG_SHA1 중 하나)
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @param signCert		라이브러리로 전달되는 플래그
	 * @return 성공하면 0, 실패하면 음수, 에러코드
	 */
	public int keKeyEnvelopeFile(byte[] keKey, int hashAlg, String filePathIn,
		String filePathOut,	boolean signCert
	) {
		if (keKey == null) {
			errno = -1;
			errMsg = new String("keKey is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeyEnvelopeFile: " + "keKey is null"
			);
			return errno;
		}

		if (filePathIn == null) {
			errno = -1;
			errMsg = new String("filePathIn is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeyEnvelopeFile: " + "filePathIn is null"
			);
			return errno;
		}

		if (filePathOut == null) {
			errno = -1;
			errMsg = new String("filePathOut is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeyEnvelopeFile: " + "filePathOut is null"
			);
			return errno;
		}

		if (hashAlg != KEKEY_HASH_ALG_MD5 && hashAlg != KEKEY_HASH_ALG_SHA1) {
			errno = -1;
			errMsg = new String("invalid keKey hash algorithm");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeyEnvelopeFile: " + "invalid keKey hash algorithm"
			);
			return errno;
		}

		// signCert is forwarded as-is to the library.
		errno = xecurelib.keKeyEnvelopeFileEx(keKey, hashAlg,
			filePathIn.getBytes(), filePathOut.getBytes(), signCert
		);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"EnvelopeFile.keKeyEnvelopeFile: " + "error while enveloping file."
			);
			return errno;
		}
		return errno;
	}

	/**
	 * File을 envelope하는 메소드
	 * 인출제한이 걸린 공개키 정보는 사용하지 않는다.
	 * @param keKey          	공개키의 키유도키(16바이트)
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 실패하면 음수, 에러코드
	 */
	public int keKeyEnvelopeFile(byte[] keKey, String filePathIn, String filePathOut) {

		// This overload uses codes -5001..-5003 with errMsg set, while the hashAlg overload uses
		// -1 for every check.
		if (keKey == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile: "
					+ "keKey is null");
			errno = -5001;
			errMsg =
				new String("EnvelopeFile.keKeyEnvelopeFile: "
					+ "keKey is null"
				);

			return errno;
		}
		if (filePathIn == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile: "
					+ "filePathIn is null");
			errno = -5002;
			errMsg = new String(
				"EnvelopeFile.keKeyEnvelopeFile: "
					+ "filePathIn is null"
			);

			return errno;
		}

		if (filePathOut == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile: "
					+ "filePathOut is null");
			errno = -5003;
			errMsg =
				new String(
					"EnvelopeFile.keKeyEnvelopeFile: "
						+ "filePathOut is null");

			return errno;
		}

		errno =
			xecurelib.keKeyEnvelopeFile(
				keKey,
				filePathIn.getBytes(),
				filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile: "
					+ "error while enveloping file.");
			return errno;
		}
		return errno;
	}
	/**
	 * File을 envelope하는 메소드(CMS)
	 * 인출제한이 걸린 공개키 정보는 사용하지 않는다.
	 * @param keKey          	공개키의 키유도키(16바이트)
	 * @param filePathIn	입력 파일 패스
	 * @param filePathOut	출력 파일 패스
	 * @return 성공하면 0, 실패하면 음수, 에러코드
	 */
	public int keKeyEnvelopeFile_CMS(byte[] keKey, String filePathIn, String filePathOut) {

		// This method has the same checks and codes as keKeyEnvelopeFile, but calls the CMS entry
		// point of the library.
		if (keKey == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "keKey is null");
			errno = -5001;
			errMsg =
				new String("EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "keKey is null"
				);

			return errno;
		}
		if (filePathIn == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "filePathIn is null");
			errno = -5002;
			errMsg = new String(
				"EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "filePathIn is null"
			);

			return errno;
		}

		if (filePathOut == null) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "filePathOut is null");
			errno = -5003;
			errMsg =
				new String(
					"EnvelopeFile.keKeyEnvelopeFile_CMS: "
						+ "filePathOut is null");

			return errno;
		}

		errno =
			xecurelib.keKeyEnvelopeFileCMS(
				keKey,
				filePathIn.getBytes(),
				filePathOut.getBytes()
				);

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}
		if (errno != 0) {
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"EnvelopeFile.keKeyEnvelopeFile_CMS: "
					+ "error while enveloping file.");
			return errno;
		}
		return errno;
	}
}
