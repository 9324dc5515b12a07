/*
 * Splits signed files into signature data plus the original file, and merges them back, by calling
 * ZaldenorLib. split collects certificates in the form chosen by certOpt. It then reads a
 * timestamp from the returned signature data and applies it as the restored file's modification
 * time. merge first builds the signature data through mergeSign, then has the library write the
 * signed file. It also reads the original name and time by walking a short DER prefix of the
 * signature data by hand. Library failures copy the library's errno and errMsg; parse failures set
 * 72200.
 */
package zaldenor.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Signed Data를 File과 Sign Data로 분리/병합해준다.
 */
public class SplitFileSign {
	private ZaldenorConfig config;
	private ZaldenorLib	zaldenorLib;
	private String		signedMsg;
	private String		splitSignedMsg;
	private byte[][]	certDer		= null;
	private String[]	certPem		= null;
	private int			nCert		= 0;
	private int			errCode		= 0;
	private String		errMsg		= null;

	/**
	 * Selects how split returns certificates: none, PEM strings in certPem, or raw bytes in
	 * certDer.
	 */
	public final static int CERT_OPT_NONE	= 0, CERT_OPT_PEM = 1, CERT_OPT_DER = 2;

	public SplitFileSign(ZaldenorConfig config) {
		zaldenorLib = new ZaldenorLib(config);
		this.config = config;
	}

	private int getASNType(InputStream in) throws IOException {
		// Returns the next byte as the tag; end of stream means truncated data.
		int i = 0;
		if ((i = in.read()) < 0)
			throw new IOException("Illegel File Sign Format");
		return i;
	}

	/**
	 * Decodes a DER length. A byte below 0x80 is the length itself. Otherwise the low bits give
	 * the count of following big-endian length bytes, and 1 to 7 are accepted so the value fits in
	 * a long.
	 */
	private long getASNValueSize(InputStream in) throws IOException {
		int i = 0;
		if ((i = in.read()) < 0)
			throw new IOException("Illegel File Sign Format");
		if (i < 0x80)
			return i;

		int	byteCount	= i - 0x80;

		if (byteCount > 7 || byteCount == 0)
			throw new IOException("Illegel File Sign Format");

		long sizeValue	= 0;
		// Example: bytes 0x82 0x01 0x2C give byteCount 2, then 0x01<<8 = 256 plus 0x2C<<0 = 44,
		// for a length of 300.
		while (byteCount-- > 0) {
			if ((i = in.read()) < 0)
				throw new IOException("Illegel File Sign Format");
			sizeValue += (long)i << ( 8 * byteCount );
		}
		return sizeValue;
	}

	public byte[][] getDerCertificates() {
		return certDer;
	}

	public int getLastError() {
		return errCode;
	}

	public String getLastErrorMsg() {
		return errMsg == null ? "" : errMsg;
	}

	public int getNumberOfCertificates() {
		return nCert;
	}

	/**
	 * Expects the data to start with an element whose tag is not checked and whose body is skipped
	 * whole, followed by a UTF8String (tag 0x0C) that holds the name; returns null on any
	 * mismatch.
	 */
	public String getOrgFileName(byte[] signedFileData) {
		InputStream in = new ByteArrayInputStream(signedFileData);
		String retVal = null;

		try {
			getASNType(in);
			long len = getASNValueSize(in);
			// A short skip means the data ends inside the first element.
			if (in.skip(len) != len)
				throw new IOException();

			//UTF8 String의 Tag는 0x0C로 체크한다.
			if (getASNType(in) != 0x0C)
				throw new IOException();

			len = getASNValueSize(in);
			// Rejects a length larger than the bytes left before the buffer is allocated.
			if (len > in.available())
				throw new IOException();

			// 원본파일명을 읽어온다.
			byte[] nameBuffer = new byte[(int)len];
			if (in.read(nameBuffer) != len)
				throw new IOException();

			retVal = new String(nameBuffer, "UTF-8");
		}
		catch (IOException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.getOrgFileName: Illegel File Sign Format");
			errCode = 72200;
			errMsg = "Illegel File Sign Format";
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Walks the same layout as getOrgFileName: it skips the first element and the name, then
	 * expects a UTCTime (tag 0x17) holding the time.
	 */
	public Date getOrgTime(byte[] signedFileData) {
		InputStream in = new ByteArrayInputStream(signedFileData);
		Date retVal = null;

		try {
			getASNType(in);
			long len = getASNValueSize(in);
			if (in.skip(len) != len) {
				throw new IOException();
			}

			//UTF8 String의 Tag는 0x0C로 체크한다.
			if (getASNType(in) != 0x0C)
				throw new IOException();

			len = getASNValueSize(in);
			if (in.skip(len) != len)
				throw new IOException();

			if (getASNType(in) != 0x17)
				throw new IOException();

			// The length is read only to move past it; getUTCTime always reads a fixed 13 bytes.
			len = getASNValueSize(in);
			retVal = getUTCTime(in);
		}
		catch (IOException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.getOrgFileName: Illegel File Sign Format");
			errCode = 72200;
			errMsg = "Illegel File Sign Format";
			retVal = null;
		}

		return retVal;
	}

	public String[] getPemCertificates() {
		return certPem;
	}

	/**
	 * Parses the 13-byte UTCTime form YYMMDDHHMMSS plus a final byte that is read but not parsed,
	 * as GMT. A non-digit character raises NumberFormatException, which is not an IOException and
	 * so passes up to the caller.
	 */
	private Date getUTCTime(InputStream in) throws IOException {
		byte[] timeData = new byte[13];

		if (in.read(timeData) != 13) {
			throw new IOException("Illegel File Sign Format");
		}
		int year = Integer.parseInt(new String(timeData, 0, 2));
		// Two-digit years pivot at 50: 49 becomes 2049 and 50 becomes 1950.
		if (year < 50) {
			year += 2000;
		}
		else {
			year += 1900;
		}
		int month = Integer.parseInt(new String(timeData, 2, 2));
		int day = Integer.parseInt(new String(timeData, 4, 2));
		int hour = Integer.parseInt(new String(timeData, 6, 2));
		int minute = Integer.parseInt(new String(timeData, 8, 2));
		int second = Integer.parseInt(new String(timeData, 10, 2));

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Calendar months start at 0, so month 1 becomes 0.
		calendar.set(year, month -1, day, hour, minute, second);
		// Cleared because getInstance starts from the current time, milliseconds included.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Builds signature data from sign and the certificate strings, then writes the signed file.
	 * Returns 0 on success, or the library errno from whichever step failed.
	 */
	public int merge(String orgPath, String signedPath, byte[] sign, String[] derCerts) {
		if(sign == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.merge: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		byte[] mergeResult = mergeSign(sign, derCerts);

		if(mergeResult == null) {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return errCode;
		}
		else {
			int rCode = zaldenorLib.mergeSignedFile(orgPath.getBytes(), mergeResult, signedPath.getBytes());

			// The return value is the library's errno, not rCode.
			if(rCode != 0) {
				errCode = zaldenorLib.errno;
				errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
				return errCode;
			}
			return 0;
		}
	}

	/**
	 * Same as the String[] overload, but the certificates are byte arrays passed on to mergeSign.
	 */
	public int merge(String orgPath, String signedPath, byte[] sign, byte[][] derCerts) {

		if(sign == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.merge: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		byte[] mergeResult = mergeSign(sign, derCerts);

		if(mergeResult == null) {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return errCode;
		}
		else {
			int rCode = zaldenorLib.mergeSignedFile(orgPath.getBytes(), mergeResult, signedPath.getBytes());

			if(rCode != 0) {
				errCode = zaldenorLib.errno;
				errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
				return errCode;
			}
			return 0;
		}
	}

	/**
	 * String certificates go in the second argument of mergeSignedFileData, after conversion with
	 * the platform default charset. A null or empty array passes null.
	 */
	public byte[] mergeSign(byte[] sign, String[] derCerts) {

		if(sign == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.mergeSign: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		byte certsData[][] = null;

		if (derCerts != null && derCerts.length > 0) {
			certsData = new byte[derCerts.length][];
			for(int i = 0; i < derCerts.length;  i++) {
				certsData[i] = derCerts[i].getBytes();
			}
		}

		byte[] signedData = zaldenorLib.mergeSignedFileData(sign, certsData, null);

		if(signedData == null) {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
		return signedData;
	}

	public byte[] mergeSign(byte[] sign, byte[][] derCerts) {

		if(sign == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SplitFileSign.mergeSign: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		// Byte-array certificates go in the third argument; the string slot stays null.
		byte[] signedData = zaldenorLib.mergeSignedFileData(sign, null, derCerts);

		if(signedData == null) {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
		return signedData;
	}

	public byte[] split(String signedPath, int certOpt) {
		return split(signedPath, null, certOpt);
	}

	/**
	 * Resets the certificate state first, so results from an earlier split never remain after this
	 * call.
	 */
	public byte[] split(String signedPath, String orgPath, int certOpt) {
		certDer = null;
		certPem = null;
		nCert = 0;
		// A null orgPath is passed to the library as null.
		byte[] signedData= zaldenorLib.splitSignedFile(signedPath.getBytes(), orgPath == null ? null : orgPath.getBytes(), certOpt);
		if(signedData != null) {
			switch (certOpt) {
			case CERT_OPT_PEM :
				nCert = zaldenorLib.splitedCerts.length;
				if (nCert > 0) {
					certPem = new String[nCert];
					for (int i = 0; i < nCert; i++) {
						// Converts each certificate with the platform default charset.
						certPem[i] = new String(zaldenorLib.splitedCerts[i]);
					}
				}
				break;

			case CERT_OPT_DER :
				nCert = zaldenorLib.splitedCerts.length;
				// The library's array is kept by reference, not copied.
				certDer = zaldenorLib.splitedCerts;
				break;

			default :
				break;
			}

			// If the time cannot be parsed, errCode becomes 72200 and a warning is logged, but
			// split still returns the data. A null orgPath becomes an empty path here.
			Date orgTime  = getOrgTime(signedData);
			File orgFile = new File(orgPath == null ? "" : orgPath);

			if(orgTime != null && orgFile.exists()) {
				orgFile.setLastModified(orgTime.getTime());
			}

			return signedData;
		}
		else {
			errCode = zaldenorLib.errno;
			errMsg = zaldenorLib.errMsg != null ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}
}
