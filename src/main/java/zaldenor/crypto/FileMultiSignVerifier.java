package zaldenor.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Verification runs inside the constructor. Callers check getLastError before reading the signer
 * arrays or the verified message.
 */
public class FileMultiSignVerifier {
	/**
	 * Zaldenor Lib 클래스, 
	 * Lib Call을 위로 보내기 위한 Wrapper Class 이다.
	 */
	private ZaldenorLib xecurelib;  
	/**
	 *  설정 정보를 가지는 객체 
	 */
	private ZaldenorConfig config;
	private byte[] signed_msg;
	private String fileName;
	/**
	 *  Certificate
	 *  사용자 인증서를 나타내는 객체
	 */
	private Certificate signer_cert;
	/**
	 *  결과데이터 
	 */
	private byte[] verified_msg; 
	/**
	 *  함수의 결과값. 
	 */
	private int errno;
	/**
	 *  함수 실패시 에러메세지 String 
	 */
	private String errMsg;
	/**
	 * Signer results are indexed by signer with room for 10 entries. Only the first nSigner
	 * entries are filled.
	 */
	String[] Subject;
	String[] CertPem;
	String[] signedAttr_signTime;
	int nSigner;
	
	/**
	 * verifyOption 0 means the signature file holds everything. 1 means split sign data with PEM
	 * certificates, and 2 means split sign data with DER certificates.
	 */
	int verifyOption = 0;
	String[]	certPemIn = null;
	byte[][]  certDerIn = null;	
	byte[] splitedSignData = null;
	
	/**
	 *  원본 파일스트림 
	 */
	private FileInputStream in = null;
	/**
	 *  파일이름 
	 */
	private String orgFileName = null;
	/**
	 *  파일크기 
	 */
	private long orgFileLen = -1;
	/**
	 *  파일생성시간
	 */
	private java.util.Date orgFileDate = null;
	/**
	 * 생성자 
	 * @param _config		설정정보
	 * @param _fileName	전자서명 파일 패스
	 */
	public FileMultiSignVerifier(ZaldenorConfig _config, String _fileName) {
		config	= _config;
		fileName = _fileName;
		xecurelib = new ZaldenorLib(_config);
		verifyFileMulti();
	}
	
	public FileMultiSignVerifier(ZaldenorConfig _config, byte[] _splitedSignData, String _fileName, String[]	_certPemIn ) {
		config	= _config;
		fileName = _fileName;
		certPemIn = _certPemIn;
		splitedSignData = _splitedSignData;
		verifyOption = 1;
		xecurelib = new ZaldenorLib(_config);
		verifyFileMultiS();
	}
	
	public FileMultiSignVerifier(ZaldenorConfig _config, byte[] _splitedSignData, String _fileName, byte[][]	_certDerIn ) {
		config	= _config;
		fileName = _fileName;
		certDerIn = _certDerIn;
		splitedSignData = _splitedSignData;
		verifyOption = 2;
		xecurelib = new ZaldenorLib(_config);
		verifyFileMultiS();
	}
	
	/**
	 * 항목값을 읽는 메서드 
	 * @param in				입력 스트림 
	 * @return 				항목값 
	 * @throws IOException	
	 */
	private int getASNType(InputStream in) throws IOException {
		int b;
		if ((b = in.read()) < 0) {
			throw new IOException(
				"Illegel File Sign Format : ["
					+ fileName
					+ "]");
		}
		return b;
	}
	/**
	 * 항목 크기값을 읽는 메서드 
	 * @param in				입력 스트림 
	 * @return 				항목 크기값 
	 * @throws IOException	
	 */
	private long getASNValueSize(InputStream in) throws IOException {
		int b, n;
		long ret = 0;
		if ((b = in.read()) < 0) {
			throw new IOException(
				"Illegel File Sign Format : ["
					+ fileName
					+ "]");
		} else if (b < 0x80) {
			return b;
		}
		// This reads a DER length. A first byte below 0x80 is the length itself. Otherwise its low
		// 7 bits give the count of big-endian length bytes that follow, e.g. 0x82 0x01 0x2C gives
		// 300. 0x80 and counts above 7 are rejected, so the result fits in a positive long.
		if ((n = (b - 0x80)) > 7 || (n == 0)) {
			throw new IOException(
				"Illegel File Sign Format : ["
					+ fileName
					+ "]");
		}
		while (n-- > 0) {
			if ((b = in.read()) < 0) {
				throw new IOException(
					"Illegel File Sign Format : ["
						+ fileName
						+ "]");
			}
			// n has already been decremented, so the first byte read is shifted by 8*(count-1).
			ret += ((long) b) << (8 * n);
		}
		return ret;
	}
	/**
	 * 에러코드를 리턴하는 메소드
	 * @return 에러코드
	 *         0이면 성공
	 *         0이 아니면 실패
	 */
	public int getLastError() {
		return errno;
	}
	/**
	 * 에러메세지를 읽어오는 메소드
	 * @return 에러메세지를 포함한 String 객체, 즉 스트링 내용이 에러메세지
	 */
	public String getLastErrorMsg() {
		if(errMsg == null)	return "";
		else			return errMsg;
	}
	/**
	 * 서명자 수 를 읽어오는 메소드
	 * @return 서명자 수
	 */
	public int getNumberOfSigner() {
		return nSigner;
	}

	/**
	 * 파일생성시간을 읽어오는 메서드 
	 * @return	파일 생성시간 
	 * @throws IOException
	 */
	public java.util.Date getOrgFileDate() throws IOException {
		// The header is parsed lazily. The first call to a header getter opens the stream through
		// resetRead.
		if (in == null) {
			resetRead();
		}
		return orgFileDate;
	}
	/**
	 * 파일크기를 읽어오는 메서드 
	 * @return	파일 크기 
	 * @throws IOException
	 */
	public long getOrgFileLength() throws IOException {
		if (in == null) {
			resetRead();
		}
		return orgFileLen;
	}
	/**
	 * 파일이름을 읽어오는 메서드 
	 * @return	파일 이름 
	 * @throws IOException
	 */
	public String getOrgFileName() throws IOException {
		if (in == null) {
			resetRead();
		}
		return orgFileName;
	}
	/**
	 * 서명시간을 읽어오는 메서드 
	 * @return	서명시간 
	 */
	public String getSignTimeMsg(int nCerti_idx) {
		if(signedAttr_signTime != null && signedAttr_signTime[nCerti_idx] != null)	return signedAttr_signTime[nCerti_idx];
		else									return "";
	}
	/**
	 * 서명자 인증서 정보를 받아오는 메서드 
	 * @return	서명자 인증서 
	 */
	public Certificate getSignerCertificate(int nCerti_idx) {
		// Any failure while building the Certificate, including an empty or out-of-range slot,
		// yields null instead of an exception.
		try
		{
			signer_cert = new Certificate(config, this.CertPem[nCerti_idx]);
		}catch(Exception e){ signer_cert = null; }
		return signer_cert;
	}
	/**
	 * 서명자 인증서 정보를 받아오는 메서드 
	 * @return	서명자 인증서 String 형태
	 */
	public String getSignerCertificateS(int nCerti_idx) {
		return this.CertPem[nCerti_idx]; 
	}
	/**
	 * 서명사 대표자 정보를 읽어오는 메소드
	 * @return 서명자 대표명을 담고 있는 String 객체
	 */
	public String getSignerSubject(int nCerti_idx) {
		return this.Subject[nCerti_idx];	
	}

	/**
	 * 전자서명시간 값을 받아오는 메서드 
	 * @param in				입력 스트림 
	 * @return 				항목값 
	 * @throws IOException	
	 */
	private Date getUTCTime(InputStream in) throws IOException {
		// A UTCTime value is YYMMDDhhmmss plus one trailing byte, and that trailing byte is not
		// parsed. The time is taken as GMT.
		byte[] b = new byte[13];
		if (in.read(b) != 13) {
			throw new IOException(
				"Illegel File Sign Format : ["
					+ fileName
					+ "]");
		}
		int n = Integer.parseInt(new String(b, 0, 2));
		// A two-digit year below 50 gets 2000 added, and any other year gets 1900 added.
		if (n < 50) {
			n += 2000;
		} else {
			n += 1900;
		}
		int month = Integer.parseInt(new String(b, 2, 2));
		int date = Integer.parseInt(new String(b, 4, 2));
		int hour = Integer.parseInt(new String(b, 6, 2));
		int min = Integer.parseInt(new String(b, 8, 2));
		int sec = Integer.parseInt(new String(b, 10, 2));
		
		java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		// Calendar months are zero-based. Milliseconds are cleared because getInstance starts from
		// the current time.
		cal.set(n, month-1, date, hour, min, sec);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	/**
	 * 검증된 메세지를 받아오는 메소드
	 * @return 검증된 메세지를 담고 있는 byte array
	 */
	public byte[] getVerifiedMsg() {
		return verified_msg;
	}
	/**
	 * 검증된 메세지를 받아오는 메소드
	 * @return 검증된 메세지를 담고 있는 String 객체
	 */
	public String getVerifiedMsg_Text() {
		if (verified_msg == null)
			return null;
		return new String(verified_msg);
	}
	/**
	 * 원본 파일스트림으로 부터 데이터를 바이트 배열로 읽혀오는 함수 
	 * @param b             				바이트 배열 
	 * @return	읽은 길이(바이트)
	 * @throws IOException
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	/**
	 * 원본 파일스트림으로부터 데이터를 읽혀오는 함수 
	 * @param b             				바이트 배열 
	 * @param off	배열 내 시작 위치
	 * @param len 읽을 최대 길이(바이트)
	 * @return	읽은 길이(바이트)
	 * @throws IOException
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (in == null) {
			resetRead();
		}
		return in.read(b, off, len);
	}
	/**
	 * 원본 파일스트림 현재위치를 초기화 하는 메서드 
	 * @throws IOException
	 */
	public void resetRead() throws IOException {
		// This closes any open stream and re-parses the header, so reading starts over at the
		// beginning.
		if (in != null) {
			in.close();
		}
		try {
			in = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			throw new IOException("File not found : [" + fileName + "]");
		}
		// For the split options the header comes from splitedSignData, so `in` stays at offset 0
		// and read() returns the whole file. For option 0, `in` is left just past the tag-4
		// length, at the start of the content.
		InputStream tempIn = null;	
		if(verifyOption == 0)
			tempIn = in;
		else																								// S-Verify
			tempIn = new ByteArrayInputStream(splitedSignData);		
		// The first element (tag, length, body) is skipped whole. After it come tag 12 (UTF-8 file
		// name), tag 23 (signing time) and, for option 0, tag 4, whose length is the content size.
		getASNType(tempIn);
		long len = getASNValueSize(tempIn);
		if (tempIn.skip(len) != len) { 
			throw new IOException("Illegel File Sign Format : [sign data length]");
		}
		if (getASNType(tempIn) != 12) { 
			throw new IOException("Illegel File Sign Format : [file name tag]");
		}
		len = getASNValueSize(tempIn);
		byte[] b = new byte[(int) len];
		if (tempIn.read(b) != len) {
			throw new IOException("Illegel File Sign Format : [file name length]");
		}
		orgFileName = new String(b, "UTF-8");
		if (getASNType(tempIn) != 23) {
			throw new IOException("Illegel File Sign Format : [UTC Time tag]");
		}
		// This consumes the length so the stream sits on the time bytes.
		len = getASNValueSize(tempIn);
		orgFileDate = getUTCTime(tempIn);
		
		if(verifyOption == 0)
		{
			if (getASNType(tempIn) != 4) {
				throw new IOException("Illegel File Sign Format : [file tag]");
			}
			orgFileLen = getASNValueSize(tempIn);
		}
		else																														// S-Verify
		{
			// For split data the content size is the file's size on disk.
			File f = new File(fileName);
			orgFileLen  = f.length();
		}
	}
	/**
	 * 원본 파일을 저장하는 메서드(외부파일)
	 * @param path				저장할 파일 경로  
	 * @param overwrite	    overwrite여부 
	 * @return 저장완료여부
	 * @throws IOException
	 */
	public boolean saveFile(String path, boolean overwrite)	throws IOException {

		// resetRead runs first so the copy always starts at the first content byte, even after
		// earlier reads.
		resetRead();
		File f = new File(path);
		if (f.exists()) {
			if (f.isDirectory()) {
				throw new IOException(
					"Can't create file. ["
						+ path
						+ "] is directory.");
			} else if (overwrite) {
				f.delete();
				if (!f.createNewFile()) {
					throw new IOException(
						"Can't create file["
							+ path
							+ "].");
				}
			} else {
				throw new IOException("[" + path + "] already exists.");
			}
		} else {
			if (!f.createNewFile()) {
				throw new IOException(
					"Can't create file["
						+ path
						+ "].");
			}
		}
		FileOutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[4096];
		long tot = 0;
		int n = 0;
		try {
			while ((n = read(buf)) > 0) {
				tot += n;
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
		
		// The saved file's modification time is set to the signing time taken from the header.
		f.setLastModified(getOrgFileDate().getTime());

		// The method returns true only when the number of copied bytes equals the recorded content
		// length.
		return tot == orgFileLen;
	}
	/**
	 * 원본 파일을 저장하는 메서드(원본 파일이름으로 저장)
	 * @param overwrite	    overwrite여부 
	 * @return 저장완료여부
	 * @throws IOException
	 */
	public boolean saveFile(boolean overwrite)
		throws IOException {
		if (in == null) {
			resetRead();
		}
		// Only the last name component of the signed file name is used, so the file is written
		// relative to the working directory.
		return saveFile(new File(orgFileName).getName(), overwrite);
	}
	/**
	 * 전자서명 검증하는 메소드
	 */
	private void verifyFileMulti() {
		/*
		 * 결과값(errno)을 0으로 초기화 
		 */

		xecurelib.errno = 0;
		// Fresh arrays of 10 are set on the library object before each run, and the loop below
		// reads signer results from them.
		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];

		signed_msg = xecurelib.getSignedDataFromFile(fileName.getBytes());
		
		// xecurelib.errno was zeroed above, so a code left over from an earlier call is not taken
		// as this one's result.
		errno = xecurelib.errno;
		if(errno != 0) {
			this.errMsg = new String(xecurelib.errMsg);
			return;
		}
		/*
		 * 전자서명 검증 
		 */
		
		errno = xecurelib.verifyFileMulti(
			fileName.getBytes(), 
			signed_msg);
		if (errno != 0) {
			errMsg = new String(xecurelib.errMsg);
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"FileMultiSignVerifier.verifyFileMulti: "
					+ "error while verifyFileMulti.");
			return;
		}
			
		nSigner = xecurelib.VerifynSigner;
		for(int i = 0 ; i < nSigner; i++) {
			this.Subject[i] = new String(xecurelib.szVerifySubject[i]);	
			this.CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);	
			// A signing time is optional per signer, and a missing one makes getSignTimeMsg return
			// an empty string.
			if(xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[i] != null)
				signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);	
		}
	}
	private void verifyFileMultiS() {

		
		// Null split data throws out of the constructor after logging, before any result arrays
		// are allocated.
		if(this.splitedSignData == null)
		{
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"FileMultiSignVerifier.verifyFileMultiS: splitedSignData value is null.");
			throw new NullPointerException("splitedSignData value is null.");
		}

		
		/*
		 * 결과값(errno)을 0으로 초기화 
		 */
		xecurelib.errno = 0;
		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][];
		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];

		SplitFileSign sign = new SplitFileSign(config); 
		
		// The split data and the caller's certificates are merged back into a full signed message
		// before verification.
		if(verifyOption == 1)
			signed_msg = sign.mergeSign(splitedSignData, certPemIn);					// S-Verify(외부파일)
		else
			signed_msg = sign.mergeSign(splitedSignData, certDerIn);					// S-Verify(외부파일)
		
		errno = sign.getLastError();
		if(errno != 0 || signed_msg == null) {
			this.errMsg = sign.getLastErrorMsg();
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"FileMultiSignVerifier.verifyFileMultiS: error while mergeSign. ["
					+ errno+":"+errMsg+"]");

			return;
		}

					
		/*
		 * 전자서명 검증 
		 */
		errno = xecurelib.verifyFileMultiS(
			fileName.getBytes(), 
			signed_msg);
		if (errno != 0) {
			errMsg = new String(xecurelib.errMsg);
			ZaldenorLog.write(
				config,
				ZaldenorLog.LOG_WARNING,
				"FileMultiSignVerifier.verifyFileMultiS: "
					+ "error while verifyFileMultiS.");
			return;
		}
			
		nSigner = xecurelib.VerifynSigner;
		for(int i = 0 ; i < nSigner; i++) {
			this.Subject[i] = new String(xecurelib.szVerifySubject[i]);	
			this.CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);	
			if(xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[i] != null)
				signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);	
		}
	}	
}
