/*
 * Wraps a native registration-authority client, ZaldenorLib, with argument checks and per-call
 * result caching. It covers user registration, renewal and update, user ID change, certificate
 * status change, forced revocation, and certificate and registration lookups. Each operation
 * validates its strings, reads the RA host, port and protocol (or the admin host and port) from
 * ZaldenorConfig, converts strings to bytes and calls the matching ZaldenorLib method, which
 * leaves its results in public fields of that library object. The return code goes into errno and,
 * on failure, the library's message into errMsg, so getLastError and getLastErrorMsg describe
 * whichever operation ran last. Results are read back afterwards through the getResponseFrom
 * getters by upper-case field name, so a getter must follow its operation, and a later call of the
 * same kind replaces what it returns.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * One instance holds the outcome of its latest calls in fields, so the code that runs an operation
 * and the code that reads its results must use the same instance.
 */
public class PublicRA  {


    /**
     * Built from the same config in the constructor; its public fields serve both as the result
     * buffers that viewCertificate allocates and as the output of every RA call read by the
     * getters below.
     */
    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
  
    /**
     * Code of the most recent operation: 0 on success, a negative local code from argument checks
     * (-1101 to -1131, or -3010 for a missing host) or whatever code the library returned.
     */
    private int errno;
    /**
     * Set on each failure; successful calls do not clear it, so after a success it may still hold
     * the text of an earlier failure.
     */
    private String errMsg;
    /**
     * Copies of the library's registration results, taken only when registerNewUser,
     * registerRenewUser or registerUpdateUser returns 0; reguser_Message and reguser_Code are also
     * set by registerNlNewUser, and each stays null until a call sets it.
     */
    private String reguser_Message,reguser_Code,reguser_RegDate,reguser_RegSerial,reguser_Company,reguser_UserName;
    private String reguser_UserId,reguser_Ssn,reguser_RefCode,reguser_AuthCode,reguser_PolicyType,reguser_RootHash;
    /**
     * Copies of the change-user-ID result, set only after changeUserID returns 0 and null before
     * that.
     */
    private String change_uid_Code,change_uid_Message;
    /**
     * Row count of the latest viewCertificate that passed its checks; it sizes the library's
     * result arrays and bounds the 1-based index accepted by getResponseFromCertView.
     */
    private int viewcert_rec_req_num;

    /**
     * Each PublicRA gets its own library wrapper, so result fields are not shared between
     * instances.
     */
    public PublicRA(ZaldenorConfig xc) {
        config =xc;
        xecurelib = new ZaldenorLib(config);
    }

    public int changeUserID(String oldUserId, String newUserId) {
        int ret;
        // Both IDs must be non-empty; a null or empty string in either returns -1101 before any
        // network call.
        if (  oldUserId ==null || oldUserId.length() < 1 || newUserId == null || newUserId.length() <1) {
            errno = -1101;
            errMsg = "missing old_user_id, new_user_id ";          
            return errno;
        }
        // Checked before the native call because getRaHost().getBytes() needs a host; the missing
        // setting is logged as fatal and reported as -3010.
        if (config.getRaHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.changeUserID : raHost value is null. Check zaldenor_servlet.conf");            
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";            
            return errno;
        }  
        // Host, port and protocol come from config, and both IDs are passed as
        // platform-default-charset bytes; the library returns 0 on success.
        ret = xecurelib.changeUserID(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), oldUserId.getBytes(), newUserId.getBytes() );
        errno = ret;
        // Any non-zero code, positive or negative, counts as failure here: the library message is
        // copied and the change_uid fields keep their previous values.
        if (ret != 0) {                  
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
        // Cached so getResponseFromChangeUserID can return them until the next successful change,
        // whatever other library calls happen in between.
        change_uid_Code = new String(xecurelib.change_uid_Code);       
        change_uid_Message= new String(xecurelib.change_uid_Message);   
        return 0;
        
    }

    /**
     * Revokes through the admin host and port instead of the RA host and protocol; reason goes to
     * the library unchecked.
     */
    public int forceRevokeCertificate(String policyType, String ssn, String userId , int reason) {
        int ret;
        // policyType, ssn and userId must each be non-empty, else -1101.
        if (  policyType ==null || policyType.length() < 1 || ssn == null || ssn.length() <1 || 
                userId == null || userId.length() <1) {
            errno = -1101;
            errMsg = "missing policy_type, ssn, user_id";          
            return errno;
        }       
        // Only the admin host is tested here; when it is null, the problem is logged as fatal and
        // -3010 is returned with nothing sent.
        if (config.getRaAdminHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.forceRevokeCertificate : raAdminHost value is null. Check zaldenor_servlet.conf");
            errno = -3010;
            errMsg = "raAdminHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }
        ret = xecurelib.forceRevokeCertificate(config.getRaAdminHost().getBytes() , config.getRaAdminPort(),policyType.getBytes(),ssn.getBytes(),userId.getBytes(),reason);
        // Only negative codes are failures: 0 or a positive code is stored in errno and returned
        // with errMsg left as it was, so callers should test ret < 0, not ret != 0.
        if (ret < 0) {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);           
        } else
            errno = ret;
        return ret;        
    }

    /**
     * Includes local validation codes as well as library codes; before any operation it is 0, the
     * default for an int field.
     */
    public int getLastError() {
        return errno;
    }

    public String getLastErrorMsg() {
        // Gives an empty string instead of null when no failure has been recorded on this
        // instance.
        if (errMsg == null)
            return "";
        return errMsg;
    }

   
    /* Field of the record at 1-based index ix from the last viewCertificate call */
    public Object getResponseFromCertView(String name, int ix) {
        // TOTALRECNUM is handled before the index test, so it ignores ix entirely; both branches
        // yield the same Integer value.
        if (name.equals("TOTALRECNUM")) {           
            if (xecurelib.viewcert_TotalRecNum == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcert_TotalRecNum);
        } 
        // Rows past the count requested in the last viewCertificate return null before any array
        // access, since the arrays were sized to exactly that count. Example: after a request for
        // 5 rows, ix 5 reads index 4 and ix 6 returns null.
        if (ix > viewcert_rec_req_num  )
           return null;
        
        // Each name maps to one parallel array indexed by ix-1; a null entry means the library
        // filled no data for that row, and null is returned for it.
        if ( name.equals("SERIAL")) {
            if (xecurelib.viewcert_Serial[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_Serial[ix-1]);
        } else if (name.equals("USERID")) {
            if (xecurelib.viewcert_UserId[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_UserId[ix-1]);
        } else if (name.equals("USERDN")) {
            if (xecurelib.viewcert_UserDN[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_UserDN[ix-1]);
        } else if (name.equals("SSN")) {
            if (xecurelib.viewcert_Ssn[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_Ssn[ix-1]);
        } else if (name.equals("VALIDFROM")) {
            if (xecurelib.viewcert_Validfrom[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_Validfrom[ix-1]);
        } else if (name.equals("VALIDTO")) {            
            if (xecurelib.viewcert_Validto[ix-1] == null)
                return null;
            return new String(xecurelib.viewcert_Validto[ix-1]);
        } else if (name.equals("STATUS")) {           
            if (xecurelib.viewcert_Status[ix-1]  == null)
                return null;
            return new String(xecurelib.viewcert_Status[ix-1]);
        } else if (name.equals("RECNUM")) {
            // RECNUM comes from an int array, so an unfilled row reads as 0 and is returned as
            // Integer 0 rather than null.
            if (xecurelib.viewcert_RecNum[ix-1]  == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcert_RecNum[ix-1]);
        } else if (name.equals("POLICYTYPE")) {          
            
            if (xecurelib.viewcert_PolicyType[ix-1]  == null)
                return null;          
            return new String(xecurelib.viewcert_PolicyType[ix-1]);
        } else {
            // Names are matched case-sensitively, so "serial" or any unknown name returns null.
            return null;
          
        }
    }

    /**
     * Returns the copies taken at the last successful changeUserID; both are null until one
     * succeeds, and an unknown name gives null.
     */
    public  String getResponseFromChangeUserID(String name) {
        if (name.equals("MESSAGE")) {
            return change_uid_Message;
        } else if (name.equals("CODE")) {
            return change_uid_Code;
        } else {
            return null;
          
        }
    }

    /**
     * Reads the library's forceRevoke fields at call time instead of cached copies; CORPCODE is
     * the only one null-checked, and it returns "" when the library left it unset.
     */
    public String getResponseFromForceRevoke(String name) {
        if (name.equals("CODE")) {
            return new String(xecurelib.forceRevoke_code);
        } else if (name.equals("MESSAGE")) {
            return new String(xecurelib.forceRevoke_message);
        } else if (name.equals("CORPCODE")) {
            if (xecurelib.forceRevoke_corpcode == null)
                return new String("");
            else
                return new String(xecurelib.forceRevoke_corpcode);
        } else if (name.equals("POLICYTYPE")) {
            return new String(xecurelib.forceRevoke_policytype);
        } else if (name.equals("SSN")) {
            return new String(xecurelib.forceRevoke_ssn);
        } else if (name.equals("USERID")) {
            return new String(xecurelib.forceRevoke_userid);
        } else {
            return null;
          
        }
    }

    /**
     * Returns cached copies, so values survive later library calls until the next successful
     * registration; CODE is set only by registerNlNewUser, and the other three register methods
     * leave it unchanged.
     */
    public String getResponseFromRegUser(String name) {
        if (name.equals("MESSAGE")) {
            return reguser_Message;
        } else if (name.equals("REGDATE")) {
            return reguser_RegDate;
        } else if (name.equals("CODE")) {
            return reguser_Code;
        } else if (name.equals("REGSERIAL")) {
            return reguser_RegSerial;
        } else if (name.equals("COMPANY")) {
            return reguser_Company;
        } else if (name.equals("USERNAME")) {
            return reguser_UserName;
        } else if (name.equals("USERID")) {
            return reguser_UserId;
        } else if (name.equals("SSN")) {
            return reguser_Ssn;
        } else if (name.equals("REFCODE")) {
            return reguser_RefCode;
        } else if (name.equals("AUTHCODE")) {
            return reguser_AuthCode;
        } else if (name.equals("POLICYTYPE")) {
            return reguser_PolicyType;
        } else if (name.equals("ROOTHASH")) {
            return reguser_RootHash;
        } else {
           return null;
        }
    }

    /**
     * Decodes the library's resultview fields at call time; these are filled by
     * viewRegisterUserResult, and unknown names return null.
     */
    public String getResponseFromResultView(String name) {
        if (name.equals("MESSAGE")) {
            return new String(xecurelib.resultview_Message);
        } else if (name.equals("REGDATE")) {
            return new String(xecurelib.resultview_RegDate);
        } else if (name.equals("REGSERIAL")) {
            return new String(xecurelib.resultview_RegSerial);
        } else if (name.equals("REGTYPE")) {
            return new String(xecurelib.resultview_RegType);
        } else if (name.equals("COMPANY")) {
            return new String(xecurelib.resultview_Company);
        } else if (name.equals("USERNAME")) {
            return new String(xecurelib.resultview_UserName);
        } else if (name.equals("USERID")) {
            return new String(xecurelib.resultview_UserId);
        } else if (name.equals("SSN")) {
            return new String(xecurelib.resultview_Ssn);
        } else if (name.equals("REFCODE")) {
            return new String(xecurelib.resultview_RefCode);
        } else if (name.equals("AUTHCODE")) {
            return new String(xecurelib.resultview_AuthCode);
        } else if (name.equals("EVENTDATE")) {
            return new String(xecurelib.resultview_EventDate);
        } else if (name.equals("SERIAL")) {
            return new String(xecurelib.resultview_CertSerial);
        } else if (name.equals("EVENTTYPE")) {
            return new String(xecurelib.resultview_EventType);
        } else if (name.equals("VALIDFROM")) {
            return new String(xecurelib.resultview_Validfrom);
        } else if (name.equals("VALIDTO")) {
            return new String(xecurelib.resultview_Validto);
        } else if (name.equals("DN")) {
            return new String(xecurelib.resultview_Dn);
        } else if (name.equals("POLICYTYPE")) {
            return new String(xecurelib.resultview_PolicyType);
        } else if (name.equals("ROOTHASH")) {
            return new String(xecurelib.resultview_RootHash);
        } else {
            return null;
        }
    }

    /**
     * Behaves as the five-argument overload with recordNum fixed at 1.
     */
    public int  modifyCertStatus(String certSerial,  String userId, String ssn, String serviceCode) {        
                     
        int ret;
        // Only service codes "30", "40" and "41" pass; "31", for example, returns -1121 without
        // contacting the RA.
        if ( !serviceCode.equals("30") && !serviceCode.equals("40") && !serviceCode.equals("41")) {
            errno = -1121;      
            errMsg = "Invalid service code for modification of cert status";
            return -1121;            
        }
        // Besides the cert and user data, passes record number 1 and the config's getUseRmpAgent
        // value; any non-zero return copies the library error message.
        ret = xecurelib.modifyCertStatus(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), certSerial.getBytes() , userId.getBytes(), ssn.getBytes(),serviceCode.getBytes(),1, config.getUseRmpAgent());
        errno = ret;
        if ( ret != 0 )          
            errMsg = new String(xecurelib.errMsg);
        return ret;
    }

    /**
     * recordNum goes to the library unchecked; the service-code rule is the same as in the other
     * overload.
     */
    public int  modifyCertStatus(String certSerial,  String userId, String ssn, String serviceCode, int recordNum) {        
                     
        int ret;
        if ( !serviceCode.equals("30") && !serviceCode.equals("40") && !serviceCode.equals("41")) {
            errno = -1121;      
            errMsg = "Invalid service code for modification of cert status";
            return -1121;            
        }
        ret = xecurelib.modifyCertStatus(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), certSerial.getBytes() , userId.getBytes(), ssn.getBytes(),serviceCode.getBytes(),recordNum,config.getUseRmpAgent());
        // errno takes the return code whether or not the call succeeded.
        errno = ret;
        if ( ret != 0 )                
            errMsg = new String(xecurelib.errMsg);
        return ret;
    }

    /**
     * Checks the registration data in a fixed order (mandatory fields, type-specific fields,
     * policy code, type-to-policy match, host), converts it to bytes and asks the RA to register a
     * new user; the first failing check decides the code returned.
     */
    public int registerNewUser(String user_id, String user_type, String company_name, String ssn,
            String ref_code, String user_name, String email, String policy_type, String other_cert,
            String pubkey_hash, String pubkey_expo, String zipcode, String addr, String phone,
            String corp_zipcode, String corp_addr, String corp_phone) {



        // Each optional array stays null when its argument is null, and null arrays are passed to
        // the library as they are.
        byte[] companyName = null, refCode = null, otherCert = null, pubKeyHash = null, pubKeyExpo = null,
                zipCode = null, address = null, telPhone = null,
                corpZipCode = null, corpAddr = null, corpTel = null;

        int ret;


        // Six fields are mandatory for every user type: user_id, user_type, ssn, user_name, email
        // and policy_type; company and address data are checked only per type below.
        if (user_id == null || user_id.length() < 1 || user_type == null || user_type.length() < 1 || ssn == null ||
                ssn.length() < 1 || user_name == null || user_name.length() < 1 || email == null || email.length() < 1 || policy_type == null || policy_type.length() < 1) {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }


        /* Check the fields required by the user type */
        if (user_type.equals("1")) {
            // User type "1" also needs personal zipcode, address and phone, else -1102.
            if (zipcode == null || zipcode.length() < 1 || addr == null || addr.length() < 1 || phone == null || phone.length() < 1) {
                errno = -1102;
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        } else if (user_type.equals("2")) {
            // User type "2" also needs the company name and company zipcode, address and phone,
            // else -1103.
            if (company_name == null || company_name.length() < 1 || corp_zipcode == null || corp_zipcode.length() < 1 ||
                    corp_addr == null || corp_addr.length() < 1 || corp_phone == null || corp_phone.length() < 1) {
                errno = -1103;
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }

        } else if (!user_type.equals("3")) {
            // Type "3" needs no extra fields; any type other than "1", "2" or "3" returns -1104.
            errno = -1104;
            errMsg = "Invalid user type";
            return errno;
        }

        // First whitelist, shared by all types: only these eight codes pass, so "06" returns
        // -1105.
        if (policy_type.equals("01") || policy_type.equals("02") || policy_type.equals("03") || policy_type.equals("04") ||
                policy_type.equals("05") ||
                policy_type.equals("61") ||
                policy_type.equals("62") ||
                policy_type.equals("69")) {
            /* lower is OK.   */
        } else {
            errno = -1105;
            errMsg = "Invalid policy type";
            return errno;
        }


        // The second, type-specific list: type 1 accepts 01, 04, 62 or 69, and type 2 accepts 02,
        // 05, 61 or 69, while type 3 accepts any code from the first list. Example: type "1" with
        // "02" passes the first check but returns -1106, and "03" is accepted only for type "3".
        if (user_type.equals("1")) {
            if (policy_type.equals("01") || policy_type.equals("04") || policy_type.equals("62") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1106;
                errMsg = "People Cert requires policy type '01, 04, 62, 69'";
                return errno;
            }
        } else if (user_type.equals("2")) {
            if (policy_type.equals("02") || policy_type.equals("05") || policy_type.equals("61") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1107;
                errMsg = "Company Cert requires policy type '02, 05, 61, 69'";
                return errno;
            }

        }

        /* convert string to byte format.  null ok */
        if (company_name != null)
            companyName = company_name.getBytes();
        // String.getBytes() uses the platform default charset, so the bytes sent for non-ASCII
        // text depend on the JVM's encoding setting.
        if (ref_code != null)
            refCode = ref_code.getBytes();
        if (other_cert != null)
            otherCert = other_cert.getBytes();
        if (pubkey_hash != null)
            pubKeyHash = pubkey_hash.getBytes();
        if (pubkey_expo != null)
            pubKeyExpo = pubkey_expo.getBytes();
        if (zipcode != null)
            zipCode = zipcode.getBytes();
        if (addr != null)
            address = addr.getBytes();
        if (phone != null)
            telPhone = phone.getBytes();
        if (corp_zipcode != null)
            corpZipCode = corp_zipcode.getBytes();
        if (corp_addr != null)
            corpAddr = corp_addr.getBytes();
        if (corp_phone != null)
            corpTel = corp_phone.getBytes();

        // The host check comes after every argument check, so bad input is reported with its -11xx
        // code even when the host is also unset.
        if (config.getRaHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.registerNewUser : raHost value is null. Check zaldenor_servlet.conf");            
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";            
            return errno;
        }  
        // Arguments are positional and must follow the library signature order exactly; the
        // optional arrays are null where the caller gave null.
        ret = xecurelib.registerNewUser(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(), user_type.getBytes(), companyName, ssn.getBytes(), refCode,
                user_name.getBytes(), email.getBytes(), policy_type.getBytes(), otherCert, pubKeyHash, pubKeyExpo, zipCode, address, telPhone, corpZipCode, corpAddr, corpTel);

        // Logs the raw return code at trace level before it is interpreted.
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
        .append("PublicRA.registerNewUser : registerNewUser ret ")
        .append(ret).toString() );        
        
        // errno takes the code either way; only 0 leads to copying the results.
        errno = ret;
        if (ret != 0) {                  
            errMsg = new String(xecurelib.errMsg);
        } else {
            // Each result is decoded into its own String, so later library calls that reuse these
            // fields do not change what getResponseFromRegUser returns.
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerNewUser : reguser_Message ")
            .append(reguser_Message).toString() );        
        
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerNewUser : reguser_RegDate ")
            .append(reguser_RegDate).toString() );        
            
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerNewUser : reguser_RegSerial 1")
            .append(reguser_RegSerial).toString() ); 
            
            // Company is the only result tested for null here; when it is absent, reguser_Company
            // is set to null so no company from an earlier registration remains.
            if (xecurelib.reguser_Company != null) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , "PublicRA.registerNewUser : reguser_RegSerial " );
                reguser_Company = new String(xecurelib.reguser_Company);
            } else
                reguser_Company = null;
            
            // The remaining results are copied the same way; reguser_Code is not touched by this
            // method.
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

        }

        return ret;
    }




    /**
     * Registers a user against an existing certificate serial; only user_id and cert_serial are
     * mandatory, and the other three arguments go to the library as null arrays when absent.
     */
    public int registerNlNewUser(String user_id, String cert_serial, String user_number,
            String nl_key, String license) {


        int ret;
        byte[] userNumber = null, NlKey = null, License = null;

        // Returns -1101 when either mandatory field is null or empty.
        if (user_id == null || user_id.length() < 1 || cert_serial == null || cert_serial.length() < 1) {
            errno = -1101;
            errMsg = "missing UserId, certSerial";
            return errno;
        }

        if (user_number != null)
            userNumber = user_number.getBytes();
        if (nl_key != null)
            NlKey = nl_key.getBytes();
        if (license != null)
            License = license.getBytes();

        // Same host rule as the other register methods, checked after the arguments.
        if (config.getRaHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.registerNlNewUser : raHost value is null. Check zaldenor_servlet.conf");            
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";            
            return errno;
        }  
        ret = xecurelib.registerNlNewUser(config.getRaHost().getBytes(), config.getRaPort (), config.getRaProtocol(), user_id.getBytes(), cert_serial.getBytes(),
                userNumber, NlKey, License);

        // On success only reguser_Message and reguser_Code are replaced; the other reguser fields
        // keep whatever an earlier register call left in them.
        errno = ret;
        if (ret != 0) {                  
            errMsg = new String(xecurelib.errMsg);
        } else {
            reguser_Message = new String(xecurelib.reguser_Message);
            reguser_Code = new String(xecurelib.reguser_Code);
        }

        return ret;

    }


    /**
     * Runs the same checks, byte conversion and result copying as registerNewUser, with identical
     * codes and order, but calls the library's renewal operation.
     */
    public int registerRenewUser(String user_id, String user_type, String company_name, String ssn,
            String ref_code, String user_name, String email, String policy_type, String other_cert,
            String pubkey_hash, String pubkey_expo, String zipcode, String addr, String phone,
            String corp_zipcode, String corp_addr, String corp_phone) {



        byte[] companyName = null, refCode = null, otherCert = null, pubKeyHash = null, pubKeyExpo = null,
                zipCode = null, address = null, telPhone = null,
                corpZipCode = null, corpAddr = null, corpTel = null;

        int ret;


        // Same mandatory-field rule as registerNewUser: -1101 if any of the six is null or empty.
        if (user_id == null || user_id.length() < 1 || user_type == null || user_type.length() < 1 || ssn == null ||
                ssn.length() < 1 || user_name == null || user_name.length() < 1 || email == null || email.length() < 1 || policy_type == null || policy_type.length() < 1) {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }


        /* Check the fields required by the user type */
        if (user_type.equals("1")) {
            // Type "1" requires zipcode, address and phone (-1102).
            if (zipcode == null || zipcode.length() < 1 || addr == null || addr.length() < 1 || phone == null || phone.length() < 1) {
                errno = -1102;
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        } else if (user_type.equals("2")) {
            // Type "2" requires company name, zipcode, address and phone (-1103).
            if (company_name == null || company_name.length() < 1 || corp_zipcode == null || corp_zipcode.length() < 1 ||
                    corp_addr == null || corp_addr.length() < 1 || corp_phone == null || corp_phone.length() < 1) {
                errno = -1103;
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }

        } else if (!user_type.equals("3")) {
            // Any type outside "1" to "3" returns -1104.
            errno = -1104;
            errMsg = "Invalid user type";
            return errno;
        }

        // Same two-stage policy check: first the eight accepted codes (-1105), then the per-type
        // lists (-1106 for type 1, -1107 for type 2).
        if (policy_type.equals("01") || policy_type.equals("02") || policy_type.equals("03") || policy_type.equals("04") ||
                policy_type.equals("05") ||
                policy_type.equals("61") ||
                policy_type.equals("62") ||
                policy_type.equals("69")) {
            /* lower is OK.   */
        } else {
            errno = -1105;
            errMsg = "Invalid policy type";
            return errno;
        }


        if (user_type.equals("1")) {
            if (policy_type.equals("01") || policy_type.equals("04") || policy_type.equals("62") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1106;
                errMsg = "People Cert requires policy type '01, 04, 62, 69'";
                return errno;
            }
        } else if (user_type.equals("2")) {
            if (policy_type.equals("02") || policy_type.equals("05") || policy_type.equals("61") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1107;
                errMsg = "Company Cert requires policy type '02, 05, 61, 69'";
                return errno;
            }

        }

        /* convert string to byte format.  null ok */
        if (company_name != null)
            companyName = company_name.getBytes();
        if (ref_code != null)
            refCode = ref_code.getBytes();
        if (other_cert != null)
            otherCert = other_cert.getBytes();
        if (pubkey_hash != null)
            pubKeyHash = pubkey_hash.getBytes();
        if (pubkey_expo != null)
            pubKeyExpo = pubkey_expo.getBytes();
        if (zipcode != null)
            zipCode = zipcode.getBytes();
        if (addr != null)
            address = addr.getBytes();
        if (phone != null)
            telPhone = phone.getBytes();
        if (corp_zipcode != null)
            corpZipCode = corp_zipcode.getBytes();
        if (corp_addr != null)
            corpAddr = corp_addr.getBytes();
        if (corp_phone != null)
            corpTel = corp_phone.getBytes();

        // As in registerNewUser, a null host is reported as -3010 only after all argument checks
        // pass.
        if (config.getRaHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");            
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";            
            return errno;
        }  
         // Same positional argument order as registerNewUser's library call.
         ret = xecurelib.registerRenewUser(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(), user_type.getBytes(), companyName, ssn.getBytes(), refCode,
                user_name.getBytes(), email.getBytes(), policy_type.getBytes(), otherCert, pubKeyHash, pubKeyExpo, zipCode, address, telPhone, corpZipCode, corpAddr, corpTel);

        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
        .append("PublicRA.registerRenewUser : registerNewUser ret ")
        .append(ret).toString() );        
        
        // errno takes the code; results are copied only when it is 0.
        errno = ret;
        if (ret != 0) {                  
            errMsg = new String(xecurelib.errMsg);
        } else {
            // Copied into new Strings so the cached values do not depend on later library calls.
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerRenewUser : reguser_Message ")
            .append(reguser_Message).toString() );        
        
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerRenewUser : reguser_RegDate ")
            .append(reguser_RegDate).toString() );        
            
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerRenewUser : reguser_RegSerial ")
            .append(reguser_RegSerial).toString() ); 
            
            // A missing company becomes null, so no value from an earlier registration remains.
            if (xecurelib.reguser_Company != null) {
              
                reguser_Company = new String(xecurelib.reguser_Company);
            } else
                reguser_Company = null;
            
            // reguser_Code is not set here and keeps any value from registerNlNewUser.
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

        }

        return ret;
    }

    /**
     * Same validation, byte conversion and result handling as registerNewUser, but calls the
     * library's update operation.
     */
    public int registerUpdateUser(  String user_id, String user_type, String company_name, String ssn,
            String ref_code, String user_name, String email, String policy_type, String other_cert,
            String pubkey_hash, String pubkey_expo, String zipcode, String addr, String phone,
            String corp_zipcode, String corp_addr, String corp_phone) {


        byte[] companyName = null, refCode = null, otherCert = null, pubKeyHash = null, pubKeyExpo = null,
                zipCode = null, address = null, telPhone = null,
                corpZipCode = null, corpAddr = null, corpTel = null;

        int ret;


        // Returns -1101 if any of the six mandatory fields is null or empty.
        if (user_id == null || user_id.length() < 1 || user_type == null || user_type.length() < 1 || ssn == null ||
                ssn.length() < 1 || user_name == null || user_name.length() < 1 || email == null || email.length() < 1 || policy_type == null || policy_type.length() < 1) {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }


        /* Check the fields required by the user type */
        if (user_type.equals("1")) {
            // Personal fields are required for type "1" (-1102).
            if (zipcode == null || zipcode.length() < 1 || addr == null || addr.length() < 1 || phone == null || phone.length() < 1) {
                errno = -1102;
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        } else if (user_type.equals("2")) {
            // Company fields are required for type "2" (-1103).
            if (company_name == null || company_name.length() < 1 || corp_zipcode == null || corp_zipcode.length() < 1 ||
                    corp_addr == null || corp_addr.length() < 1 || corp_phone == null || corp_phone.length() < 1) {
                errno = -1103;
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }

        } else if (!user_type.equals("3")) {
            errno = -1104;
            errMsg = "Invalid user type";
            return errno;
        }

        // Accepts only the eight known policy codes (-1105) before the per-type check below.
        if (policy_type.equals("01") || policy_type.equals("02") || policy_type.equals("03") || policy_type.equals("04") ||
                policy_type.equals("05") ||
                policy_type.equals("61") ||
                policy_type.equals("62") ||
                policy_type.equals("69")) {
            /* lower is OK.   */
        } else {
            errno = -1105;
            errMsg = "Invalid policy type";
            return errno;
        }


        // Type 1 and type 2 each narrow the policy codes to their own four (-1106, -1107); type 3
        // skips this step.
        if (user_type.equals("1")) {
            if (policy_type.equals("01") || policy_type.equals("04") || policy_type.equals("62") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1106;
                errMsg = "People Cert requires policy type '01, 04, 62, 69'";
                return errno;
            }
        } else if (user_type.equals("2")) {
            if (policy_type.equals("02") || policy_type.equals("05") || policy_type.equals("61") || policy_type.equals("69")) {
                /* lower is OK.   */
            } else {
                errno = -1107;
                errMsg = "Company Cert requires policy type '02, 05, 61, 69'";
                return errno;
            }

        }

        /* convert string to byte format.  null ok */
        if (company_name != null)
            companyName = company_name.getBytes();
        if (ref_code != null)
            refCode = ref_code.getBytes();
        if (other_cert != null)
            otherCert = other_cert.getBytes();
        if (pubkey_hash != null)
            pubKeyHash = pubkey_hash.getBytes();
        if (pubkey_expo != null)
            pubKeyExpo = pubkey_expo.getBytes();
        if (zipcode != null)
            zipCode = zipcode.getBytes();
        if (addr != null)
            address = addr.getBytes();
        if (phone != null)
            telPhone = phone.getBytes();
        if (corp_zipcode != null)
            corpZipCode = corp_zipcode.getBytes();
        if (corp_addr != null)
            corpAddr = corp_addr.getBytes();
        if (corp_phone != null)
            corpTel = corp_phone.getBytes();
        // Checked after validation; a null host returns -3010 with nothing sent to the RA.
        if (config.getRaHost() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL , "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");            
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";            
            return errno;
        }    
        // Same argument order as the new-user and renewal calls.
        ret = xecurelib.registerUpdateUser(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(), user_type.getBytes(), companyName, ssn.getBytes(), refCode,
                user_name.getBytes(), email.getBytes(), policy_type.getBytes(), otherCert, pubKeyHash, pubKeyExpo, zipCode, address, telPhone, corpZipCode, corpAddr, corpTel);

        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
        .append("PublicRA.registerUpdateUser : registerNewUser ret ")
        .append(ret).toString() );        
        
        // Only a 0 return replaces the cached reguser fields.
        errno = ret;
        if (ret != 0) {                  
            errMsg = new String(xecurelib.errMsg);
        } else {
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerUpdateUser : reguser_Message ")
            .append(reguser_Message).toString() );        
        
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerUpdateUser : reguser_RegDate ")
            .append(reguser_RegDate).toString() );        
            
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , new StringBuffer()
            .append("PublicRA.registerUpdateUser : reguser_RegSerial ")
            .append(reguser_RegSerial).toString() ); 
            
            // A missing company is stored as null rather than kept from a previous call.
            if (xecurelib.reguser_Company != null) {
               
                reguser_Company = new String(xecurelib.reguser_Company);
            } else
                reguser_Company = null;
            
            // reguser_Code is left as it was.
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

        }

        return ret;
    }

    /**
     * Lists certificates for user_id or ssn_dn under view_option, paged by rec_start_num and
     * rec_req_num; behaves as the seven-argument overload with server_option 1, and rows are read
     * afterwards with getResponseFromCertView.
     */
    public int viewCertificate(String user_id,  String ssn_dn,
            String view_option, String policy_type, int rec_start_num, int rec_req_num) {
        int ret;
        // view_option must be "1", "2" or "3", else -1122.
        if ( !(view_option.equals("1") || view_option.equals("2") || view_option.equals("3")) ) {
            errno = -1122;      
            errMsg = "Invalid service code for cert view ";
            return -1122;            
        }
        // At most 20 rows per request; 21 returns -1123 and leaves the previous view's arrays in
        // place, since they are replaced only after both checks pass.
        if (rec_req_num > 20 ) {
            errno = -1123;      
            errMsg = "Request Record number cannot exceed 20.";
            return -1123;            
        }
       
        // The count is recorded and fresh arrays of that length are handed to the library to fill,
        // which discards the previous view's rows. Example: rec_req_num 3 gives eight 3-row byte
        // arrays, with every row null, and one int array of three zeros until the library fills
        // them.
        viewcert_rec_req_num = rec_req_num;     
        xecurelib.viewcert_Serial = new byte[rec_req_num][];
        xecurelib.viewcert_UserId = new byte[rec_req_num][];
        xecurelib.viewcert_UserDN = new byte[rec_req_num][];
        xecurelib.viewcert_Ssn = new byte[rec_req_num][];
        xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
        xecurelib.viewcert_Validto = new byte[rec_req_num][];
        xecurelib.viewcert_Status = new byte[rec_req_num][];
        xecurelib.viewcert_RecNum = new int[rec_req_num];
        xecurelib.viewcert_PolicyType = new byte[rec_req_num][];
        
        // Passes server option 1 and the config's getUseRmpAgent value along with paging values,
        // which go unchecked apart from the limit above.
        ret = xecurelib.viewCertificate(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), user_id.getBytes(), ssn_dn.getBytes(), view_option.getBytes(),
                policy_type.getBytes(), rec_start_num, rec_req_num, 1, config.getUseRmpAgent());
        // Only negative codes are failures; zero or positive is returned as it is, with errMsg
        // unchanged.
        if (ret < 0) {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);         
        } else
            errno = ret;        
        return ret;
    }    
    
    /**
     * Same as the six-argument form, except that the caller picks server_option, which goes to the
     * library unchecked.
     */
    public int viewCertificate(String user_id,  String ssn_dn,
            String view_option, String policy_type, int rec_start_num, int rec_req_num, int server_option) {
         int ret;
        if ( !(view_option.equals("1") || view_option.equals("2") || view_option.equals("3")) ) {
            errno = -1122;      
            errMsg = "Invalid service code for cert view ";
            return -1122;            
        }
        // The 20-row limit applies here as well (-1123).
        if (rec_req_num > 20 ) {
            errno = -1123;      
            errMsg = "Request Record number cannot exceed 20.";
            return -1123;            
        }
       
        // Arrays are reallocated before the call, exactly as in the other overload, so the row
        // count and the array lengths always match.
        viewcert_rec_req_num = rec_req_num;     
        xecurelib.viewcert_Serial = new byte[rec_req_num][];
        xecurelib.viewcert_UserId = new byte[rec_req_num][];
        xecurelib.viewcert_UserDN = new byte[rec_req_num][];
        xecurelib.viewcert_Ssn = new byte[rec_req_num][];
        xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
        xecurelib.viewcert_Validto = new byte[rec_req_num][];
        xecurelib.viewcert_Status = new byte[rec_req_num][];
        xecurelib.viewcert_RecNum = new int[rec_req_num];
        xecurelib.viewcert_PolicyType = new byte[rec_req_num][];
        
        // The call differs from the other overload only in passing the caller's server_option.
        ret = xecurelib.viewCertificate(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), user_id.getBytes(), ssn_dn.getBytes(), view_option.getBytes(),
                policy_type.getBytes(), rec_start_num, rec_req_num, server_option, config.getUseRmpAgent());

        // Negative codes copy the library message; other codes only update errno.
        if (ret < 0) {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);         
        } else
            errno = ret;        
        return ret;
        
    }

    /**
     *  Get details of a register event. The fields can be read afterwards
     *  with getResponseFromResultView.
     * @param reg_date Date of registration
     * @param reg_serial Register serial number
     * @param org_id Organization id
     * @param code Code passed to the RA
     * @return return code from the RA call, -1131 if reg_date or reg_serial is missing
     */
    public int viewRegisterUserResult(String reg_date, String reg_serial,String org_id,String code) {
        int ret;
        
        // reg_date and reg_serial must both be non-empty; org_id and code are passed on without
        // checks.
        if (reg_date == null || reg_serial == null || reg_date.length() < 1 || reg_serial.length() < 1)
        {
             errno = -1131;
             // The fixed message is stored as it is and returned later by getLastErrorMsg.
             errMsg = "등록일시와 접수일련번호가 입력이 되지 않았습니다.";
             return errno;
        }
        
        // The results land in the library's resultview fields, which getResponseFromResultView
        // reads afterwards.
        ret = xecurelib.viewRegisterUserResult(config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(), reg_date.getBytes(), reg_serial.getBytes(), org_id.getBytes(), code.getBytes());
        // As with viewCertificate, only negative codes set errMsg; zero or positive codes update
        // errno alone.
        if (ret < 0) {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);         
        } else
            errno = ret;
        return ret;
    }

}
