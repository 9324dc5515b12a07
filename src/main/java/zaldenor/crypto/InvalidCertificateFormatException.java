/*
 * Checked exception that callers must declare or catch, built either empty or with a detail
 * message passed to Exception.
 */
package zaldenor.crypto;

public class InvalidCertificateFormatException extends java.lang.Exception {

	/**
	 * InvalidCertificateFormatException 클래스의 생성자.
	 */
	public InvalidCertificateFormatException() {}

	/**
	 * InvalidCertificateFormatException 클래스의 생성자.
	 */
	public InvalidCertificateFormatException(String s) { super(s);}
	
}
