/*
 * Holds the servlet configuration values as public fields that other code reads and assigns
 * directly; the constructor only sets their starting values.
 */
package zaldenor.servlet;

/**
 * config 관련 변수들을 보관하는 data structure
 */

class ZaldenorConfigData
{
   /**
    * No field is checked or converted here, so any value a caller stores is kept exactly as given.
    */
   public String   logDir;   
   public String   logFile;
   public int      logLevel;
   public String   keydbDir;
   public int      raPort;
   public String   raHost;
   public int      raProtocol;
   public String   raAdminHost;
   public int      raAdminPort;
   public String   certPolicy;
   public String   licenceFile;
   public int      responseBufferSize;
   public String   useStartFunction;
   public String   useSIDCookie;
   public String   cookieDomainName;
   public String   clientVersion;
   public String	errorPageURL;
   public String	privateRaAddr;
   public int		privateRaPort;
   public int       privateRaSocketTimeOut;
   public String    privateSrvCertFN;
   public String    privateSrvKeyFN;
   public String    privateRaCertFN;
   public String    privateCaCertFN;
   public String    serverCertDN;
   public String    serverKeyPwd;
   public String    acceptableDnList;
   
   public int       useRmp;
   public String    rmpCertDN;
   public String    rmpKeyPwd;
   public int		useRmpAgent;

   /**
    * The rmpCert, xcaCert and serverCert groups each have the same five fields: an HSM flag, a
    * slot ID, an encrypted PIN as bytes, and key and certificate object IDs.
    */
   public boolean   rmpCert_useHSM;
   public int       rmpCert_slotID;
   public byte[]    rmpCert_encPIN;
   public int       rmpCert_keyObjID;
   public int       rmpCert_certObjID;
   
   /**
    * transferDir and transferAddr are arrays whose lengths are set by whoever fills them; this
    * class keeps no count for either.
    */
   public String[]	transferDir;
   public String	transferMode;
   public String[]	transferAddr;
   
   public int		virtualIDTimeOut;
   public String	authorityCode;
   
   public int		raPort2;
   public String	raHost2;
   public int		raSockTimeout;
   
   public String	zaldenorRaCertDN;
   public String	zaldenorRaKeyPwd;
   public String	zaldenorRaHost;
   public int		zaldenorRaPort;
   public int		zaldenorRaType;
   public int		zaldenorRmpType;
   
   public String	zaldenorCaCertDN;
   public String	zaldenorCaKeyPwd;
   
   public boolean	xcaCert_useHSM;
   public int       xcaCert_slotID;
   public byte[]    xcaCert_encPIN;
   public int       xcaCert_keyObjID;
   public int       xcaCert_certObjID;
   
   public String	zaldenorCaHost;
   public int		zaldenorCaPort;
   public int		zaldenorCaType;
   public int		zaldenorCaRmpType;
   
   public boolean   serverCert_useHSM;
   public int       serverCert_slotID;
   public byte[]    serverCert_encPIN;
   public int       serverCert_keyObjID;
   public int       serverCert_certObjID;
   
   public String	TsaCert;
   public String	TsaCertSerial;
   public String	TsaID;
   public String	TsaPwd;
   public String	TsaIP;
   public int		TsaPort;
   
   public String	hash_value;
   public int		hash_count;
   /**
    * ipsets_count is stored apart from ipsets, and nothing here keeps it equal to the array's
    * length.
    */
   public String[]	ipsets;
   
   public int		ipsets_count;
   
   public boolean	usePageCharset;
   public int		e2eMethod;
   public String	e2ePrefix;
  
   /**
    * Java already starts object fields at null, 0 and false, so most assignments here restate
    * those; the values that differ are logLevel 1, privateRaSocketTimeOut 30, virtualIDTimeOut 120
    * and raSockTimeout 30.
    */
   public ZaldenorConfigData(){
      logDir            = null;
      logFile           = null;
      logLevel          = 1;
      keydbDir          = null;
      raPort            = 0;
      raHost            = null;
      raProtocol        = 0;
      raAdminHost       = null;
      raAdminPort       = 0;
	  certPolicy        = null;
	  licenceFile       = null;
	  responseBufferSize = 0;
	  useStartFunction  = null;
	  useSIDCookie		= null;
	  cookieDomainName  = null;
	  clientVersion		= null;
	  errorPageURL		= null;
	  privateRaAddr		= null;
	  privateRaPort		= 0;
	  privateRaSocketTimeOut = 30;
	  privateSrvCertFN  = null;
	  privateSrvKeyFN   = null;
	  privateRaCertFN   = null;
	  privateCaCertFN   = null;
	  serverCertDN		= null;
	  serverKeyPwd		= null;
	  acceptableDnList  = null;
	  
	  useRmp            = 0;
	  rmpCertDN         = null;
	  rmpKeyPwd         = null;
	  useRmpAgent		= 0;
	  
	  // HSM use starts off and the PIN array starts null, as in the xcaCert and serverCert groups
	  // below.
	  rmpCert_useHSM    = false;
      rmpCert_slotID    = 0;
      rmpCert_encPIN    = null;
      rmpCert_keyObjID  = 0;
      rmpCert_certObjID = 0;
  	  
  	  // The transfer arrays start null rather than empty, so code reading them before they are set
  	  // sees null.
  	  transferDir		= null;
  	  transferMode		= null;
  	  transferAddr		= null;
  	  
  	  virtualIDTimeOut	= 120;
  	  authorityCode		= null;
  	  
  	  raPort2			= 0;
  	  raHost2			= null;
  	  raSockTimeout		= 30;

  	  zaldenorRaCertDN	= null;
  	  zaldenorRaKeyPwd	= null;
  	  zaldenorRaHost		= null;
  	  zaldenorRaPort		= 0;
  	  zaldenorRaType		= 0;
  	  zaldenorRmpType		= 0;
  	  
  	  zaldenorCaCertDN	= null;
  	  zaldenorCaKeyPwd	= null;  	  

  	  xcaCert_useHSM    = false;
      xcaCert_slotID    = 0;
      xcaCert_encPIN    = null;
      xcaCert_keyObjID  = 0;
      xcaCert_certObjID = 0;
  	  
  	  zaldenorCaHost		= null;
  	  zaldenorCaPort		= 0;
  	  zaldenorCaType		= 0;
  	  zaldenorCaRmpType	= 0;
  	  
  	  serverCert_useHSM    = false;
      serverCert_slotID    = 0;
      serverCert_encPIN    = null;
      serverCert_keyObjID  = 0;
      serverCert_certObjID = 0;
  	  
  	  TsaCert			= null;
  	  TsaCertSerial		= null;
  	  TsaID				= null;
  	  TsaPwd			= null;
  	  TsaIP				= null;
  	  TsaPort			= 0;
  	  
  	  hash_value		= null;
  	  hash_count		= 0;
  	  // ipsets starts null while ipsets_count starts at 0, so an unset list reads as zero entries
  	  // by its count.
  	  ipsets			= null;
  	  
  	  ipsets_count		= 0;
  	  
  	  usePageCharset	= false;
  	  e2eMethod			= 0;
  	  e2ePrefix			= null;
  }
  }//class zaldenorConfigData
