/*
 * Builds browser script snippets that embed the server certificate PEM, and runs virtual-ID
 * verification through a ZaldenorLib instance, keeping the outcome in instance fields. Each verify
 * method first checks its required arguments and clears the library's errno. It then calls the
 * library, copies errno and any error message back, and on a zero return copies identity fields
 * out of the library. The getters expose what the most recent successful verification stored, so a
 * verify call must come before them.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class VidVerifier
{
	private ZaldenorLib  xecurelib;
	private ZaldenorConfig config;

	/**
	 * Last error code: -7001 or -7002 for a missing argument, otherwise copied from the library
	 * after each call.
	 */
	private int    errno;
	/**
	 * Replaced only when the library reports a non-null message, so a message from an earlier call
	 * can remain.
	 */
	private String errMsg;

	private String realName;
	private String Idn;

	/**
	 * Set only by the two virtualIDVerify overloads; the S and Ex paths leave it as it was.
	 */
	private String CertPem;
	private Certificate cert;
	
	/**
	 * Filled by getServerCertPem and reused by the script builders; keeps its prior value if the
	 * library returns null.
	 */
	private String srvcert_pem;
	private String env_vid;

	public VidVerifier(ZaldenorConfig config)
	{
		this.config = config;
		this.xecurelib = new ZaldenorLib(config);
	}


	/**
	 * Emits the PEM as a JavaScript string built line by line into a variable named s. Each
	 * newline ends the current literal with an escaped \n and starts a new "s += '" line, and
	 * carriage returns are dropped, so "AB\r\nCD\n" becomes s += 'AB\n'; s += 'CD\n'; s += ''; .
	 * Needs srvcert_pem to be non-null, from this call or an earlier one.
	 */
	public String ServerCertWriteScript()
	{
		getServerCertPem();

		StringBuffer buffer = new StringBuffer(1024*6);

		buffer.append("var s = '';\n");
		buffer.append("s += '");
		
		
		for(int i=0;i<srvcert_pem.length();i++){
		    String s = srvcert_pem.substring(i,i+1);
		    if(s.equals("\n")){
		    	buffer.append("\\n");
		    	buffer.append("';\n");
		    	buffer.append("s += '");
		    }else{
		    	if(!s.equals("\r")) buffer.append(s);
		    }
		}

		buffer.append("';\n");

		

		return buffer.toString();
	}

    /**
     * Same output as the no-argument version, but varname is written verbatim into the script as
     * the variable name.
     */
    public String ServerCertWriteScript(String varname)
    {
        getServerCertPem();

        StringBuffer buffer = new StringBuffer(1024*6);

        buffer.append("var "+varname+" = '';\n");

        buffer.append(varname+" += '");
        
        
        for(int i=0;i<srvcert_pem.length();i++){
            String s = srvcert_pem.substring(i,i+1);
            if(s.equals("\n")){
            	buffer.append("\\n");
            	buffer.append("';\n");
            	buffer.append(varname+" += '");
            }else{
            	if(!s.equals("\r")) buffer.append(s);
            }
        }

        buffer.append("';\n");
        return buffer.toString();
    }

	/**
	 * Produces the certificate script plus a call VerifyVirtualID(idn, time, s) whose result lands
	 * in vmsg. The time comes from the library's UTCTime at call time, and a null Idn is passed as
	 * an empty string literal. The parameter shadows the Idn field, which this method does not
	 * change.
	 */
	public String VerifyVidScript(String Idn)
	{
		long ctime;

	    ctime = getTimeInMillis();
	    
	    getServerCertPem();

		StringBuffer buffer = new StringBuffer(1024*6);
		
		buffer.append("var vmsg = '';\n");
	    buffer.append("var s = '';\n");
		buffer.append("s += '");
		
		for(int i=0;i<srvcert_pem.length();i++){
		    String s = srvcert_pem.substring(i,i+1);
		    if(s.equals("\n")){
		    	buffer.append("\\n");
		    	buffer.append("';\n");
		    	buffer.append("s += '");
		    }else{
		    	if(!s.equals("\r")) buffer.append(s);
		    }
		}
	    
		buffer.append("';\n");

		if(Idn!=null) {
		    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "IDN != NULL["+Idn+"]");
		    // Idn goes through escapeJsString so its quotes and markup characters cannot end the
		    // single-quoted literal.
		    buffer.append("vmsg = VerifyVirtualID('"+escapeJsString(Idn)+"'"+","+ctime+",s);\n");
		}
		else {
		    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "IDN == NULL");
		    buffer.append("vmsg = VerifyVirtualID('',"+ctime+",s);\n");
		}
		return buffer.toString();
	}

	private static String escapeJsString(String value)
	{
		StringBuffer out = new StringBuffer(value.length() + 16);
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			if(c == '\\' || c == '\'' || c == '"') {
				out.append('\\').append(c);
			}
			else if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				String h = Integer.toHexString(c);
				out.append("\\u");
				for(int j=h.length();j<4;j++) out.append('0');
				out.append(h);
			}
			else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Shared body of both public virtualIDVerifyEx overloads. Returns 0 on success and -1 on any
	 * failure, with errno and errMsg describing it; ConPair is converted to bytes without a null
	 * check.
	 */
	private int VidVerifyEx(String OneTimeToken, String Vid, String ConPair, byte[] B64ConPair, int NameLen)
	{
		int    rv;

		if(OneTimeToken==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyEx: data is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyEx: data is null");
			return -1;
		}

		if(Vid==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyEx: certPem is null");

			errno = -7002;
			errMsg = new String("VidVerifier.virtualIDVerifyEx: certPem is null");
			return -1;
		}

		// Cleared first so errno after the call reflects only this call.
		xecurelib.errno = 0;
		rv = xecurelib.virtualIDVerifyEx(OneTimeToken.getBytes(), Vid.getBytes(), ConPair.getBytes(),B64ConPair, NameLen);

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null) errMsg = new String( xecurelib.errMsg );

		if(rv != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierEx: error while virtualIDVerifyEx.");
			return -1;
		}

		// On success the Ex path stores Idn, real name and the returned vid; CertPem is left
		// untouched.
		Idn = new String( xecurelib.vid_Idn );
		realName = new String( xecurelib.vid_RealName );
		env_vid = new String( xecurelib.env_vid );

		return 0;
	}

	/**
	 * Rebuilds the Certificate from CertPem on every call. If construction throws, the exception
	 * is dropped and the previously built cert, possibly null, is returned.
	 */
	public Certificate getCertificate()
	{
		if(CertPem==null) return null;

		try {
			this.cert = new Certificate(config, this.CertPem);
		}
  	catch(Exception ex) {
  	}

		return this.cert;
	}

	public String getIdn()
	{
		return this.Idn;
	}

	public int getLastError()
	{

		return errno;
	}

	public String getLastErrorMsg()
	{

		if(errMsg==null) return "";
		return errMsg;
	}

	public String getRealName()
	{
		return this.realName;
	}

	/**
	 * Returns -1 and leaves srvcert_pem unchanged when the library gives null; the script builders
	 * ignore this return value.
	 */
	private int getServerCertPem()
	{

		byte[] srv_cert_pem = xecurelib.getServerCertPem();
		if(srv_cert_pem == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"VidVerifier.getServerCertPem: srv_cert_pem data is null. error while getServerCertPem.");
			return -1;
		}

		srvcert_pem = new String( srv_cert_pem );

		return 0;
	}

	/**
	 * Time value passed into VerifyVirtualID; it comes from the library, not the JVM clock.
	 */
	private long getTimeInMillis()
	{
		return xecurelib.UTCTime();
	}

	public String getVid()
	{
		return this.env_vid;
	}

	/**
	 * Verifies data with the timeout from config and an empty ConPair. On success it stores real
	 * name, Idn and CertPem, which getCertificate later parses.
	 */
	public int virtualIDVerify(String data)
	{
		int    rv;

		if(data==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: data is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
			return -1;
		}

		xecurelib.errno = 0;
		rv = xecurelib.virtualIDVerify(data.getBytes(), config.getVirtualIDTimeOut(), "".getBytes());

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null) errMsg = new String( xecurelib.errMsg );

		if( rv != 0 ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
			return -1;
		}

		realName = new String( xecurelib.vid_RealName );
		Idn = new String( xecurelib.vid_Idn );
		CertPem = new String( xecurelib.vid_CertPem );


		return 0;
	}
	
	/**
	 * Same as the one-argument form but passes ConPair bytes to the library; ConPair must be
	 * non-null.
	 */
	public int virtualIDVerify(String data, String ConPair)
	{
		int    rv;

		if(data==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: data is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
			return -1;
		}

		xecurelib.errno = 0;
		rv = xecurelib.virtualIDVerify(data.getBytes(), config.getVirtualIDTimeOut(), ConPair.getBytes());

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null) errMsg = new String( xecurelib.errMsg );

		if( rv != 0 ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
			return -1;
		}

		realName = new String( xecurelib.vid_RealName );
		Idn = new String( xecurelib.vid_Idn );
		CertPem = new String( xecurelib.vid_CertPem );


		return 0;
	}



	public int virtualIDVerifyEx(String OneTimeToken, String Vid, String ConPair, String B64ConPair)
	{
		// NameLen is the byte length of B64ConPair in the platform default charset, not its
		// character count.
		return VidVerifyEx(OneTimeToken, Vid, ConPair, B64ConPair.getBytes(), B64ConPair.getBytes().length);
	}

	public int virtualIDVerifyEx(String OneTimeToken, String Vid, String ConPair, byte[] B64ConPair, int NameLen)
	{
		return VidVerifyEx(OneTimeToken, Vid, ConPair, B64ConPair, NameLen);
	}

	/**
	 * Verifies a message against a caller-supplied certificate PEM. Both null checks set errno to
	 * -7001. Success stores only Idn and real name.
	 */
	public int virtualIDVerifyS(String vid_msg, String vid_cert_pem)
	{
		int    rv;

		if(vid_msg==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: data is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
			return -1;
		}

		if(vid_cert_pem==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: certPem is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
			return -1;
		}


		xecurelib.errno = 0;

	 	rv = xecurelib.virtualIDVerifyS(vid_msg.getBytes(), vid_cert_pem.getBytes(), "".getBytes());

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null) errMsg = new String( xecurelib.errMsg );

		if( rv != 0 ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
			return -1;
		}

		Idn = new String( xecurelib.vid_Idn );
		realName = new String( xecurelib.vid_RealName );


		return 0;
	}

	/**
	 * As the two-argument form but forwards B64ConPair bytes instead of an empty array; B64ConPair
	 * must be non-null.
	 */
	public int virtualIDVerifyS(String vid_msg, String vid_cert_pem, String B64ConPair)
	{
		int    rv;

		if(vid_msg==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: data is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
			return -1;
		}

		if(vid_cert_pem==null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: certPem is null");

			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
			return -1;
		}

		xecurelib.errno = 0;

	 	rv = xecurelib.virtualIDVerifyS(vid_msg.getBytes(), vid_cert_pem.getBytes(), B64ConPair.getBytes());

		errno = xecurelib.errno;
		if(xecurelib.errMsg != null) errMsg = new String( xecurelib.errMsg );

		if( rv != 0 ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
			return -1;
		}

		Idn = new String( xecurelib.vid_Idn );
		realName = new String( xecurelib.vid_RealName );


		return 0;
	}

}
