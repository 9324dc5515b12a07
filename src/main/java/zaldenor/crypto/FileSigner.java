package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Wrapper over the native signing calls. errMsg is overwritten only when the library returns a
 * message, so after a success it can still hold text from an earlier call.
 */
public class FileSigner {

	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private int errno;
	private String errMsg;

	/**
	 * Set only by signFileAdd and signFileAdd_CMS; other calls leave the last value in place.
	 */
	private int nSigner;              // FileSignAdd 및 FileSignAdd_CMS 사용시 추가 서명자 수
	private String szSubject[];       // FileSignAdd 및 FileSignAdd_CMS 사용시 추가 서명자 Subject DN
	private String certPem[];         // FileSignAdd 및 FileSignAdd_CMS 사용시 추가 서명자 공인인증서 (BASE64 형식의 PEM Format)

	public FileSigner(ZaldenorConfig config)
	{
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	/**
	 * 지정된 input file에 대해 time stamp message를 첨가한다. Time Staming을 위해서는 서명되어
	 * 있어야 하며, Timestamping 서버와 연동하여 사용할 수 있다. 기본 Timestamp 연결 대기시간 값은 
	 * 30 이다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int addTimeStampMessage(String fileIn, String fileOut)
	{
		return addTimeStampMessage(fileIn, fileOut, 30);
	}

	/**
	 * 지정된 input file에 대해 time stamp message를 첨가한다. Time Staming을 위해서는 서명되어
	 * 있어야 하며, Timestamping 서버와 연동하여 사용할 수 있다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 * @param timeout Timestamping서버에 대한 연결 대기시간
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int addTimeStampMessage(String fileIn, String fileOut, int timeout)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileOut is null");

			return errno;
		}

		// The trailing 0, versus 1 in addTimeStampMessage_CMS, is the only difference between the
		// two methods. The TSA address and port come from the configuration.
		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), fileOut.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), timeout, 0);
		
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage: add_timestamp_msg data is null. error while addTimeStampMessage.");

		return errno;

	}

	/**
	 * 지정된 input file에 대해 time stamp message를 첨가한다. Time Staming을 위해서는 서명되어
	 * 있어야 하며, Timestamping 서버와 연동하여 사용할 수 있다. 기본 Timestamp 연결 대기시간 값은 
	 * 30 이다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int addTimeStampMessage_CMS(String fileIn, String fileOut)
	{
		return addTimeStampMessage_CMS(fileIn, fileOut, 30);
	}

	/**
	 * 지정된 input file에 대해 time stamp message를 첨가한다. Time Staming을 위해서는 서명되어
	 * 있어야 하며, Timestamping 서버와 연동하여 사용할 수 있다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 * @param timeout Timestamping서버에 대한 연결 대기시간
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int addTimeStampMessage_CMS(String fileIn, String fileOut, int timeout)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileOut is null");

			return errno;
		}

		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), fileOut.getBytes(), config.getTSAIp().getBytes(), config.getTSAPort(), timeout, 1);
		
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.addTimeStampMessage_CMS: add_timestamp_msg data is null. error while addTimeStampMessage.");

		return errno;
	}

	/**
	 * 서명 작업의 결과 에러 코드를 읽어온다.
	 *
	 * @return 에러 코드
	 */
	public int getLastError() { return errno; }

	/**
	 * 서명 작업의 결과 에러 메시지를 읽어온다.
	 *
	 * @return 에러 메시지
	 */
	public String getLastErrorMsg()
	{
		if (errMsg==null)
			return "";

		return errMsg;
	}

	/**
	 * 전자서명시 작성된 추가 서명자수
	 *
	 * @return 서명자수
	 */
	public int getNumberOfSigners()
	{
		return nSigner;
	}

	/**
	 * 추가된 서명자의 인증서 정보
	 *
	 * @param index 추가 서명자의 index 값 (0~9)
	 *
	 * @return 서명자에 대해 zaldenor.crypto.Certificate 인스턴스
	 */
	public Certificate getSignerCertificate(int index)
	{
		Certificate cert = null;

		if (nSigner ==0 )
			return null;

		try {
			cert = new Certificate(config, certPem[index]);
		} catch(Exception e) {}

		return cert;

	}

	/**
	 * 추가된 서명자의 DN 정보
	 *
	 * @param index 추가 서명자의 index 값 (0~9)
	 *
	 * @return 서명자의 DN
	 */
	public String getSignerSubject(int index)
	{
		if (nSigner ==0 )
			return null;

		return szSubject[index];
	}

	/**
	 * 지정된 input file에 대해 전자서명을 생성한다. 서명처리된 결과는 fileOut으로 저장되며,
	 * 서명 Attribute 방식에 의해 서명이 생성된다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int signFile(String fileIn, String fileOut)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile: fileOut is null");

			return errno;
		}

		// The third argument selects the format: 0 here for signed attributes, 1 in signFile_CMS
		// for CMS Signed Data.
		errno = xecurelib.signFile(fileIn.getBytes(),fileOut.getBytes(),0);
		
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile: error while signFile.");

		return errno;
	}

	/**
	 * 지정된 input file에 대해 전자서명을 추가한다. 추가된 서명처리된 결과는 fileOut으로 지정되며, 
	 * 서명 Attribute 방식에 의해 서명이 생성된다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int signFileAdd(String fileIn, String fileOut)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFileAdd: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFileAdd: fileOut is null");

			return errno;
		}
	
		// The native call fills these ten-slot arrays, so the copy below stops at ten entries even
		// if nSigner is larger.
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];

		errno = xecurelib.signFileMulti(fileIn.getBytes(),fileOut.getBytes(),0);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// nSigner is taken even when errno is nonzero, so the signer getters reflect whatever the
		// failed call reported.
		nSigner = xecurelib.nSigner;
		int i = 0;

		while (i<nSigner && i<10)
		{
			szSubject[i] = new String(xecurelib.szSubject[i]);
			// The post-increment follows the subject copy, so both arrays use the same index.
			certPem[i] = new String(xecurelib.certPem[i++]);
		}

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd: error while signFileAdd.");

		return errno;

	}

	/**
	 * 지정된 input file에 대해 전자서명을 추가한다. 추가된 서명처리된 결과는 fileOut으로 지정되며, 
	 * CMS Signed Data 방식에 의해 서명이 생성된다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int signFileAdd_CMS(String fileIn, String fileOut)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd_CMS: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFileAdd_CMS: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd_CMS: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFileAdd_CMS: fileOut is null");

			return errno;
		}
	
		// Same ten-slot limit as signFileAdd; the trailing 1 selects CMS Signed Data.
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];

		errno = xecurelib.signFileMulti(fileIn.getBytes(),fileOut.getBytes(),1);

		nSigner = xecurelib.nSigner;
		int i = 0;

		while (i<nSigner && i<10)
		{
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i++]);
		}

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFileAdd_CMS: error while signFileAdd.");

		return errno;

	}

	/**
	 * 지정된 input file에 대해 전자서명을 생성한다. 서명처리된 결과는 fileOut으로 저장되며,
	 * CMS Signed Data 방식에 의해 서명이 생성된다.
	 *
	 * @param fileIn input file
	 * @param fileOut output file
	 *
	 * @return 성공시 0, 에러 발생시는 에러 코드
	 */
	public int signFile_CMS(String fileIn, String fileOut)
	{
		if (fileIn == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile_CMS: fileIn is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile_CMS: fileIn is null");

			return errno;
		}

		if (fileOut == null)
		{
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile_CMS: fileOut is null");
			errno  = -1; 
			errMsg = new String("FileSigner.signFile_CMS: fileOut is null");

			return errno;
		}

		errno = xecurelib.signFile(fileIn.getBytes(),fileOut.getBytes(),1);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if( errno != 0 )
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"FileSigner.signFile_CMS: error while signFile.");

		return errno;
	}

}
