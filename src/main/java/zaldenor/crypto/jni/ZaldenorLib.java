/*
 * Wraps a native cryptography and certificate library behind Java `native` method declarations. A
 * static block loads the library when the class is first used. The first constructor call that has
 * a non-null config then sets up logging, checks the license and registers keys, TSA settings and
 * RA settings once for the whole JVM. Native results are returned directly, and many public
 * byte-array fields are grouped by operation prefix. For streamed file enveloping, `envelopeFile`
 * installs a caller's `OutputStream` around the native call, and `writeStream` writes to that
 * stream.
 */
package zaldenor.crypto.jni;

import java.io.IOException;
import java.io.OutputStream;

import zaldenor.servlet.ZaldenorConfig;

/**
 * Instances share one process-wide native setup, guarded by the static `inited` flag. Each
 * instance holds its own output stream and its own public result fields, so two instances do not
 * see each other's values in those fields.
 */
public class ZaldenorLib {

	static {

        // The library loads once, when the class is initialised. A failure here is only printed
        // and not rethrown, so the class still loads. Every later call to a native method then
        // throws `UnsatisfiedLinkError` instead.
        try {

            System.loadLibrary("XWservlet");

        } catch (SecurityException e) {

            // A `SecurityException` means a security manager refused the load. Only a fixed
            // message is printed, and the exception's own message is dropped.
            System.out.println("[ZaldenorLib]: security exception occurred. loading library failed.");

        } catch (UnsatisfiedLinkError e) {

            // An `UnsatisfiedLinkError` here usually means the library file was not found on
            // `java.library.path` or could not be linked.
            System.out.println("[ZaldenorLib]: unsatisfied link error. loading library failed.");

            // The error text is printed because it normally names the library or path that failed,
            // which the fixed line above does not.
            System.out.println(e.getMessage());

        }
    }

	/**
	 * Static, so it is set once for all instances. After it becomes true, no constructor repeats
	 * logging, license or key setup, even if it is given a different config.
	 */
	private static boolean inited = false;

	/**
	 * A private lock that only the constructor uses. It makes sure one thread at a time runs the
	 * one-time native setup.
	 */
	private static Object init_sync = new Object();

	/**
	 * A null config skips all native setup and gives an instance with default field values. Any
	 * other config starts the one-time setup, and only the first such constructor to take the lock
	 * actually runs it.
	 */
	public ZaldenorLib(ZaldenorConfig config){

		if (config != null)
        {
        	// An unlocked early exit, so constructors after setup do not have to contend for
        	// `init_sync`.
        	if(inited) return;

            synchronized(init_sync) {

                // The flag is checked again inside the lock. Two threads can both pass the
                // unlocked check before either one sets `inited`, and this second check keeps the
                // setup from running twice.
                if(!inited){

                    // Logging is set up before the license check, so it runs even when the license
                    // fails. `getBytes()` with no charset encodes using the platform default
                    // charset. The same is true for every other `getBytes()` call in this class.
                    init_jni_log(config.getLogDir().getBytes(), config.getLogFile().getBytes(), config.getLogLevel());

                    // The code treats any non-zero return from `check_license` as failure. On
                    // failure, only a message is printed, and none of the key, TSA, DN list,
                    // authority code, RMP agent or timeout settings are made.
                    if(check_license(config.getLicenseFile().getBytes()) != 0){

                    	System.out.println("[ZaldenorLib] : license failed");

                	}else{

	                	// Server key, key type 1. The HSM flag is checked first, so when it is
	                	// true the DN and password path is not used at all. Without HSM, a key is
	                	// registered only if a server DN is set. When `getKeyPwd()` is null, the
	                	// password passed is a single space byte rather than an empty array.
	                	if(config.getServerUseHSM()){

	                		// The slot ID, encrypted PIN and object IDs are passed as they come
	                		// from the config. Only the key DB directory and the DN are converted
	                		// to bytes.
	                		set_SetServerKeyPWD_HSM(config.getServerSlotID(), config.getServerEncPIN(), config.getServerKeyObjID(), config.getServerCertObjID(), config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), 1);

	                	}else if(config.getServerCertDN() != null){

	                													//1 : Server

	                		if(config.getKeyPwd() != null)

	                    		set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), config.getKeyPwd().getBytes(), 1);

	                    	else

	                        	set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), " ".getBytes(), 1);

	                    }

	                	// The RMP key, key type 2, is registered only when `getUseRmp()` is
	                	// exactly 1. Values such as 0 or 2 skip the whole block, including the HSM
	                	// branch.
	                	if(config.getUseRmp() == 1){

	                		// This has the same structure as the server branch. HSM takes
	                		// precedence, and otherwise a non-null RMP DN is needed, with a single
	                		// space used as the password when `getRmpKeyPwd()` is null.
	                		if(config.getRmpUseHSM()){

	                    		set_SetServerKeyPWD_HSM(config.getRmpSlotID(), config.getRmpEncPIN(), config.getRmpKeyObjID(), config.getRmpCertObjID(), config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), 2);

	                    	}else if(config.getRmpCertDN() != null){

	                    													//2 : RMP

	                    		if(config.getRmpKeyPwd() != null)

	                    			set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), config.getRmpKeyPwd().getBytes(), 2);

			                    else

			                    	set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), " ".getBytes(), 2);

	                    	}

	                	}

	                	// The RA key, key type 3, has no HSM option. The DN must be non-null and
	                	// non-empty, so a DN of "" skips registration, unlike the server and RMP
	                	// branches, which accept an empty DN.
	                	if(config.getZaldenorRACertDN() != null && config.getZaldenorRACertDN().length() > 0){

	                													//3 : ZaldenorRA

	                		if(config.getZaldenorRAKeyPwd() != null)

	                			set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorRACertDN().getBytes(), config.getZaldenorRAKeyPwd().getBytes(), 3);

	                    	else

	                    		set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorRACertDN().getBytes(), " ".getBytes(), 3);

	                	}


	                	// The CA key, key type 4, follows the server pattern: HSM first, and
	                	// otherwise a non-null, non-empty DN. A null CA password falls back to a
	                	// single space, as in the other branches.
	                	if(config.getZaldenorCAUseHSM()){

	                		set_SetServerKeyPWD_HSM(config.getZaldenorCASlotID(), config.getZaldenorCAEncPIN(), config.getZaldenorCAKeyObjID(), config.getZaldenorCACertObjID(), config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), 4);

	                	}else if(config.getZaldenorCACertDN() != null && config.getZaldenorCACertDN().length() > 0){

	                													//4 : ZaldenorCA

	                		if(config.getZaldenorCAKeyPwd() != null)

	                			set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), config.getZaldenorCAKeyPwd().getBytes(), 4);

	                    	else

	                    		set_SetServerKeyPWD(config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), " ".getBytes(), 4);

	                	}


	                		// This call always runs once the license passes, whether or not any
	                		// TSA value is configured. Each null config value becomes a
	                		// zero-length byte array, so the native side never receives a null for
	                		// these five arguments.
	                		set_TSACertificate(
	                			(config.getKeydbDir() != null) ? config.getKeydbDir().getBytes() : "".getBytes(),
	                			(config.getTSACert() != null) ? config.getTSACert().getBytes() : "".getBytes(),
	                			(config.getTSACertSerial() != null) ? config.getTSACertSerial().getBytes() : "".getBytes(),
	                			(config.getTSAId() != null) ? config.getTSAId().getBytes() : "".getBytes(),
	                			(config.getTSAPwd() != null) ? config.getTSAPwd().getBytes() : "".getBytes());

	                		// The acceptable-DN list is sent only when it is non-null. An empty
	                		// string is still sent, as a zero-length array.
	                		if(config.getAcceptableDnList() != null)

		                    	set_acc_dn_list(config.getAcceptableDnList().getBytes());

			                // All three conditions must hold. For example, with an authority code
			                // and host set but `getRaPort2()` returning 0, the authority code is
			                // never registered.
			                if((config.getAuthorityCode() != null) && (config.getRaHost2() != null) && (config.getRaPort2() != 0))

			                	set_SetAuthorityCode(config.getAuthorityCode().getBytes(), config.getRaHost2().getBytes(), config.getRaPort2());
	                		// The RMP agent flag is sent as is, with no range check. This happens
	                		// regardless of `getUseRmp()`.
	                		set_SetUseRmpAgent(config.getUseRmpAgent());
                            // Only the SFRA socket timeout is set during setup.
                            // `setSocketTimeOut_SFPRA` is not called here, so that setting is left
                            // for callers.
                            setSocketTimeOut_SFRA(config.getRaSockTimeOut());
                        }


	                // This line is inside the `!inited` block and outside the license check. So
	                // the flag becomes true after a failed license as well, and no later
	                // constructor retries setup.
	                inited = true;
	            }
            }
        }
    }

	/**
	 * Public mutable result fields, one set per instance. No method in this class writes to them.
	 * Because they are reused, a value from one call can still be present when a later call leaves
	 * that field untouched.
	 */
	public byte[] MultiSignedData;
	public byte[] PlainData;
	/**
	 * Plain `int` fields such as this one start at 0, and `byte[]` fields with no initialiser
	 * start at null. So a zero count or a null array can mean "never set" as well as "empty".
	 */
	public int PlainDataLen;
	public byte[][] szSubject;
	public byte[][] certPem;
	public int nSigner;
	public byte[] VerifyPlain;
	public byte[][] szVerifySubject;
	public byte[][] VerfiyCertPem;
	public int VerifynSigner;
	/**
	 * The `cert_` group starts out explicitly null. The explicit null is the same as the Java
	 * default and carries no other meaning.
	 */
	public byte[] cert_Version = null;
	public byte[] cert_Serial = null;
	public byte[] cert_SignatureAlgId = null;
	public byte[] cert_Issuer = null;
	public byte[] cert_Subject = null;
	public byte[] cert_SubjectPublicKeyAlgId = null;
	public byte[] cert_From = null;
	public byte[] cert_To = null;
	public byte[] cert_Signature = null;
	public byte[] cert_IssuerAltName = null;
	public byte[] cert_SubjectAltName = null;
	public byte[] cert_KeyUsage = null;
	public byte[] cert_ExtKeyUsage = null;
	public byte[] cert_Policy = null;
	public byte[] cert_PolicyMapping = null;
	public byte[] cert_BasicConstraint = null;
	public byte[] cert_PolicyConstraint = null;
	public byte[] cert_DistributionPoints = null;
	public byte[] cert_AuthorityKeyId = null;
	public byte[] cert_SubjectKeyId = null;
	public byte[] cert_PublicKey = null;
	public byte[] cert_UserNotice = null;
	public byte[] cert_CPS = null;
	public byte[] cert_RegisteredNumber = null;
	public byte[] cert_RepresentativeName = null;
	public byte[] cert_RepresentativeTitle = null;
	public byte[] cert_CorporationName = null;
	/**
	 * This is a plain `int` with no initialiser, so it reads 0 until something assigns it.
	 */
	public int is_vid;
	public int cert_PubKeyLen;
	public byte[] signer_pem = null;
	public byte[] reguser_Message = null;
	public byte[] reguser_Code = null;
	public byte[] reguser_RegDate = null;
	public byte[] reguser_RegSerial = null;
	public byte[] reguser_Company = null;
	public byte[] reguser_UserName = null;
	public byte[] reguser_UserId = null;
	public byte[] reguser_Ssn = null;
	public byte[] reguser_RefCode = null;
	public byte[] reguser_AuthCode = null;
	public byte[] reguser_PolicyType = null;
	public byte[] reguser_RootHash = null;
	/**
	 * The `viewcert_` arrays are two-dimensional and start out null. Each outer index appears to
	 * hold one record's value, and `viewcert_RecNum` is a separate `int` array rather than bytes.
	 */
	public byte[][] viewcert_Serial;
	public byte[][] viewcert_UserId;
	public byte[][] viewcert_UserDN;
	public byte[][] viewcert_Ssn;
	public byte[][] viewcert_Validfrom;
	public byte[][] viewcert_Validto;
	public byte[][] viewcert_Status;
	public int viewcert_RecNum[];
	public byte[][] viewcert_PolicyType;
	/**
	 * This total is a separate scalar from the arrays above and is not derived from their lengths
	 * by any code here.
	 */
	public int viewcert_TotalRecNum;
	public byte[] resultview_Message = null;
	public byte[] resultview_RegDate = null;
	public byte[] resultview_RegSerial = null;
	public byte[] resultview_RegType = null;
	public byte[] resultview_Company = null;
	public byte[] resultview_UserName = null;
	public byte[] resultview_UserId = null;
	public byte[] resultview_Ssn = null;
	public byte[] resultview_RefCode = null;
	public byte[] resultview_AuthCode = null;
	public byte[] resultview_EventDate = null;
	public byte[] resultview_CertSerial = null;
	public byte[] resultview_EventType = null;
	public byte[] resultview_Validfrom = null;
	public byte[] resultview_Validto = null;
	public byte[] resultview_Dn = null;
	public byte[] resultview_PolicyType = null;
	public byte[] resultview_RootHash = null;
	public byte[] change_uid_Code = null;
	public byte[] change_uid_Message = null;
	public byte[] forceRevoke_message = null;
	public byte[] forceRevoke_ssn = null;
	public byte[] forceRevoke_userid = null;
	public byte[] forceRevoke_code = null;
	public byte[] forceRevoke_corpcode = null;
	public byte[] forceRevoke_policytype = null;
	public byte[] ocsp_code = null;
	public byte[] ocsp_message = null;
	public byte[] ocsp_issuer_dn = null;
	public byte[] ocsp_cert_serial = null;
	public byte[] ocsp_cert_status = null;
	public byte[] ocsp_revoked_time = null;
	public byte[] ocsp_revoked_reason = null;
	public byte[] ocsp_produceat = null;
	public byte[] reguser_Message_XRA = null;
	public byte[] reguser_Code_XRA = null;
	public byte[] reguser_RegDate_XRA = null;
	public byte[] reguser_RegSerial_XRA = null;
	public byte[] reguser_Company_XRA = null;
	public byte[] reguser_UserName_XRA = null;
	public byte[] reguser_UserId_XRA = null;
	public byte[] reguser_Ssn_XRA = null;
	public byte[] reguser_RefCode_XRA = null;
	public byte[] reguser_AuthCode_XRA = null;
	public byte[] reguser_CertType_XRA = null;
	public byte[] reguser_CertClass_XRA = null;
	public byte[] reguser_CorpCode_XRA = null;
	/**
	 * A second `viewcert_` set with the `_XRA` suffix. It is kept separate from the unsuffixed
	 * set, so calls that fill one set leave the other unchanged.
	 */
	public byte[][] viewcert_Serial_XRA;
	public byte[][] viewcert_UserId_XRA;
	public byte[][] viewcert_UserDN_XRA;
	public byte[][] viewcert_Ssn_XRA;
	public byte[][] viewcert_Validfrom_XRA;
	public byte[][] viewcert_Validto_XRA;
	public byte[][] viewcert_Status_XRA;
	public int viewcert_RecNum_XRA[];
	public byte[][] viewcert_CertType_XRA;
	public byte[][] viewcert_CertClass_XRA;
	public int viewcert_TotalRecNum_XRA;
	public byte[] resultview_Message_XRA = null;
	public byte[] resultview_RegDate_XRA = null;
	public byte[] resultview_RegSerial_XRA = null;
	public byte[] resultview_RegType_XRA = null;
	public byte[] resultview_Company_XRA = null;
	public byte[] resultview_UserName_XRA = null;
	public byte[] resultview_UserId_XRA = null;
	public byte[] resultview_Ssn_XRA = null;
	public byte[] resultview_RefCode_XRA = null;
	public byte[] resultview_AuthCode_XRA = null;
	public byte[] resultview_EventDate_XRA = null;
	public byte[] resultview_CertSerial_XRA = null;
	public byte[] resultview_EventType_XRA = null;
	public byte[] resultview_Validfrom_XRA = null;
	public byte[] resultview_Validto_XRA = null;
	public byte[] resultview_CertType_XRA = null;
	public byte[] resultview_CertClass_XRA = null;
	public byte[] reguser_Message_XCA = null;
	public byte[] reguser_Code_XCA = null;
	public byte[] reguser_RegDate_XCA = null;
	public byte[] reguser_RegSerial_XCA = null;
	public byte[] reguser_Company_XCA = null;
	public byte[] reguser_UserName_XCA = null;
	public byte[] reguser_UserId_XCA = null;
	public byte[] reguser_Ssn_XCA = null;
	public byte[] reguser_RefCode_XCA = null;
	public byte[] reguser_AuthCode_XCA = null;
	public byte[] reguser_CertType_XCA = null;
	public byte[] reguser_CertClass_XCA = null;
	public byte[] reguser_CorpCode_XCA = null;
	public byte[] pre_reguser_Message_XCA = null;
	public byte[] pre_reguser_Code_XCA = null;
	public byte[] reqsec_Code_XCA = null;
	public byte[] reqsec_Message_XCA = null;
	public byte[] reqsec_CorpCode_XCA = null;
	public byte[] reqsec_SignCert_XCA = null;
	public byte[] reqsec_SignKey_XCA = null;
	public byte[] reqsec_SignRandom_XCA = null;
	public byte[] reqsec_KmCert_XCA = null;
	public byte[] reqsec_KmKey_XCA = null;
	public byte[] reqsec_KmRandom_XCA = null;
	/**
	 * A third `viewcert_` set with the `_XCA` suffix, which also has `CertType` and `CertClass`
	 * columns.
	 */
	public byte[][] viewcert_Serial_XCA;
	public byte[][] viewcert_UserId_XCA;
	public byte[][] viewcert_UserDN_XCA;
	public byte[][] viewcert_Ssn_XCA;
	public byte[][] viewcert_Validfrom_XCA;
	public byte[][] viewcert_Validto_XCA;
	public byte[][] viewcert_Status_XCA;
	public int viewcert_RecNum_XCA[];
	public byte[][] viewcert_CertType_XCA;
	public byte[][] viewcert_CertClass_XCA;
	/**
	 * The total starts at 0, which is also the Java default for `int`. So reading it before any
	 * fill gives 0, the same as the other two totals.
	 */
	public int viewcert_TotalRecNum_XCA = 0;
	public byte[] vid_CertPem;
	public byte[] vid_Idn;
    public byte[] vid_RealName;
	/**
	 * `errno` and `errMsg` are plain public fields with no accessor. They are per instance and are
	 * not cleared between calls.
	 */
	public int errno;
	public byte[] errMsg;
	public byte[] userid = null;
	public byte[] env_vid = null;
	public byte[] timestamp_time;
    public byte[] timestamp_accuracy;
	public byte[][] signedAttr_signTime = null;

	/**
	 * The destination for `writeStream`. It is only changed through `setOutputStream` and
	 * `clearOutputStream`, and it is null except while `envelopeFile(byte[], byte[], OutputStream,
	 * boolean)` is running or a caller sets it directly.
	 */
	private OutputStream outputStream = null;

	/**
	 * This array is filled only by `mallocSplitedCerts`. Its rows start as null until something
	 * assigns each one.
	 */
	public byte[][] splitedCerts = null;
	public byte[] content = null;

	/**
	 * Replaces any current stream without flushing or closing it. The caller keeps ownership of
	 * the stream it passes in.
	 */
	public void setOutputStream(OutputStream os)
	{
		outputStream = os;
	}

	/**
	 * Clears the reference only. The stream is not flushed or closed, so the caller must do that
	 * after enveloping.
	 */
	public void clearOutputStream()
	{
		outputStream = null;
	}

	/**
	 * Installs `os` as the current output stream, runs the native streaming envelope and then
	 * clears the stream. The native status code is returned unchanged. This overload is separate
	 * from the native `envelopeFile` that takes an output file name.
	 */
	public int envelopeFile(byte []certPem, byte []inFn, OutputStream os, boolean tsa)
	{
		// Set to 0 and then always overwritten by the native return value.
		int ret = 0;
		setOutputStream(os);
		ret = envelopeFile_stream(certPem, inFn, tsa);
		// Clearing the stream afterwards stops a later `writeStream` call on this instance from
		// writing into a stream that this call's caller has already finished with.
		clearOutputStream();
		return ret;
	}

    /**
     * Writes the whole array to the current stream and returns 0. It returns -1 without writing if
     * no stream is set. An `IOException` from the stream is passed to the caller rather than
     * turned into a return code.
     */
    public int writeStream(byte []data) throws IOException
    {
        if (outputStream == null) return -1;

        // Each call writes the full array with no offset or length. For example, a 4096-byte array
        // produces exactly 4096 bytes on the stream. A null `data` is not checked here.
        outputStream.write(data);

        return 0;
    }

	/**
	 * Makes an outer array with one null row per signer. For example, `nSigners` = 3 gives
	 * `splitedCerts.length` = 3, with every element null.
	 */
	public void mallocSplitedCerts(int nSigners)
	{
		// A value of 0 or less leaves `splitedCerts` as it was, which may be null or an array from
		// an earlier call. It is not reset.
		if(nSigners > 0)
		{
			splitedCerts = new byte[nSigners][];
		}
	}

    /**
     * From here on, every method is `native` and is bound to the library loaded in the static
     * block. If that load failed, calling any of them throws `UnsatisfiedLinkError`.
     */
    public native void set_SetAuthorityCode(byte[] authcode, byte[] raHost2, int raPort2);
	/**
	 * The constructor calls this once, before the license check, with the configured log
	 * directory, file name and level.
	 */
	public native void init_jni_log(byte[] logDir, byte[] logFileName, int log_level);

	public native byte[] keKeyEnvelopeData(byte[] keKey, byte[] data);
	public native byte[] keKeyEnvelopeDataEx(byte[] keKey, int alg, byte[] data, boolean withHSMInfo);
	public native byte[] keKeyDeEnvelopeData(byte[] keKey, byte[] data);
	public native byte[] keKeyDeEnvelopeDataEx(byte[] keKey, int alg, byte[] data);
	public native byte[] envelopeData(byte[] certPem, byte[] data);
	public native byte[] deEnvelopeData(byte[] data);

	public native byte[] envelopeBinData(byte[] certPem, byte[] data);
	public native byte[] keKeyEnvelopeDataCMS(byte[] keKey, byte[] data);
	public native byte[] envelopeDataCMS(byte[] certPem, byte[] data);

	public native byte[] signMessage(byte[] data);

	public native byte[] signMessageBase64(byte[] data);
	public native byte[] signMessageCMS(byte[] data);

	public native byte[] verifyMessage(byte[] data, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] operatorId, byte[] cadn_list, int vFlag);
	public native byte[] verifyMessageM(byte[] data, byte[] subject);

	public native byte[] blockEnc(int algType, int hashAlg, byte[] macKey, byte[] key, byte[] iv, byte[] data);
	public native byte[] blockDec(int algType, int hashAlg, byte[] macKey, byte[] key, byte[] iv, byte[] data);
	public native byte[] urlEnc(byte[] data);
	public native byte[] urlDec(byte[] data);
	/**
	 * The constructor reads a return of 0 as success and anything else as failure. A call from
	 * elsewhere gets the raw code back.
	 */
	public native int check_license(byte[] cert);


	/**
	 * File-based calls like this one take file names as byte arrays and return an `int` status
	 * rather than data.
	 */
	public native int signFile(byte[] inFn, byte[] outFn, int algType);
	public native int verifyFile(byte[] inFn, byte[] signedData, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] operatorId, byte[] cadn_list);

	public native byte[] MultiSignMessage(byte[] data);

	public native byte[] MultiSignMessageCMS(byte[] data);

	public native int verifyFileMulti(byte[] inFn, byte[] signedData);

    public native int verifyFileMultiS(byte[] inFn, byte[] signedData);

	public native byte[] verifyMultiSignMessage(byte[] data, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateRaCertFN);

	public native byte[] getServerCertPem();

	public native byte[] getSignedDataFromFile(byte[] inFn);

	/**
	 * Returns an `int` status. This class gives no other way to read what the call extracts, apart
	 * from the public `cert_` fields.
	 */
	public native int extractCertInfo(byte[] certPem);

	public native int registerNewUser(byte[] raHost, int raPort, int raProtocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn, byte[] refCode, byte[] userName, byte[] email, byte[] policyType, byte[] otherCert, byte[] pubKeyHash, byte[] pubKeyExpo, byte[] zipCode, byte[] address, byte[] phone, byte[] corpZipCode, byte[] corpAddr, byte[] corpPhone);

	public native int registerRenewUser(byte[] raHost, int raPort, int raProtocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn, byte[] refCode, byte[] userName, byte[] email, byte[] policyType, byte[] otherCert, byte[] pubKeyHash, byte[] pubKeyExpo, byte[] zipCode, byte[] address, byte[] phone, byte[] corpZipCode, byte[] corpAddr, byte[] corpPhone);

	public native int registerUpdateUser(byte[] raHost, int raPort, int raProtocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn, byte[] refCode, byte[] userName, byte[] email, byte[] policyType, byte[] otherCert, byte[] pubKeyHash, byte[] pubKeyExpo, byte[] zipCode, byte[] address, byte[] phone, byte[] corpZipCode, byte[] corpAddr, byte[] corpPhone);

	public native int changeUserID(byte[] raHost, int raPort, int raProtocol, byte[] oldUserId, byte[] newUserId);


	public native int forceRevokeCertificate(byte[] raAdminHost, int raAdminPort, byte[] policyType, byte[] ssn, byte[] userId, int reason);

	public native int modifyCertStatus(byte[] raHost, int raPort, int raProtocol, byte[] certSerial, byte[] userId, byte[] ssn, byte[] serviceCode, int recordNum, int useRmpAgent);

	public native int viewCertificate(byte[] raHost, int raPort, int raProtocol, byte[] userId, byte[] ssnDn, byte[] viewOption, byte[] policyType, int recStartNum, int recReqNum, int serverOption, int useRmpAgent);

	public native int viewRegisterUserResult(byte[] raHost, int raPort, int raProtocol, byte[] regDate, byte[] regSerial, byte[] orgId, byte[] code);

	public native int registerNlNewUser(byte[] raHost, int raPort, int raProtocol, byte[] userId, byte[] certSerial, byte[] userNumber, byte[] nlKey, byte[] license);
	public native int viewCertificate_XRA(byte[] raHost, int raPort, int raType, int rmpType, byte[] operatorId, byte[] serviceCode, byte[] userNo, byte[] reserved, int statusCode, int reqNum);
	public native int registerOCSPCertificate(byte[] keydbDir, byte[] certPolicy, byte[] userId, byte[] pemCertificate, byte[] userClass);

	public native int registerNewUser_XRA(byte[] raHost, int raPort, int raType, int rmpType, byte[] operatorId, byte[] userType, byte[] userNo, byte[] userName, byte[] userId, byte[] ssn, byte[] company, byte[] field1, byte[] field2, byte[] field3, byte[] field4, byte[] field5, byte[] field6, byte[] field7, byte[] field8, byte[] field9, byte[] certType, byte[] certClass);
	public native int modifyCertStatus_XRA(byte[] raHost, int raPort, int raType, int rmpType, byte[] certSerial, byte[] operatorId, byte[] serviceCode, byte[] reserved);

	public native int viewRegisterUserResult_XRA(byte[] raHost, int raPort, int raType, int rmpType, byte[] userId, byte[] reserved);

	public native int virtualIDVerifyS(byte[] vidMsg, byte[] vidCertPem, byte[] b64ConPair);
	public native int virtualIDVerify(byte[] vidMsg, int timeout, byte[] conPair);
	public native int virtualIDVerifyEx(byte[] oneTimeToken, byte[] vid, byte[] conPair, byte[] b64ConPair, int nameLen);

	public native int registerNewUser_XCA(byte[] crt_info, int certType, int certClass, int recovery_num, byte[] set4, byte[] set5, byte[] set6, byte[] set7, byte[] set8, byte[] set9, byte[] set10, byte[] set11, byte[] set12, byte[] set13, byte[] set14, byte[] set15, byte[] set16, byte[] set17, byte[] set18, byte[] set19, byte[] set20, byte[] set21, byte[] set22, byte[] set23, byte[] set24, byte[] set25, byte[] set26, byte[] set27, byte[] set28, byte[] set29, int useRaSeed);
	public native int registerPreNewUser_XCA(byte[] crt_info, int certType, int set3, int set4, byte[] set5, byte[] set6, byte[] set7, byte[] set8, byte[] set9, byte[] set10, byte[] set11, byte[] set12, byte[] set13, byte[] set14, byte[] set15, byte[] set16, byte[] set17, byte[] set18, byte[] set19, byte[] set20, byte[] set21, byte[] set22, byte[] set23, byte[] set24, byte[] set25, byte[] set26, byte[] set27, byte[] set28, byte[] set29, byte[] set30);
	public native int modifyCertStatus_XCA(byte[] crt_info, int certType, int status, int policy_oid, byte[] ssn, byte[] userId, byte[] certPwd);

	public native int viewCertificate_XCA(byte[] crt_info, int certType, int certClass, int policy_oid, byte[] ssn, byte[] userId, byte[] set6, byte[] set7, int set8, int set9);
	public native int requestSecretDownload(byte[] crt_info, int certType, int policy_oid, int recovery_num, byte[] cn, byte[] key_seed, byte[] auth_code, byte[] set8, byte[] set9);
	public native byte[] getCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userInfo);
	public native byte[] revokeCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userDN);
	public native byte[] requestCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userID, byte[] userXML, byte[] userPrivateKey, byte[] userPrivateKeyPwd, byte[] ofp, byte[] additional1, byte[] additional2, byte[] additional3);
	public native byte[] replaceCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userID, byte[] userXML, byte[] userPrivateKey, byte[] userPrivateKeyPwd, byte[] ofp, byte[] additional1, byte[] additional2, byte[] additional3);
	public native byte[] renewCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userID, byte[] userXML, byte[] userPrivateKey, byte[] userPrivateKeyPwd, byte[] ofp, byte[] additional1, byte[] additional2, byte[] additional3);
	public native byte[] updateCertificate_SFPRA(byte[] serv_addr, int serv_port, byte[] srvCertFN, byte[] srvKeyFN, byte[] raCertFN, byte[] userPemCert, byte[] userPrivateKey, byte[] userPrivateKeyPwd, byte[] ofp, byte[] additional1, byte[] additional2, byte[] additional3);
	public native long UTCTime();

	/**
	 * Private, and not called by any method in this class.
	 */
	private native void set_FinalizeHSM();
	/**
	 * Private and called only from the constructor, with key type 1 for the server, 2 for RMP and
	 * 4 for the CA. The slot, PIN and object IDs are the config's own values.
	 */
	private native void set_SetServerKeyPWD_HSM(int slotId, byte[]pin,int privObjId,int certObjId,byte[]keyDBDir, byte[]crtCN,int keyType);
	/**
	 * Public, so a caller can register a key after setup. The constructor uses key types 1 to 4,
	 * and for a null password it passes a single space byte.
	 */
	public native void set_SetServerKeyPWD(byte[]keyDBDir,byte[]crtCN,byte[]keyPWD,int keyType);
	/**
	 * The constructor always calls this once the license passes, giving a zero-length array for
	 * each TSA value that is not set.
	 */
	public native void set_TSACertificate(byte[] keyDBDir, byte[] tsaCert, byte[] tsaCertSerial, byte[] tsaId, byte[] tsaPwd);
	public native void set_acc_dn_list(byte[] acc_dn_list);

	/**
	 * The constructor passes the configured RMP agent flag to this once. Several RA calls below
	 * also take a separate per-call `useRmpAgent` argument.
	 */
	public native void set_SetUseRmpAgent(int useRmpAgent);
    /**
     * This takes the timeout for the SFPRA calls, such as `getCertificate_SFPRA`. It is separate
     * from the SFRA timeout set in the constructor.
     */
    public native int setSocketTimeOut_SFPRA(int timeout);
    public native int setSocketTimeOut_SFRA(int timeout);

	public native byte[] envelopeBinDataCMS(byte[] msg, byte[] mct);

    public native byte[] mergeSignedMsg(byte[] content, byte[] signature, byte[][] certPems, byte[][] derCerts);

    public native byte[] mergeSignedFileData(byte[] signPart, byte[][] certPems, byte[][] derCerts);

    public native byte[] splitSignedMsg(byte[] msgIn, boolean isDetached, int outFormat);

    public native int verifyFileS(byte[] inFn, byte[] signedFn, byte[] certPem, byte[] crl, int certType, byte[] ocsp_url, byte[] ldap_url, int use_ca, byte[] crt_info, byte[] pki_message, byte[] cur_date, byte[] signed_date, byte[] vidcrt);

    public native int VerifyCertificate(byte[] certPem, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] connectType, byte[] option);

    public native int mergeSignedFile(byte[] orgFile, byte[] signedData, byte[] outFile);

    /**
     * A native overload that writes the enveloped file to `outFn`. The Java overload above uses
     * `envelopeFile_stream` with a caller's `OutputStream` instead.
     */
    public native int envelopeFile(byte[] certPem, byte[] inFn, byte[] outFn);

    /**
     * Takes no output target. The Java `envelopeFile` wrapper installs the instance's output
     * stream before calling it and clears the stream afterwards.
     */
    public native int envelopeFile_stream(byte[] certPem, byte[] inFn, boolean needTimeStamp);

    public native int envelopeFileCMS(byte[] certPem, byte[] inFileName, byte[] szOutFile);

    public native int keKeyEnvelopeFileCMS(byte[] keKey, byte[] inFileName, byte[] szOutFile);

    public native byte[] addTimeStampMsg(byte[] msg, byte[] host, int port, int timeout, int option);

    public native int signFileMulti(byte[] inFn, byte[] outFn, int algType);

    /**
     * Returns a `byte[]`, while `mergeSignedFile` and the envelope file calls return `int` status
     * codes. So a caller must check for a null or empty result rather than a number.
     */
    public native byte[] splitSignedFile(byte[] szInFile, byte[] filePath, int outFormat);

    public native int addFileTimeStampMsg(byte[] srcFileName, byte[] outFileName, byte[] host, int port, int timeout, int option);

    public native int keKeyEnvelopeFileEx(byte []keKey, int alg, byte []inFile, byte []outFn, boolean withHSMInfo);

    public native int deEnvelopeFile(byte []encFn, byte []outFn);

    public native int keKeyDeEnvelopeFileEx(byte []keKey, int alg, byte []encFn, byte[] outFn);

    public native int keKeyDeEnvelopeFile(byte[] keKey, byte[] encFn, byte[] outFn);

    public native int keKeyEnvelopeFile(byte []keKey, byte []inFn, byte []outFn);

    /**
     * Same signature as `blockEnc`. `blockDecFile` below mirrors `blockDec` in the same way, using
     * the same algorithm, hash, MAC key, key and IV arguments.
     */
    public native byte[] blockEncFile(int algType, int hashAlg, byte []macKey, byte []key, byte[] iv, byte[] data);

    public native byte[] blockDecFile(int algType, int hashAlg, byte []macKey, byte []key, byte[] iv, byte[] data);


}
