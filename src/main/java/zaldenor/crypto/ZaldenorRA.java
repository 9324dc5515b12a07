/*
 * Sends registration, certificate-view, result-view and status-change requests to the RA host
 * named in the configuration, through a ZaldenorLib object. Each request method first validates
 * its arguments and checks that the host is configured. It then passes the host, port, types and
 * arguments as byte arrays to the matching *_XRA call, and records any failure in errno and errMsg
 * for getLastError and getLastErrorMsg. Replies are read afterwards. registerNewUser copies its
 * reply into the reguser_ fields that getResponseFromRegUser returns. getResponseFromCertView and
 * getResponseFromResultView read the library object's public fields directly, so they reflect
 * whichever matching request ran last on this instance.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class ZaldenorRA {

	/**
	 * Holds both the native calls and the public result fields that the getters below read, so its
	 * state is shared across all requests made through this instance.
	 */
	private ZaldenorLib xecurelib = null;
	private ZaldenorConfig config = null;
	
	/**
	 * Set to a local negative code (-1101, -1102, -1103, -1123, -1131, -3010) on validation
	 * failure, or to the library's errno when a call fails. viewCertificate sets it to 1 on
	 * success, but the other requests leave it unchanged on success, so it can still hold an
	 * earlier failure.
	 */
	private int errno = 0;
	private String errMsg = "";
	
	/**
	 * These reguser_ fields start empty and are overwritten only after a successful
	 * registerNewUser, one field at a time. A null library field keeps the value from any earlier
	 * registration.
	 */
	private String reguser_Message = "";
	private String reguser_Code = "";
	private String reguser_RegDate = "";
	private String reguser_RegSerial = "";
	private String reguser_Company = "";
	private String reguser_UserName = "";
	private String reguser_UserId = "";
	private String reguser_Ssn = "";
	private String reguser_RefCode = "";
	private String reguser_AuthCode = "";
	private String reguser_CertType = "";
	private String reguser_CertClass = "";
	
	/**
	 * Record count asked for by the last viewCertificate; it bounds the 1-based RecNum accepted by
	 * getResponseFromCertView.
	 */
	private int viewcert_rec_req_num = 0;
	
	public ZaldenorRA( ZaldenorConfig config ) {
		this.config = config;
		xecurelib = new ZaldenorLib( config );	
	}
	
	public int getLastError() {
		return errno;
	}
	
	public String getLastErrorMsg() {
		if ( errMsg == null ) return "";
		return errMsg;
	}
	
	/**
	 * Returns an Integer for TOTALRECNUM and RECNUM and a String for the other names; an unknown
	 * name gives "". RecNum is 1-based and indexes slot RecNum-1 of the arrays that
	 * viewCertificate allocated.
	 */
	public Object getResponseFromCertView( String fieldName, int RecNum ) {
		
		// The total is answered before the RecNum bound check, so any RecNum works for it.
		if ( fieldName.equals("TOTALRECNUM")) {
			if (xecurelib.viewcert_TotalRecNum_XRA == 0 ) {
				return new Integer(0);
			}else {
				return new Integer(xecurelib.viewcert_TotalRecNum_XRA);
			}
		}

		
		// For example, after viewCertificate with reqNum 3, RecNum 2 reads index 1, while RecNum 4
		// returns "" instead of indexing past the arrays.
		if ( RecNum > viewcert_rec_req_num) {
			return new String("");
		}
	
		if ( fieldName.equals("SERIAL")) {
			if(xecurelib.viewcert_Serial_XRA[RecNum - 1] == null) return new String("");
			return new String(xecurelib.viewcert_Serial_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("USERID")) {
			if(xecurelib.viewcert_UserId_XRA[RecNum - 1] == null) return new String("");
			return new String(xecurelib.viewcert_UserId_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("USERDN")) {
			if(xecurelib.viewcert_UserDN_XRA[RecNum - 1] == null) return new String("");
			return  new String(xecurelib.viewcert_UserDN_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("SSN")) {
			if(xecurelib.viewcert_Ssn_XRA[RecNum - 1] == null) return new String("");
			return  new String(xecurelib.viewcert_Ssn_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("VALIDFROM")) {
			if(xecurelib.viewcert_Validfrom_XRA[RecNum - 1] == null) return new String("");
			return new String(xecurelib.viewcert_Validfrom_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("VALIDTO")) {
			if(xecurelib.viewcert_Validto_XRA[RecNum - 1] == null ) return new String("");
			return new String(xecurelib.viewcert_Validto_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("STATUS")) {
			if(xecurelib.viewcert_Status_XRA[RecNum - 1] == null ) return new String("");
			return new String(xecurelib.viewcert_Status_XRA[RecNum - 1]);
		}

		if ( fieldName.equals("RECNUM")) {
			if ( xecurelib.viewcert_RecNum_XRA[RecNum - 1] == 0) {
				return new Integer(0);
			}else {
				return new Integer(xecurelib.viewcert_RecNum_XRA[RecNum - 1]);
			}
		}

		if ( fieldName.equals("CERTTYPE")) {
			if(xecurelib.viewcert_CertType_XRA[RecNum - 1] == null ) return new String("");
			return new String( xecurelib.viewcert_CertType_XRA[RecNum - 1]);
		}
	
		if ( fieldName.equals("CERTCLASS")) {
			if(xecurelib.viewcert_CertClass_XRA[RecNum - 1] == null ) return new String("");
			return new String( xecurelib.viewcert_CertClass_XRA[RecNum - 1]);
		}

		return new String("");
	}
	
	/**
	 * Returns the values cached by the last successful registerNewUser, or "" if none has been
	 * cached. An unknown name gives null here, unlike the other getters, which give "".
	 */
	public String getResponseFromRegUser( String fieldName ) {
		
		if ( fieldName.equals("MESSAGE")) {
			return reguser_Message;
		}
		
		if ( fieldName.equals("REGDATE")) {
			return reguser_RegDate;
		}
		
		if ( fieldName.equals("CODE")) {
			return reguser_Code;
		}
	
		if ( fieldName.equals("REGSERIAL")) {
			return reguser_RegSerial;
		}

		if ( fieldName.equals("COMPANY")) {
			return reguser_Company;
		}

		if ( fieldName.equals("USERNAME")) {
			return  reguser_UserName;
		}

		if ( fieldName.equals("USERID")) {
			return  reguser_UserId;
		}

		if ( fieldName.equals("SSN")) {
			return  reguser_Ssn;
		}

		if ( fieldName.equals("REFCODE")) {
			return reguser_RefCode;
		}

		if ( fieldName.equals("AUTHCODE")) {
			return reguser_AuthCode;
		}

		if ( fieldName.equals("CERTTYPE")) {
			return reguser_CertType;
		}
	
		if ( fieldName.equals("CERTCLASS")) {
			return reguser_CertClass;
		}

		return null;
	}

	/**
	 * Reads the library's resultview_ fields directly on each call, without caching. A null field
	 * and an unknown name both give "". The name SERIAL maps to the certificate serial field.
	 */
	public String getResponseFromResultView( String fieldName ) {
		
		if ( fieldName.equals("MESSAGE")) {
			if(xecurelib.resultview_Message_XRA != null ) {
				return new String(xecurelib.resultview_Message_XRA);
			}
			return "";
		}
		
		if ( fieldName.equals("REGDATE")) {
			if(xecurelib.resultview_RegDate_XRA != null ) {
				return new String(xecurelib.resultview_RegDate_XRA);
			}
			return "";
		}
		
		if ( fieldName.equals("REGSERIAL")) {
			if(xecurelib.resultview_RegSerial_XRA != null ) {
				return new String(xecurelib.resultview_RegSerial_XRA);
			}
			return "";
		}
	
		if ( fieldName.equals("REGTYPE")) {
			if(xecurelib.resultview_RegType_XRA != null ) {
				return new String(xecurelib.resultview_RegType_XRA);
			}
			return "";
		}

		if ( fieldName.equals("COMPANY")) {
			if(xecurelib.resultview_Company_XRA != null ) {
				return new String(xecurelib.resultview_Company_XRA);
			}
			return "";
		}

		if ( fieldName.equals("USERNAME")) {
			if(xecurelib.resultview_UserName_XRA != null ) {
				return new String(xecurelib.resultview_UserName_XRA);
			}
			return "";
		}

		if ( fieldName.equals("USERID")) {
			if(xecurelib.resultview_UserId_XRA != null ) {
				return new String(xecurelib.resultview_UserId_XRA);
			}
			return "";
		}

		if ( fieldName.equals("SSN")) {
			if(xecurelib.resultview_Ssn_XRA != null ) {
				return new String(xecurelib.resultview_Ssn_XRA);
			}
			return "";
		}

		if ( fieldName.equals("REFCODE")) {
			if(xecurelib.resultview_RefCode_XRA != null ) {
				return new String(xecurelib.resultview_RefCode_XRA);
			}
			return "";
		}

		if ( fieldName.equals("AUTHCODE")) {
			if(xecurelib.resultview_AuthCode_XRA != null ) {
				return new String(xecurelib.resultview_AuthCode_XRA);
			}
			return "";
		}

		if ( fieldName.equals("EVENTDATE")) {
			if(xecurelib.resultview_EventDate_XRA != null ) {
				return new String(xecurelib.resultview_EventDate_XRA);
			}
			return "";
		}

		if ( fieldName.equals("SERIAL")) {
			if(xecurelib.resultview_CertSerial_XRA != null ) {
				return new String(xecurelib.resultview_CertSerial_XRA);
			}
			return "";
		}

		if ( fieldName.equals("EVENTTYPE")) {
			if(xecurelib.resultview_EventType_XRA != null ) {
				return new String(xecurelib.resultview_EventType_XRA);
			}
			return "";
		}

		if ( fieldName.equals("VALIDFROM")) {
			if(xecurelib.resultview_Validfrom_XRA != null ) {
				return new String(xecurelib.resultview_Validfrom_XRA);
			}
			return "";
		}

		if ( fieldName.equals("VALIDTO")) {
			if(xecurelib.resultview_Validto_XRA != null ) {
				return new String(xecurelib.resultview_Validto_XRA);
			}
			return "";
		}

		if ( fieldName.equals("CERTTYPE")) {
			if(xecurelib.resultview_CertType_XRA != null ) {
				return new String(xecurelib.resultview_CertType_XRA);
			}
			return "";
		}
	
		if ( fieldName.equals("CERTCLASS")) {
			if(xecurelib.resultview_CertClass_XRA != null ) {
				return new String(xecurelib.resultview_CertClass_XRA);
			}
			return "";
		}

		return "";
	}

	/**
	 * Uses "0000" as the reserved argument.
	 */
	public int modifyCertStatus( String certSerial, String operatorId, String serviceCode) {
		return modifyCertStatus( certSerial, operatorId, serviceCode, "0000");
	}
		
	/**
	 * Returns 0 on success. A bad service code gives -1103 and a missing host gives -3010; a
	 * failed library call gives the library's own nonzero return value. certSerial, operatorId and
	 * reserved must be non-null because they are converted with getBytes.
	 */
	public int modifyCertStatus( String certSerial, String operatorId, String serviceCode, String reserved ) {
		int ret = -1;
		
		// && binds tighter than ||, so this reads: null, or none of "30", "40", "41".
		if ( serviceCode == null || !serviceCode.equals("30") && !serviceCode.equals("40") && !serviceCode.equals("41")) {
			errno = -1103;
			errMsg = "Invalid service code for modification of cert status";
			return errno;
		}
		
		// Checked before getBytes is called on the host; the failure is logged at fatal level
		// before the error is recorded.
		if ( config.getZaldenorRaHost() == null ) {
			ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorRAClient.modifyCertStatus : zaldenorRaHost value is null. Check configuration");
			return handleError( -3010, "zaldenorRaHost value is null. Check configuration" );
		}
		
		// Each string is encoded with the platform default charset before it crosses into the
		// library.
		ret = xecurelib.modifyCertStatus_XRA( 
					config.getZaldenorRaHost().getBytes(), 
					config.getZaldenorRaPort(), 
					config.getZaldenorRAType(), 
					config.getZaldenorRARmpType(),
					certSerial.getBytes(), 
					operatorId.getBytes(), 
					serviceCode.getBytes(), 
					reserved.getBytes());
		// errno and errMsg are copied from the library, but the method returns the library's ret
		// rather than errno.
		if ( ret != 0 ) {
			handleError( xecurelib.errno, xecurelib.errMsg );
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Returns 0 on success. userNo, company and field1 to field9 are optional and go to the
	 * library as null arrays when absent. All other arguments must be non-empty, and userType must
	 * be "1" or "2".
	 */
	public int registerNewUser( 	String operatorId, 
									String userType, 
									String userNo, 
									String userName, 
									String userId, 
									String ssn, 
									String company,
									String field1, 
									String field2, 
									String field3, 
									String field4, 
									String field5, 
									String field6, 
									String field7, 
									String field8, 
									String field9,
									String certType,
									String certClass
								) {
		int ret = -1;
		
		byte userNo_b[] = null;
		byte userName_b[] = null;
		byte field1_b[] = null;
		byte field2_b[] = null;
		byte field3_b[] = null;
		byte field4_b[] = null;
		byte field5_b[] = null;
		byte field6_b[] = null;
		byte field7_b[] = null;
		byte field8_b[] = null;
		byte field9_b[] = null;
		
		// An empty string counts as missing, just as null does, for each required argument.
		if ( operatorId == null || operatorId.length() < 1 ||
			 userType == null || userType.length() < 1 ||	
			 userName == null || userName.length() < 1 ||
			 userId == null   || userId.length() < 1 ||
			 ssn == null || ssn.length() < 1 ||
			 certType == null || certType.length() < 1 ||
			 certClass == null || certClass.length() < 1 
		    ) {
				errno = -1101;
				errMsg = "missing required field (operatorId, user_type, user_name, user_id, ssn, cert_type, cert_class)";
				return errno;
		}
		
		if ( !userType.equals("1") && !userType.equals("2") ) {
			errno = -1102;
			errMsg = "Invalid user type";
			return errno;
		}
		
		if ( userNo != null ) userNo_b = userNo.getBytes();
		if ( userName != null ) userName_b = userName.getBytes();
		
		if ( field1 != null ) field1_b = field1.getBytes();
		if ( field2 != null ) field2_b = field2.getBytes();
		if ( field3 != null ) field3_b = field3.getBytes();
		if ( field4 != null ) field4_b = field4.getBytes();
		if ( field5 != null ) field5_b = field5.getBytes();
		if ( field6 != null ) field6_b = field6.getBytes();
		if ( field7 != null ) field7_b = field7.getBytes();
		if ( field8 != null ) field8_b = field8.getBytes();
		if ( field9 != null ) field9_b = field9.getBytes();
		
		// The host check comes after argument validation, so a caller with bad arguments gets
		// -1101 or -1102 even if the host is unset.
		if ( config.getZaldenorRaHost() == null ) {
			ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorRA.registerNewUser : zaldenorRaHost value is null. Check configuration");
			return handleError( -3010, "zaldenorRaHost value is null. Check configuration" );
		}
		
		ret = xecurelib.registerNewUser_XRA(
					config.getZaldenorRaHost().getBytes(), 
					config.getZaldenorRaPort(), 
					config.getZaldenorRAType(), 
					config.getZaldenorRARmpType(),
					operatorId.getBytes(), 
					userType.getBytes(), 
					userNo_b,
					userName_b, 
					userId.getBytes(), 
					ssn.getBytes(), 
					company == null ? null : company.getBytes(),
					field1_b, 
					field2_b, 
					field3_b, 
					field4_b, 
					field5_b, 
					field6_b,
					field7_b, 
					field8_b, 
					field9_b,
					certType.getBytes(),
					certClass.getBytes()
				);
			
		// On failure the reguser_ cache is left untouched, so getResponseFromRegUser still returns
		// the previous registration's values.
		if ( ret != 0 ) {
			handleError( xecurelib.errno, xecurelib.errMsg );
			return ret;
		}
		
		// Each reply field is decoded with the default charset only when the library filled it.
		if ( xecurelib.reguser_Message_XRA != null) {
			reguser_Message = new String(xecurelib.reguser_Message_XRA);
		}
		
		if(xecurelib.reguser_RegDate_XRA != null) {
			reguser_RegDate = new String(xecurelib.reguser_RegDate_XRA);
		}
		
		if(xecurelib.reguser_RegSerial_XRA != null) {
			reguser_RegSerial = new String(xecurelib.reguser_RegSerial_XRA);
		}
	
		if(xecurelib.reguser_Company_XRA != null) {
			reguser_Company = new String(xecurelib.reguser_Company_XRA);
		}
	
		if(xecurelib.reguser_UserName_XRA != null) {
			reguser_UserName = new String(xecurelib.reguser_UserName_XRA);
		}
		
		if(xecurelib.reguser_UserId_XRA != null) {
			reguser_UserId = new String(xecurelib.reguser_UserId_XRA);
		}
	
		if(xecurelib.reguser_Ssn_XRA != null) {
			reguser_Ssn = new String(xecurelib.reguser_Ssn_XRA);
		}
	
		if(xecurelib.reguser_RefCode_XRA != null) {
			reguser_RefCode = new String(xecurelib.reguser_RefCode_XRA);
		}
	
		if(xecurelib.reguser_AuthCode_XRA != null) {
			reguser_AuthCode = new String(xecurelib.reguser_AuthCode_XRA);
		}
	
		if(xecurelib.reguser_CertType_XRA != null) {
			reguser_CertType = new String(xecurelib.reguser_CertType_XRA);
		}
		
		if(xecurelib.reguser_CertClass_XRA != null) {
			reguser_CertClass = new String(xecurelib.reguser_CertClass_XRA);
		}
	
		ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorRAClient.registerNewUser : done");
		return 0;
	}

	/**
	 * Uses "0000" as the reserved argument.
	 */
	public int viewCertificate( String operatorId, String serviceCode, String userNo, int statusCode, int reqNum ) {
		return viewCertificate( operatorId, serviceCode, userNo, "0000", statusCode, reqNum );
	}
	
	/**
	 * Accepts service codes "1", "2" or "3" and reqNum up to 20. Success is signalled by a return
	 * value of 1, not 0, which is also stored in errno.
	 */
	public int viewCertificate( String operatorId, String serviceCode, String userNo, String reserved, int statusCode, int reqNum ) {
		int ret = -1;
		
		if ( serviceCode == null || !serviceCode.equals("1") && !serviceCode.equals("2") && !serviceCode.equals("3")) {
			errno = -1103;
			errMsg = "Invalid service code for cert view";
			return errno;
		}
		
		if ( reqNum > 20 ) {
			errno = -1123;
			errMsg = "Request Record number cannot exceed 20.";
			return errno;
		}
		
		// This is stored before the host check and the call, so a failed request still changes how
		// many records getResponseFromCertView will accept.
		viewcert_rec_req_num = reqNum;
		
		// Fresh arrays with one slot per requested record replace the previous view's results in
		// the library object. From here on, earlier records are gone whether or not the call
		// succeeds.
		xecurelib.viewcert_Serial_XRA = new byte[reqNum][];
		xecurelib.viewcert_UserId_XRA = new byte[reqNum][];
		xecurelib.viewcert_UserDN_XRA = new byte[reqNum][];
		xecurelib.viewcert_Ssn_XRA = new byte[reqNum][];
		xecurelib.viewcert_Validfrom_XRA = new byte[reqNum][];
		xecurelib.viewcert_Validto_XRA = new byte[reqNum][];
		xecurelib.viewcert_Status_XRA = new byte[reqNum][];
		xecurelib.viewcert_RecNum_XRA = new int[reqNum];
		xecurelib.viewcert_CertType_XRA = new byte[reqNum][];
		xecurelib.viewcert_CertClass_XRA = new byte[reqNum][];
	
		if ( config.getZaldenorRaHost() == null ) {
			ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorRAClient.viewCertificate : zaldenorRaHost value is null. Check configuration");
			return handleError( -3010, "zaldenorRaHost value is null. Check configuration" );
		}
		
		// operatorId, userNo and reserved must be non-null because each is converted with
		// getBytes.
		ret = xecurelib.viewCertificate_XRA( 
					config.getZaldenorRaHost().getBytes(), 
					config.getZaldenorRaPort(), 
					config.getZaldenorRAType(), 
					config.getZaldenorRARmpType(), 
					operatorId.getBytes(), 
					serviceCode.getBytes(), 
					userNo.getBytes(), 
					reserved.getBytes(), 
					statusCode, 
					reqNum 
				);
		// Any return other than 1 counts as failure here, including 0, which the other requests
		// treat as success.
		if( ret != 1 ) {
			handleError( xecurelib.errno, xecurelib.errMsg );
		}else {
			errno = ret;
		}
		return ret;
	}
	
	public int viewRegisterUserResult( String userId ) {
		return viewRegisterUserResult( userId, "0000" );
	}
	
	/**
	 * userId must be non-empty or -1131 is returned. On success the reply is left in the library's
	 * resultview_ fields for getResponseFromResultView.
	 */
	public int viewRegisterUserResult( String userId, String reserved ) {
		int ret = -1;
	
		if ( userId == null || userId.length() < 1 ) {
			errno = -1131;
			errMsg = "missing required field (user_id)";
			return errno;
		}
		
		if ( config.getZaldenorRaHost() == null ) {
			ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorRAClient.viewRegisterUserResult : zaldenorRaHost value is null. Check configuration");
			return handleError( -3010, "zaldenorRaHost value is null. Check configuration" );
		}
		
		ret = xecurelib.viewRegisterUserResult_XRA(
					config.getZaldenorRaHost().getBytes(), 
					config.getZaldenorRaPort(), 
					config.getZaldenorRAType(), 
					config.getZaldenorRARmpType(), 
					userId.getBytes(), 
					reserved.getBytes()
				);
	
		// On failure the library's return value is passed back unchanged, with errno and errMsg
		// copied from the library.
		if ( ret != 0 ) {
			handleError( xecurelib.errno, xecurelib.errMsg );
		}
		
		return ret;
	}
	
	/**
	 * Returns errno so that callers can return the result directly. A null message array keeps the
	 * previous errMsg; otherwise the array is decoded with the default charset.
	 */
	private int handleError( int errno, byte errMsg[] ) {
		this.errno = errno;
		if ( errMsg != null ) this.errMsg = new String(errMsg);
		return errno;
	}
	
	/**
	 * Stores the message as given, even null, which getLastErrorMsg then reports as "".
	 */
	private int handleError( int errno, String errMsg ) {
		this.errno = errno;
		this.errMsg = errMsg;
		return errno;
	}
}
