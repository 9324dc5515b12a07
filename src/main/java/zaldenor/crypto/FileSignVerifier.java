package zaldenor.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Verification runs once, in the constructor, and the results are read through the getters. The
 * original content can also be streamed or saved from the same file. After a failed verification
 * the getters may still hold whatever values the native library returned.
 */
public class FileSignVerifier {

	private ZaldenorLib verifylib = null;  // FileSignVerifier에서 사용할 ZaldenorLib 인스턴스 선언
	private ZaldenorConfig config = null;  // FileSignVerifier에서 사용할 ZaldenorConfig 인스턴스 선언
	private String fileName = null;      // 서명된 파일의 이름 저장
    private byte []signed_msg = null;    // 파일을 포함하는 서명된 메시지를 저장할 변수
	private Certificate signer_cert = null;    // 서명자의 Certificate을 저장할 zaldenor.crypto.Certificate 인스턴스에 대한 참조변수
	
	private int errno;       // FileSignVerifier에서 사용하는 에러코드를 저장할 errno 변수
	private String errMsg = null;    // FileSignVerifier에서 사용하는 에러 메시지를 저장할 errMsg 변수
	private String userid;           // 서명자의 사용자 ID를 저장할 변수
	private String operatorId;       // 서명을 검증 하고자 하는 사용자의 ID 저장할 변수
	private String cadn_list;        // 기관지정서명에서 허용하는 인증기관의 DN List
	private String timestamp_time;   // 메시지에 포함된 Timestamp 객체의 시간을 저장할 변수
	private String timestamp_accuracy; // 메시지에 포함된 Timestamp 객체의 정확도를 저장할 변수
	private String signedAttr_signTime;// 서명 Attribute에 서명시간 정보가 포함된 경우에 서명시간 정보를 저장할 변수

	/**
	 * Positioned at the first byte of the original content once resetRead has parsed the header.
	 * It is null until the first read or header getter.
	 */
	private FileInputStream in = null;
	private String orgFileName = null;
	/**
	 * Stays -1 until a header has been parsed.
	 */
	private long orgFileLen = -1;
	private Date orgFileDate = null;
	
    /**
     * FileSignVerifier 클래스의 생성자. 서명된 데이터에 대한 서명검증과 서명자의 Certificate, UserID, TSA Timestamp 등의 정보를 취득한다.
     *
     * @param conf ZaldenorConfig 인스턴스에 대한 참조변수
     * @param fileName 서명된 파일명
     */
    public FileSignVerifier(ZaldenorConfig conf, String fileName) {
        this.config = conf;  // ZaldenorConfig 인스턴스에 대한 참조변수 설정
		this.fileName = fileName;  // 서명된 파일의 이름 저장
		this.operatorId = "internet";
		this.cadn_list = "";
		verifylib = new ZaldenorLib(conf);  // ZaldenorLib 인스턴스 생성
		// Failures are not thrown; callers must check getLastError after construction.
		verifyFile();   // 메시지에 대한 서명 검증 작업 수행
    }

    /**
     * FileSignVerifier 클래스의 기관지정서명서버 연동을 위한 생성자. 서명된 데이터에 대한 서명검증과 서명자의 Certificate, UserID, TSA Timestamp 등의 정보를 취득한다.
     *
     * @param conf ZaldenorConfig 인스턴스에 대한 참조변수
	 * @param fileName 서명된 파일명
     * @param cadn_list 기관지정서명에서 허용하는 인증기관의 DN List
     * @param operatorId 기관지정서명서버에서 사용자 허용IP의 유효성을 판단하기 위하여 사용함.
     */
    public FileSignVerifier(ZaldenorConfig conf, String fileName, String cadn_list, String operatorId) {
        this.config = conf;  // ZaldenorConfig 인스턴스에 대한 참조변수 설정
		this.fileName = fileName;  // 서명된 파일의 이름 저장
		// Null and empty inputs are normalized here, to empty and to "internet", so verifyFile
		// never calls getBytes on null.
		if (cadn_list == null || cadn_list.equals(""))
			{ this.cadn_list = ""; }
		else
			{ this.cadn_list = cadn_list; }
		if (operatorId == null || operatorId.equals(""))
			{ this.operatorId = "internet"; }
		else
			{ this.operatorId = operatorId; }
		verifylib = new ZaldenorLib(conf);  // ZaldenorLib 인스턴스 생성
		verifyFile();   // 메시지에 대한 서명 검증 작업 수행
    }
	
	/**
	 * Reads one tag byte. End of stream is reported as a format error rather than as -1.
	 */
	private int getASNType(FileInputStream in) throws IOException
	{
		int t = in.read();
		if (t < 0)
		{
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		}
		return t;
	}

	/**
	 * Decodes a DER length. A byte below 0x80 is the length itself. 0x81 to 0x87 give the count of
	 * big-endian length bytes that follow; for example 0x82 0x01 0x00 gives 256. 0x80 and more
	 * than seven length bytes are rejected, which keeps the result within a long.
	 */
	private long getASNValueSize(FileInputStream in) throws IOException
	{
		long size = 0;
		int s = in.read();
		if (s < 0)
		{
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		} else if (s < 128)
		{
			size = s;
		} else if (s >= 0x80)
		{
			int i = s - 0x80;
			int c = 0;
			if (i <=7 && i != 0)
			{
				// i is decremented before the shift, so the first byte read gets the highest shift
				// and the last gets none.
				while((i--)>0)
				{
					c = in.read();
					if (c < 0)
					{
						throw new IOException("Illegel File Sign Format : ["+fileName+"]");
					}
					size += ((long)c) << (8*i);
				}
			} else
			{
				throw new IOException("Illegel File Sign Format : ["+fileName+"]");
			}
		}
		return size;
	}

    /**
     * 서명검증 작업의 결과 에러 코드를 리턴한다.
     *
     * @return 서명검증 작업시 발생한 오류코드 리턴한다.
     */
    public int getLastError() { 
		return errno;
    }

    /**
     * 서명검증 작업의 결과 에러 메시지를 리턴한다.
     *
     * @return 서명검증 작업시 발생한 오류 메시지 리턴한다.
     */
    public String getLastErrorMsg() {
        if (errMsg==null) { return ""; }
        return errMsg;
    }

	/**
	 * These getters open the file only on first use. Once a stream exists they return the values
	 * parsed then and do not move the read position.
	 */
	public Date getOrgFileDate() throws IOException
	{
		if (in == null)
		{
			resetRead();
		}
		return orgFileDate;
	}

	public long getOrgFileLength() throws IOException
	{
		if (in == null)
		{
			resetRead();
		}
		return orgFileLen;
	}

	public String getOrgFileName() throws IOException
	{
		if (in == null)
		{
			resetRead();
		}
		return orgFileName;
	}

    /**
     * 서명 속성에 포함된 서명시간을 리턴한다.
     *
     * @return 서명검증 작업시 검증한 서명 속성 속성에 포함된 서명생성시간
     */
    public String getSignTimeMsg() {
		if (signedAttr_signTime == null) { return ""; }
		return signedAttr_signTime;
    }

    /**
     * 서명검증 작업시 검증된 서명자의 인증서를 리턴한다.
     *
     * @return 서명 헤더에 포함된 서명자의 인증서에 대한 Certificate 개체
     */
    public Certificate getSignerCertificate() {
        return signer_cert;
    }

    /**
     * 서명검증 작업시 발생된 Timestamp의 오차값을 리턴한다.
     *
     * @return 서명검증 작업시 검증된 Timestamp의 오차범위
     */
    public String getTimeStampAccuracy() {
        if (timestamp_accuracy==null) { return ""; }
        return timestamp_accuracy;
    }

    /**
     * 메시지에 포함된 Timestamp 객체의 시간 정보를 리턴한다.
     *
     * @return 서명검증 작업시 검증한 서명에 Timestamp 를 요청한 Timestamp 정보
     */
    public String getTimeStampMsg() {
        if (timestamp_time==null) { return ""; }
        return timestamp_time;
    }

	/**
	 * Expects the 13-byte form YYMMDDHHMMSSZ. Years below 50 map to 20xx and the rest to 19xx, so
	 * 49 becomes 2049 and 50 becomes 1950. The 13th byte is read but not parsed, and the time is
	 * always taken as GMT.
	 */
	private Date getUTCTime(FileInputStream in) throws IOException
	{
		byte[] buf = new byte[13];
		if (in.read(buf) != 13)
		{
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		}
		int tmp;
		tmp = Integer.parseInt(new String(buf,0,2));
		tmp = tmp < 50 ? 2000+tmp : 1900+tmp;
		int year = tmp;
		int month = Integer.parseInt(new String(buf, 2, 2));
		int day = Integer.parseInt(new String(buf, 4, 2));
		int hour = Integer.parseInt(new String(buf, 6, 2));
		int minute = Integer.parseInt(new String(buf, 8, 2));
		int second = Integer.parseInt(new String(buf, 10, 2));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The text month is 1-based while Calendar months are 0-based.
		cal.set(year,month-1,day,hour,minute,second);
		// getInstance starts from the current time, so its milliseconds must be cleared.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

    /**
     * 서명의 검증시에 검증된 서명자의 사용자 ID를 리턴한다.
     *
     * @return 서명자의 사용자 ID
     */
    public String getUserID() {
        if (userid==null) { return ""; }
        return userid;
    }

	
	/**
	 * Returns content bytes until end of file; it does not stop at orgFileLen.
	 */
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

    public int read(byte[] b, int off, int len) throws IOException 
	{
		if (in == null)
		{
			resetRead();
		}
		return in.read(b,off,len);
    }

	/**
	 * Closes any earlier stream and reopens the file. It then walks the header: a first element
	 * whose value is skipped, a 0x0C element holding the original name, a 0x17 element with the
	 * date, and a 0x04 tag whose length is the original size. The stream is left at the first
	 * content byte.
	 */
	public void resetRead() throws IOException
	{
		if (in != null)
			{ in.close(); }
		try
		{
			in = new FileInputStream(fileName);
		} catch(FileNotFoundException fe)
		{
			throw new IOException("File not found : ["+fileName+"]");
		}
		
		getASNType(in);
		long signSize = getASNValueSize(in);
		// A short skip is treated as a truncated header.
		if (in.skip(signSize) != signSize)
		{
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		}
		if (getASNType(in) != 0x0C)
		{
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		}
		long nameLength = getASNValueSize(in);
		byte[] buf = new byte[(int)nameLength];
		if (in.read(buf) == nameLength)
		{
			orgFileName = new String(buf, "UTF-8");
			if (getASNType(in) != 0x17)
			{
				throw new IOException("Illegel File Sign Format : ["+fileName+"]");
			}
			// This length is ignored; getUTCTime always consumes 13 bytes.
			getASNValueSize(in);
			orgFileDate = getUTCTime(in);
			if (getASNType(in) != 0x04)
			{
				throw new IOException("Illegel File Sign Format : ["+fileName+"]");
			}
			// Only the length of the 0x04 element is read; its value is the content that read
			// returns.
			orgFileLen = getASNValueSize(in);
		} else {
			throw new IOException("Illegel File Sign Format : ["+fileName+"]");
		}
	}

	/**
	 * resetRead runs first, so the copy starts at the content even after earlier reads. Returns
	 * false when the byte count differs from the header length, and the written file is left in
	 * place.
	 */
	public boolean saveFile(String fileName, boolean overwrite) throws IOException 
	{
		resetRead();
		File file = new File(fileName);
		FileOutputStream out = null;
		if (file.exists())
		{
			if (file.isDirectory())
			{
				throw new IOException("Can't create file. ["+fileName+"] is directory.");
			} 
			if (overwrite)
			{
				// Deleting first lets createNewFile succeed for an existing file.
				file.delete();
				if (!file.createNewFile())
				{
					throw new IOException("Can't create file["+fileName+"].");
				}
			} else {
				throw new IOException("["+fileName+"] already exists.");
			}
		} else {
			if (!file.createNewFile())
			{
				throw new IOException("Can't create file["+fileName+"].");
			}
		}
		out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		int nRead = 0;
		long total = 0;
		try
		{
			while ((nRead = read(buf)) > 0)
			{
				total += nRead;
				out.write(buf, 0, nRead);
			}
		} finally
		{
			out.close();
		}
		// Set after close, because writing would change the modification time again.
		file.setLastModified(getOrgFileDate().getTime());
		if (total != orgFileLen)
		{
			return false;
		}
		return true;
	}

	/**
	 * Only the last path component of the stored name is kept, so the file is written relative to
	 * the working directory.
	 */
	public boolean saveFile(boolean overwrite) throws IOException 
	{
		if (in == null)
			{ resetRead(); }
		return saveFile(new File(orgFileName).getName(), overwrite);
	}

    /**
     * 서명된 데이터에 대한 실제 서명검증 작업을 수행하는 메소드로, 입력된 서명 데이터에 대한 서명검증, 서명자의 Certificate, UserID, TSA Timestamp 등의 정보를 취득한다.
     */	
	private void verifyFile() {
		String keydbDir;
		byte []raHost, privateRaAddr, privateSrvCertFN, privateSrvKeyFN, privateRaCertFN;

		keydbDir = config.getKeydbDir();  // 서버의 Keydb 경로 저장
		// Clears any earlier error so the errno read below reflects only this run.
		verifylib.errno = 0;
		if (keydbDir == null) {
				// KeyDB Directory가 설정되어 있는지 점검
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf");
			// -3010 marks a missing required configuration setting.
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return;
		}
			
		if (config.getCertPolicy() == null) {
				//  인증서 정책 설정 여부 점검
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return;
		}
			
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : raHost value is null.");
			// Unset optional settings are passed to the native call as a single space rather than
			// null.
			raHost = new String(" ").getBytes();
		} else raHost = config.getRaHost().getBytes();
			
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaAddr value is null.");
			privateRaAddr = new String(" ").getBytes();
		} else privateRaAddr = config.getPrivateRaAddr().getBytes();
			
		if (config.getPrivateSrvCertFN() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvCertFN value is null.");
			privateSrvCertFN = new String(" ").getBytes();
		} else privateSrvCertFN = config.getPrivateSrvCertFN().getBytes();

		if (config.getPrivateSrvKeyFN() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvKeyFN value is null.");
			privateSrvKeyFN = new String(" ").getBytes();
		} else privateSrvKeyFN = config.getPrivateSrvKeyFN().getBytes();

		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaCertFN value is null.");
			privateRaCertFN = new String(" ").getBytes();
		} else privateRaCertFN = config.getPrivateRaCertFN().getBytes();

		signed_msg = verifylib.getSignedDataFromFile(fileName.getBytes());

		errno = verifylib.errno;
		if (errno != 0)
		{
			errMsg = new String(verifylib.errMsg);
			return;
		}

		// One-slot holder that the native call fills at index 0 with the signing time, read back
		// below.
		verifylib.signedAttr_signTime = new byte[1][];
		errno = verifylib.verifyFile( fileName.getBytes(), signed_msg, keydbDir.getBytes(), raHost, config.getRaPort(), config.getCertPolicy().getBytes(), privateRaAddr, config.getPrivateRaPort(), privateSrvCertFN, privateSrvKeyFN, privateRaCertFN, operatorId.getBytes(), cadn_list.getBytes());
		
		
			// The values below are copied whatever errno is.
			if (errno != 0) {
				// Message Signature를 검증하는 중 Error 발생한 경우
			errMsg = new String(verifylib.errMsg);
		}
					
		if (verifylib.signer_pem != null)   // 검증한 메시지의 서명자 인증서 확인 
		try {
			signer_cert = new Certificate(config, verifylib.signer_pem);  // 서명자 인증서의 Certificate 객체 생성 
		} catch(Exception e) {}
		
		if (verifylib.userid != null)
			userid = new String(verifylib.userid);  // 서명자의 UerID 정보 설정 
		if (verifylib.timestamp_time != null)
			timestamp_time = new String(verifylib.timestamp_time);      // 메시지 Timestamp를 추출해서 시간정보 설정 
		if (verifylib.timestamp_accuracy != null)
			timestamp_accuracy = new String(verifylib.timestamp_accuracy);  // 메시지 Timestamp 검증시 발생한 오차한계를 저장 
		if (verifylib.signedAttr_signTime != null && verifylib.signedAttr_signTime[0] != null)
			signedAttr_signTime = new String(verifylib.signedAttr_signTime[0]);  // 메시지에 포함된 서명 속성에 포함된 서명시간 정보를 저장 
	}


}
