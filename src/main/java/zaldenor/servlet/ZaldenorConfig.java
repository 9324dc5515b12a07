/*
 * Loads a single XML settings file once per JVM into a shared static data holder, and exposes its
 * values through instance getters. A constructor first works out the file path: from the
 * ZaldenorConfDir system property, from the user's home directory, or from an explicit argument.
 * It then builds a reader and a seeker over the file and calls readContents, which runs one load
 * method per top-level element in a fixed order, each starting from the root. The seeker is then
 * dropped, the license file path is derived, and the settings dump produced by printContents is
 * written to the log. Because the data is static, any construction after a successful one returns
 * at once; only the two transfer flags belong to each instance.
 */
package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class ZaldenorConfig {
	/**
	 * Reader and seeker exist only while a constructor is loading: they are assigned just before
	 * readContents and set back to null afterwards. checkVersion and every load method use the
	 * seeker, so they may run only inside that window.
	 */
	private static XMLConfigReader xmlReader = null;
	private static XMLConfigSeeker xmlSeeker = null;

	/**
	 * Expected value of the root element's version attribute; a mismatch only produces a warning,
	 * and loading still completes.
	 */
	private static String conf_ver = "7.0";
	/**
	 * Full path of the settings file, set by either constructor and returned by getConfPath.
	 */
	private static String Conf_Name = null;
	/**
	 * Cache filled on the first call to getLogPath and never rebuilt, since the data is loaded
	 * only once.
	 */
	private static String log_path = null;
	/**
	 * Derived by the constructors after loading, from licenseFileLocation or from the settings
	 * file's directory.
	 */
	private static String license_file = null;
	/**
	 * Created in the static block so it exists before any constructor runs, because the
	 * constructors lock on this object.
	 */
	private static ZaldenorConfigData data = null;
	/**
	 * Checked once without the lock and again inside it, so only the first construction that gets
	 * through loads anything. It is set only at the end, so if the reader construction throws, a
	 * later construction tries again.
	 */
	private static boolean isConfigSet = false; 
	/**
	 * Guards readContents so the load methods run at most once, even if it is reached again.
	 */
	private static boolean isLoaded = false;

	/**
	 * Per-instance flags, set by isTransferMode(String) and isTransferModebyAddr when a selective
	 * match is found, and read by the no-argument isTransferMode. Nothing resets them, so once a
	 * match is seen this instance keeps reporting transfer mode.
	 */
	private boolean flag_transferPdaByDir = false;
	private boolean flag_transferPdaByAddr = false;
	static {
		data = new ZaldenorConfigData();
	}

	/**
	 * Looks for zaldenor_servlet.conf in the ZaldenorConfDir directory if that property is set,
	 * otherwise in a ZaldenorConf folder under user.home.
	 */
	public ZaldenorConfig() throws FileNotFoundException, IOException
	{
        // Fast exit without locking; the repeated test after the lock catches a thread that waited
        // while another thread finished loading.
        if(isConfigSet) return;
        
		synchronized(ZaldenorConfig.data) {
			if(isConfigSet) return;
			String tmp = System.getProperty("user.home");
			String path = System.getProperty("ZaldenorConfDir");
			String delimiter = System.getProperty("file.separator");
			
			// Both slash kinds count as a trailing separator; otherwise the platform separator is
			// added. For example, /opt/conf becomes /opt/conf/ on a Unix system.
			if (path != null) {
				if (path.charAt(path.length() - 1) != '/'
						&& path.charAt(path.length() - 1) != '\\') 
					path += delimiter;
				
			} else {
				// Example: user.home=/home/app gives /home/app/ZaldenorConf/, while a home ending
				// in a slash gets no second separator.
				if (tmp.charAt(tmp.length() - 1) != '/'
						&& tmp.charAt(tmp.length() - 1) != '\\') 
					path = tmp + delimiter + "ZaldenorConf" + delimiter;
				else
					path = tmp + "ZaldenorConf" + delimiter;
			}
			
			Conf_Name = path + "zaldenor_servlet.conf";
			
			ZaldenorConfig.xmlReader = new XMLConfigReader(new File(Conf_Name), false);
			ZaldenorConfig.xmlSeeker = new XMLConfigSeeker(ZaldenorConfig.xmlReader);
			
			// Must come after the seeker is assigned, since every load method navigates with it.
			readContents();
			// A configured location is treated as a directory: licenseFileLocation=/etc/lic gives
			// /etc/lic/license_xw.exp. If the location is empty or absent, the license file sits
			// next to the settings file.
			if (ZaldenorConfig.data.licenceFile != null && ZaldenorConfig.data.licenceFile.equals("") == false) {
				if (ZaldenorConfig.data.licenceFile.charAt(ZaldenorConfig.data.licenceFile.length() - 1) != '/'
						&& ZaldenorConfig.data.licenceFile.charAt(ZaldenorConfig.data.licenceFile.length() - 1) != '\\') 
					ZaldenorConfig.license_file = ZaldenorConfig.data.licenceFile + delimiter + "license_xw.exp";
				else
					ZaldenorConfig.license_file = ZaldenorConfig.data.licenceFile + "license_xw.exp";
					
			} else
				ZaldenorConfig.license_file = path + "license_xw.exp";
			
			// The reader and seeker are released once the data has been copied out; System.gc only
			// requests a collection.
			ZaldenorConfig.xmlReader = null;
			ZaldenorConfig.xmlSeeker = null;
			System.gc();
			// Set only after the data and the license path are complete, so later constructions
			// see a finished configuration.
			this.isConfigSet = true;
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : configuration file path["
					+ ZaldenorConfig.Conf_Name + "]");
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : license file path["
					+ ZaldenorConfig.license_file + "]");
			// The whole dump is collected in memory and logged in one write. Passwords in it are
			// replaced by maskSecret. The 10240-byte size is only an initial capacity; the buffer
			// grows as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
			PrintStream ps = new PrintStream(bos);
			printContents(ps);
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig settings : \n" + bos.toString());
		}
	}

	/**
	 * Uses path exactly as given for the settings file; no separator handling or default file name
	 * is applied.
	 */
	public ZaldenorConfig(String path) throws FileNotFoundException, IOException
	{
        if(isConfigSet) return;
        
		synchronized(ZaldenorConfig.data) {
			if(isConfigSet) return;
			ZaldenorConfig.Conf_Name = path;
			ZaldenorConfig.xmlReader = new XMLConfigReader(new File(ZaldenorConfig.Conf_Name), false);
			ZaldenorConfig.xmlSeeker = new XMLConfigSeeker(ZaldenorConfig.xmlReader);
			
			readContents();
			
			// The seeker can be released before the license path is worked out, because that step
			// reads only data and path.
			ZaldenorConfig.xmlReader = null;
			ZaldenorConfig.xmlSeeker = null;
			System.gc();
			String delimiter = System.getProperty("file.separator");
			
			// Same rule as the default constructor: a configured license location is a directory
			// that gets license_xw.exp appended.
			if (ZaldenorConfig.data.licenceFile != null && ZaldenorConfig.data.licenceFile.equals("") == false) {
				if (ZaldenorConfig.data.licenceFile.charAt(ZaldenorConfig.data.licenceFile.length() - 1) != '/'
						&& ZaldenorConfig.data.licenceFile.charAt(ZaldenorConfig.data.licenceFile.length() - 1) != '\\') 
					ZaldenorConfig.license_file = ZaldenorConfig.data.licenceFile + delimiter + "license_xw.exp";
				else
					ZaldenorConfig.license_file = ZaldenorConfig.data.licenceFile + "license_xw.exp";
			} else {
				// no license location configured: look next to the config file
				int endIndexSlash = path.lastIndexOf("/");
				// Taking the larger of the two indexes finds the last separator of either kind.
				// For example, /opt/conf/z.conf gives 9, and the license path becomes
				// /opt/conf/license_xw.exp.
				int endIndexBackSlash = path.lastIndexOf("\\");
				
				int endIndex = (endIndexSlash > endIndexBackSlash ? endIndexSlash : endIndexBackSlash);
				// With no separator at all the settings path is a bare file name, so the license
				// path is the bare name license_xw.exp as well.
				if (endIndex <= -1) {
					ZaldenorConfig.license_file = "license_xw.exp";
				} else {
					// A path that already ends in a separator is kept whole: /opt/conf/ gives
					// /opt/conf/license_xw.exp.
					if (endIndex+1 == path.length()) 
						ZaldenorConfig.license_file = path + "license_xw.exp";
					else
						ZaldenorConfig.license_file = path.substring(0, endIndex+1) + "license_xw.exp";
				}	
			} 
			this.isConfigSet = true;
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : configuration file path["
					+ ZaldenorConfig.Conf_Name + "]");
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : license file path["
					+ ZaldenorConfig.license_file + "]");
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
			PrintStream ps = new PrintStream(bos);
			printContents(ps);
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig settings : \n" + bos.toString());
		}
	}

	/**
	 * Compares the root's version attribute with ver as exact strings, so "7" does not match
	 * "7.0". A missing attribute, or a seeker that cannot reach the root, yields false.
	 */
	private boolean checkVersion(String ver) {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			str = ZaldenorConfig.xmlSeeker.getAttribute("version");
			if(str == null)
				return false;
			return str.equals(ver);
		}
		return false;
	}

	/**
	 * Each CADN value is prefixed with "//"; values A and B give "//A//B".
	 */
	public String getAcceptableDnList() {
		return ZaldenorConfig.data.acceptableDnList;
	}

	public String getAuthorityCode() {
		return ZaldenorConfig.data.authorityCode;
	}

	public String getCertPolicy() {
		return ZaldenorConfig.data.certPolicy;
	}

	public String getClientVersion() {
		return ZaldenorConfig.data.clientVersion;
	}

	public String getConfPath() {
		return ZaldenorConfig.Conf_Name;
	}

	public String getCookieDomainName() {
		return ZaldenorConfig.data.cookieDomainName;
	}

	/**
	 * Returns 0 for none, 1 for partial and 2 for all, as mapped in loadE2E.
	 */
	public int getE2EMethod() {
		return ZaldenorConfig.data.e2eMethod;
	}

	public String getE2EPrefix() {
		return ZaldenorConfig.data.e2ePrefix;
	}

	public String getErrorPageURL() {
		return ZaldenorConfig.data.errorPageURL;
	}

	public int getHashCount() {
		return ZaldenorConfig.data.hash_count;
	}

	public String getHashValue() {
		return ZaldenorConfig.data.hash_value;
	}

	/**
	 * The array length comes from the count attribute, not from the number of addresses actually
	 * listed, so slots past the parsed entries stay null.
	 */
	public String[] getInValidIPSets() {
		return ZaldenorConfig.data.ipsets;
	}

	public int getInValidIPSetsCount() {
		return ZaldenorConfig.data.ipsets_count;
	}

	public String getKeyPwd() {
		return ZaldenorConfig.data.serverKeyPwd;
	}

	public String getKeydbDir() {
		return ZaldenorConfig.data.keydbDir;
	}

	public String getLicenseFile() {
		return ZaldenorConfig.license_file;
	}

	public String getLogDir() {
		return ZaldenorConfig.data.logDir;
	}

	public String getLogFile() {
		return ZaldenorConfig.data.logFile;
	}

	public int getLogLevel() {
		return ZaldenorConfig.data.logLevel;
	}

	/**
	 * Joins logDir and logFile with "/". For example, /var/log and z.log give /var/log/z.log; only
	 * a file gives z.log; only a directory gives /var/log/; neither gives an empty string.
	 */
	public String getLogPath() {
		if (ZaldenorConfig.log_path != null)
			return ZaldenorConfig.log_path;

		if (ZaldenorConfig.data.logDir != null)
			ZaldenorConfig.log_path = ZaldenorConfig.data.logDir + "/";
		else
			ZaldenorConfig.log_path = "";

		if (ZaldenorConfig.data.logFile != null)
			ZaldenorConfig.log_path += ZaldenorConfig.data.logFile;
		return ZaldenorConfig.log_path;
	}

	public String getPrivateCaCertFN() {
		return ZaldenorConfig.data.privateCaCertFN;
	}

	public String getPrivateRaAddr() {
		return ZaldenorConfig.data.privateRaAddr;
	}

	public String getPrivateRaCertFN() {
		return ZaldenorConfig.data.privateRaCertFN;
	}

	public int getPrivateRaPort() {
		return ZaldenorConfig.data.privateRaPort;
	}

	public int getPrivateRaSocketTimeOut() {
		return ZaldenorConfig.data.privateRaSocketTimeOut;
	}

	public String getPrivateSrvCertFN() {
		return ZaldenorConfig.data.privateSrvCertFN;
	}

	public String getPrivateSrvKeyFN() {
		return ZaldenorConfig.data.privateSrvKeyFN;
	}

	public String getRaAdminHost() {
		return ZaldenorConfig.data.raAdminHost;
	}

	public int getRaAdminPort() {
		return ZaldenorConfig.data.raAdminPort;
	}

	public String getRaHost() {
		return ZaldenorConfig.data.raHost;
	}

	public String getRaHost2() {
		return ZaldenorConfig.data.raHost2;
	}

	public int getRaPort() {
		return ZaldenorConfig.data.raPort;
	}

	public int getRaPort2() {
		return ZaldenorConfig.data.raPort2;
	}

	public int getRaProtocol() {
		return ZaldenorConfig.data.raProtocol;
	}

	public int getRaSockTimeOut() {
		return ZaldenorConfig.data.raSockTimeout;
	}

	public int getResponseBufferSize() {
		return ZaldenorConfig.data.responseBufferSize;
	}

	public String getRmpCertDN() {
		return ZaldenorConfig.data.rmpCertDN;
	}

	public int getRmpCertObjID() {
		return ZaldenorConfig.data.rmpCert_certObjID;
	}

	/**
	 * Returns the stored array itself, the bytes of the attribute text in the platform default
	 * charset, so changes made by a caller affect every instance.
	 */
	public byte[] getRmpEncPIN() {
		return ZaldenorConfig.data.rmpCert_encPIN;
	}

	public int getRmpKeyObjID() {
		return ZaldenorConfig.data.rmpCert_keyObjID;
	}

	public String getRmpKeyPwd() {
		return ZaldenorConfig.data.rmpKeyPwd;
	}

	public int getRmpSlotID() {
		return ZaldenorConfig.data.rmpCert_slotID;
	}

	public boolean getRmpUseHSM() {
		return ZaldenorConfig.data.rmpCert_useHSM;
	}

	public String getServerCertDN() {
		return ZaldenorConfig.data.serverCertDN;
	}

	public int getServerCertObjID() {
		return ZaldenorConfig.data.serverCert_certObjID;
	}

	public byte[] getServerEncPIN() {
		return ZaldenorConfig.data.serverCert_encPIN;
	}

	public int getServerKeyObjID() {
		return ZaldenorConfig.data.serverCert_keyObjID;
	}

	public int getServerSlotID() {
		return ZaldenorConfig.data.serverCert_slotID;
	}

	public boolean getServerUseHSM() {
		return ZaldenorConfig.data.serverCert_useHSM;
	}

	public String getTSACert() {
		return ZaldenorConfig.data.TsaCert;
	}

	public String getTSACertSerial() {
		return ZaldenorConfig.data.TsaCertSerial;
	}

	public String getTSAId() {
		return ZaldenorConfig.data.TsaID;
	}

	public String getTSAIp() {
		return ZaldenorConfig.data.TsaIP;
	}

	public int getTSAPort() {
		return ZaldenorConfig.data.TsaPort;
	}

	public String getTSAPwd() {
		return ZaldenorConfig.data.TsaPwd;
	}

	public boolean getUsePageCharset() {
		return ZaldenorConfig.data.usePageCharset;
	}

	public int getUseRmp() {
		return ZaldenorConfig.data.useRmp;
	}

	public int getUseRmpAgent() {
		return ZaldenorConfig.data.useRmpAgent;
	}

	public int getVirtualIDTimeOut() {
		return ZaldenorConfig.data.virtualIDTimeOut;
	}
	
	public String getZaldenorCACertDN() {
		return ZaldenorConfig.data.zaldenorCaCertDN;
	}

	public int getZaldenorCACertObjID() {
		return ZaldenorConfig.data.xcaCert_certObjID;
	}

	public byte[] getZaldenorCAEncPIN() {
		return ZaldenorConfig.data.xcaCert_encPIN;
	}

	public int getZaldenorCAKeyObjID() {
		return ZaldenorConfig.data.xcaCert_keyObjID;
	}

	public String getZaldenorCAKeyPwd() {
		return ZaldenorConfig.data.zaldenorCaKeyPwd;
	}

	public int getZaldenorCARmpType() {
		return ZaldenorConfig.data.zaldenorCaRmpType;
	}

	public int getZaldenorCASlotID() {
		return ZaldenorConfig.data.xcaCert_slotID;
	}

	public int getZaldenorCAType() {
		return ZaldenorConfig.data.zaldenorCaType;
	}

	public boolean getZaldenorCAUseHSM() {
		return ZaldenorConfig.data.xcaCert_useHSM;
	}

	public String getZaldenorCaHost() {
		return ZaldenorConfig.data.zaldenorCaHost;
	}

	public int getZaldenorCaPort() {
		return ZaldenorConfig.data.zaldenorCaPort;
	}

	public String getZaldenorRACertDN() {
		return ZaldenorConfig.data.zaldenorRaCertDN;
	}

	public String getZaldenorRAKeyPwd() {
		return ZaldenorConfig.data.zaldenorRaKeyPwd;
	}

	public int getZaldenorRARmpType() {
		return ZaldenorConfig.data.zaldenorRmpType;
	}
	
	public int getZaldenorRAType() {
		return ZaldenorConfig.data.zaldenorRaType;
	}

	public String getZaldenorRaHost() {
		return ZaldenorConfig.data.zaldenorRaHost;
	}

	public int getZaldenorRaPort() {
		return ZaldenorConfig.data.zaldenorRaPort;
	}

	/**
	 * none gives false and all gives true. selective gives true only if this instance has already
	 * matched a directory or an address through the other two methods; any other mode string gives
	 * false.
	 */
	public boolean isTransferMode() {
		if(ZaldenorConfig.data.transferMode.equals("none") == true)
			return false;
		if(ZaldenorConfig.data.transferMode.equals("all") == true)
			return true;
		if(ZaldenorConfig.data.transferMode.equals("selective") == true) {
			// Non-short-circuit OR on two booleans; the result is the same as with ||.
			return (this.flag_transferPdaByDir | this.flag_transferPdaByAddr);
		}
		return false;
	}
	
	/**
	 * In selective mode, Dir is compared exactly and case-sensitively with each configured dir. A
	 * hit also sets the instance flag read by isTransferMode(). Dir must be non-null here, because
	 * equals is called on it.
	 */
	public boolean isTransferMode(String Dir) {
		if(ZaldenorConfig.data.transferMode.equals("all") == true)
			return true;
		if(ZaldenorConfig.data.transferMode.equals("none") == true)
			return false;
		if(ZaldenorConfig.data.transferMode.equals("selective") == true) {
			if(ZaldenorConfig.data.transferDir == null)
				return false;
			for(int i=0; i<ZaldenorConfig.data.transferDir.length; i++) {
				if(Dir.equals(ZaldenorConfig.data.transferDir[i])) {
					this.flag_transferPdaByDir = true;
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Same logic as the directory check, but matched against the configured addr entries, and it
	 * sets the address flag.
	 */
	public boolean isTransferModebyAddr(String Addr) {
		if(ZaldenorConfig.data.transferMode.equals("all") == true)
			return true;
		if(ZaldenorConfig.data.transferMode.equals("none") == true)
			return false;
		if(ZaldenorConfig.data.transferMode.equals("selective") == true) {
			if(ZaldenorConfig.data.transferAddr == null)
				return false;
			for(int i=0; i<ZaldenorConfig.data.transferAddr.length; i++) {
				if(Addr.equals(ZaldenorConfig.data.transferAddr[i])) {
					this.flag_transferPdaByAddr = true;
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Only the exact lowercase text "true" enables the cookie; "TRUE" or a missing attribute gives
	 * false.
	 */
	public boolean isUseSIDCookie() {
		if (ZaldenorConfig.data.useSIDCookie != null)
			return ZaldenorConfig.data.useSIDCookie.equals("true") ? true : false;
		return false;
	}

	/**
	 * The list is reset to empty only when at least one CADN child exists; otherwise it keeps its
	 * earlier value. The method returns true whenever the section exists.
	 */
	private boolean loadAuthorizedCertificateSettings(){
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("AuthorizedCertificateSettings")) {
				if(ZaldenorConfig.xmlSeeker.moveToFirstChild("CADN")) {
					ZaldenorConfig.data.acceptableDnList = "";
					do {
						// The loop runs once for the first CADN and then once for each following
						// sibling named CADN, appending in document order.
						ZaldenorConfig.data.acceptableDnList += "//" + ZaldenorConfig.xmlSeeker.getAttribute("value");
					} while(ZaldenorConfig.xmlSeeker.moveToNext("CADN"));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * An absent numeric attribute keeps the value already in data, and an unparsable one becomes 0
	 * through parseIntWOException. useHSM becomes true only for the exact text "true" and false
	 * otherwise.
	 */
	private boolean loadCertificate() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("Certificate")) {
				ZaldenorConfig.data.certPolicy = ZaldenorConfig.xmlSeeker.getAttribute("certPolicy");
				ZaldenorConfig.data.keydbDir = ZaldenorConfig.xmlSeeker.getAttribute("rootStoreDir");
				ZaldenorConfig.data.serverCertDN = ZaldenorConfig.xmlSeeker.getAttribute("serverCertDN");
				ZaldenorConfig.data.serverKeyPwd = ZaldenorConfig.xmlSeeker.getAttribute("serverKeyPwd");

				str = ZaldenorConfig.xmlSeeker.getAttribute("useHSM");
				ZaldenorConfig.data.serverCert_useHSM = (str == null) ? false : (str.equals("true") ? true : false);

				str = ZaldenorConfig.xmlSeeker.getAttribute("slotID");
				ZaldenorConfig.data.serverCert_slotID = (str == null) ? ZaldenorConfig.data.serverCert_slotID : parseIntWOException(str);

				str = ZaldenorConfig.xmlSeeker.getAttribute("encPIN");
				// The PIN text is kept as bytes in the platform default charset, or null when the
				// attribute is absent.
				ZaldenorConfig.data.serverCert_encPIN = (str == null) ? null : str.getBytes();

				str = ZaldenorConfig.xmlSeeker.getAttribute("keyObjectID");
				ZaldenorConfig.data.serverCert_keyObjID = ((str == null) ? ZaldenorConfig.data.serverCert_keyObjID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("certObjectID");
				ZaldenorConfig.data.serverCert_certObjID = ((str == null) ? ZaldenorConfig.data.serverCert_certObjID : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}

	private boolean loadE2E() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("E2E")) {
				str = ZaldenorConfig.xmlSeeker.getAttribute("e2eParam");
				// "all" maps to 2 and "partial" maps to 1; any other text, or no attribute, maps
				// to 0.
				ZaldenorConfig.data.e2eMethod = (str == null) ? 0x00 : (
						str.equals("all") ? 0x02 : (
								str.equals("partial") ? 0x01 :
									0x00));
				// The prefix is read only in partial mode, and an empty prefix becomes null, so
				// callers need to test only for null. In other modes e2ePrefix keeps its previous
				// value.
				if(ZaldenorConfig.data.e2eMethod == 0x01) {
					ZaldenorConfig.data.e2ePrefix = ZaldenorConfig.xmlSeeker.getAttribute("prefix");
					if(ZaldenorConfig.data.e2ePrefix != null && ZaldenorConfig.data.e2ePrefix.equals("") == true)
						ZaldenorConfig.data.e2ePrefix = null;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * String attributes are overwritten, with null when absent, while absent numeric attributes
	 * keep the values already in data.
	 */
	private boolean loadGeneral() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("General")) {
				// The constructors treat this value as a directory when they build the license
				// file path.
				ZaldenorConfig.data.licenceFile = ZaldenorConfig.xmlSeeker.getAttribute("licenseFileLocation");
				ZaldenorConfig.data.logDir = ZaldenorConfig.xmlSeeker.getAttribute("logDir");
				ZaldenorConfig.data.logFile = ZaldenorConfig.xmlSeeker.getAttribute("logFile");

				str = ZaldenorConfig.xmlSeeker.getAttribute("logLevel");
				ZaldenorConfig.data.logLevel = (str == null) ? ZaldenorConfig.data.logLevel : parseIntWOException(str);

				str = ZaldenorConfig.xmlSeeker.getAttribute("VIDTimeout");
				ZaldenorConfig.data.virtualIDTimeOut = (str == null) ? ZaldenorConfig.data.virtualIDTimeOut : parseIntWOException(str);

				ZaldenorConfig.data.useSIDCookie = ZaldenorConfig.xmlSeeker.getAttribute("useSIDCookie");
				
				ZaldenorConfig.data.cookieDomainName = ZaldenorConfig.xmlSeeker.getAttribute("cookieDomainName");
				
				// Stored as raw text; useStartSession() treats only "true" as enabled.
				ZaldenorConfig.data.useStartFunction = ZaldenorConfig.xmlSeeker.getAttribute("useStartSession");
				
				str = ZaldenorConfig.xmlSeeker.getAttribute("responseBufferSize");
				ZaldenorConfig.data.responseBufferSize = (str == null) ? ZaldenorConfig.data.responseBufferSize
						: parseIntWOException(str);

				ZaldenorConfig.data.errorPageURL = ZaldenorConfig.xmlSeeker.getAttribute("errorPageURL");
				ZaldenorConfig.data.clientVersion = ZaldenorConfig.xmlSeeker.getAttribute("clientVersion");

				// Missing or anything other than "true" gives false.
				str = ZaldenorConfig.xmlSeeker.getAttribute("usePageCharset");
				ZaldenorConfig.data.usePageCharset = (str == null) ? false : (str.equals("true") ? true : false);
				return true;
			}
		}
		return false;
	}

	/**
	 * hash_value is overwritten even when absent; hash_count keeps its earlier value unless the
	 * attribute is given.
	 */
	private boolean loadHashValue() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("HashValue")) {
				ZaldenorConfig.data.hash_value = ZaldenorConfig.xmlSeeker.getAttribute("value");
				str = ZaldenorConfig.xmlSeeker.getAttribute("count");
				ZaldenorConfig.data.hash_count = (str == null) ? ZaldenorConfig.data.hash_count : parseIntWOException(str);
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits the comma-separated ipSets text into an array whose length comes from the count
	 * attribute. Trace for "a,b,c": a comma at 1 gives "a", a comma at 3 gives "b", and the tail
	 * after index 3 gives "c". With "a,,b" the middle entry is an empty string.
	 */
	private boolean loadInValidSearchIPSettings() {
		String str;
		int delimiter_old = -1, delimiter_new = 0, i = 0;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("InValidSearchIPSettings")) {
				str = ZaldenorConfig.xmlSeeker.getAttribute("count");
				ZaldenorConfig.data.ipsets_count = (str == null) ? ZaldenorConfig.data.ipsets_count : parseIntWOException(str);

				str = ZaldenorConfig.xmlSeeker.getAttribute("ipSets");
				ZaldenorConfig.data.ipsets = new String[ZaldenorConfig.data.ipsets_count];

				// split the comma separated list of addresses
				int size = str.length();
				delimiter_new = str.indexOf(',', 0);
				// indexOf never returns more than size, so in practice the loop ends only when no
				// further comma is found.
				while (delimiter_new != -1 && delimiter_new <= size) {
					ZaldenorConfig.data.ipsets[i++] = str.substring(delimiter_old + 1, delimiter_new);                    
					ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "IPSETS : "
							+ ZaldenorConfig.data.ipsets[i - 1]);
					delimiter_old = delimiter_new;
					delimiter_new = str.indexOf(',', delimiter_old + 1);
				}
				// Stores the text after the last comma, or the whole string when there is no comma
				// (delimiter_old is still -1). A trailing comma, as in "a,b,", leaves nothing
				// after it, so no extra entry is added.
				if(delimiter_old + 1 < size) {
					ZaldenorConfig.data.ipsets[i] = str.substring(delimiter_old + 1, size);
					ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "IPSETS : "
							+ ZaldenorConfig.data.ipsets[i]);
				} 
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the second RA host and port together with the authority code; an absent port keeps its
	 * earlier value.
	 */
	private boolean loadKMB() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("KMB")) {
				ZaldenorConfig.data.authorityCode = ZaldenorConfig.xmlSeeker.getAttribute("authorityCode");
				ZaldenorConfig.data.raHost2 = ZaldenorConfig.xmlSeeker.getAttribute("sfraAddr2");

				str = ZaldenorConfig.xmlSeeker.getAttribute("sfraPort2");
				ZaldenorConfig.data.raPort2 = (str == null) ? ZaldenorConfig.data.raPort2 : parseIntWOException(str);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the address, port, socket timeout and four certificate or key file names; absent
	 * numbers keep their earlier values.
	 */
	private boolean loadPSFRA() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("PSFRA")) {
				ZaldenorConfig.data.privateRaAddr = ZaldenorConfig.xmlSeeker.getAttribute("addr");

				str = ZaldenorConfig.xmlSeeker.getAttribute("addrPort");
				ZaldenorConfig.data.privateRaPort = (str == null) ? ZaldenorConfig.data.privateRaPort : parseIntWOException(str);

				str = ZaldenorConfig.xmlSeeker.getAttribute("socketTimeOut");
				ZaldenorConfig.data.privateRaSocketTimeOut = (str == null) ? 
						ZaldenorConfig.data.privateRaSocketTimeOut : parseIntWOException(str);

				ZaldenorConfig.data.privateSrvCertFN = ZaldenorConfig.xmlSeeker.getAttribute("serverCertFile");
				ZaldenorConfig.data.privateSrvKeyFN = ZaldenorConfig.xmlSeeker.getAttribute("serverKeyFile");
				ZaldenorConfig.data.privateRaCertFN = ZaldenorConfig.xmlSeeker.getAttribute("raCertFile");
				ZaldenorConfig.data.privateCaCertFN = ZaldenorConfig.xmlSeeker.getAttribute("caCertFile");
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing transferMode becomes "none". Only selective mode reads the Transfer children, and
	 * it makes two passes over them: one to count entries and one to fill the arrays.
	 */
	private boolean loadPdaSettings() {
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("PdaSettings")) {
				String str = ZaldenorConfig.xmlSeeker.getAttribute("transferMode");
				ZaldenorConfig.data.transferMode = (str == null) ? "none" : str;
				if(!ZaldenorConfig.data.transferMode.equals("selective")) return true;
				
				// A Transfer element may carry dir, addr, both or neither, and each attribute is
				// counted on its own.
				if(ZaldenorConfig.xmlSeeker.moveToFirstChild("Transfer")) {
					int dirCount = 0;
					int addrCount = 0;
					do {
						dirCount += (ZaldenorConfig.xmlSeeker.getAttribute("dir") == null) ? 0 : 1;
						addrCount += (ZaldenorConfig.xmlSeeker.getAttribute("addr") == null) ? 0 : 1;
					} while(ZaldenorConfig.xmlSeeker.moveToNext("Transfer"));
					
					// Arrays are created only for non-zero counts. The fill pass writes only where
					// the attribute is present, so it touches only arrays that were created here.
					if(dirCount > 0) {
						ZaldenorConfig.data.transferDir = new String[dirCount];
					}
					
					if(addrCount > 0) {
						ZaldenorConfig.data.transferAddr = new String[addrCount];
					}
					
					// walk back from the last Transfer element, filling the arrays from the end
					do {
						// After counting, the seeker sits on the last Transfer element. Walking
						// backwards with pre-decremented indexes stores entries in document order:
						// for d1, d2 and d3, d3 goes to index 2 and d1 ends at index 0.
						str = ZaldenorConfig.xmlSeeker.getAttribute("dir");
						if(str != null) {
							ZaldenorConfig.data.transferDir[--dirCount] = str;
						}
						
						str = ZaldenorConfig.xmlSeeker.getAttribute("addr");
						if(str != null) {
							ZaldenorConfig.data.transferAddr[--addrCount] = str;
						}
					} while(ZaldenorConfig.xmlSeeker.moveToPrev("Transfer"));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern as loadCertificate for the HSM, slot, PIN and object ids, plus the useRmp and
	 * useRmpAgent integers.
	 */
	private boolean loadRmpCert() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("RmpCert")) {
				str = ZaldenorConfig.xmlSeeker.getAttribute("useRmp");
				ZaldenorConfig.data.useRmp = ((str == null) ? ZaldenorConfig.data.useRmp : parseIntWOException(str));

				ZaldenorConfig.data.rmpCertDN = ZaldenorConfig.xmlSeeker.getAttribute("DN");
				ZaldenorConfig.data.rmpKeyPwd = ZaldenorConfig.xmlSeeker.getAttribute("keyPwd");
				str = ZaldenorConfig.xmlSeeker.getAttribute("useHSM");
				ZaldenorConfig.data.rmpCert_useHSM = (str == null) ? false : (str.equals("true") ? true : false);

				str = ZaldenorConfig.xmlSeeker.getAttribute("slotID");
				ZaldenorConfig.data.rmpCert_slotID = ((str == null) ? ZaldenorConfig.data.rmpCert_slotID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("encPIN");
				ZaldenorConfig.data.rmpCert_encPIN = ((str == null) ? null : str.getBytes());

				str = ZaldenorConfig.xmlSeeker.getAttribute("keyObjectID");
				ZaldenorConfig.data.rmpCert_keyObjID = ((str == null) ? ZaldenorConfig.data.rmpCert_keyObjID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("certObjectID");
				ZaldenorConfig.data.rmpCert_certObjID = ((str == null) ? ZaldenorConfig.data.rmpCert_certObjID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("useRmpAgent");
				ZaldenorConfig.data.useRmpAgent = ((str == null) ? ZaldenorConfig.data.useRmpAgent : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}

	/**
	 * The protocol is stored as an integer; absent numeric attributes keep the values already in
	 * data.
	 */
	private boolean loadSFRA() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("SFRA")) {
				ZaldenorConfig.data.raHost = ZaldenorConfig.xmlSeeker.getAttribute("addr");

				str = ZaldenorConfig.xmlSeeker.getAttribute("addrPort");
				ZaldenorConfig.data.raPort = ((str == null) ? ZaldenorConfig.data.raPort : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("protocol");
				ZaldenorConfig.data.raProtocol = ((str == null) ? ZaldenorConfig.data.raProtocol : parseIntWOException(str));

				ZaldenorConfig.data.raAdminHost = ZaldenorConfig.xmlSeeker.getAttribute("raAdminAddr");

				str = ZaldenorConfig.xmlSeeker.getAttribute("raAdminPort");
				ZaldenorConfig.data.raAdminPort = ((str == null) ? ZaldenorConfig.data.raAdminPort : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("raSockTimeout");
				ZaldenorConfig.data.raSockTimeout = ((str == null) ? ZaldenorConfig.data.raSockTimeout : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}

	/**
	 * String attributes are overwritten, with null when absent; tsaPort keeps its earlier value
	 * unless given.
	 */
	private boolean loadTimeStamp() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("TimeStamp")) {
				ZaldenorConfig.data.TsaCert = ZaldenorConfig.xmlSeeker.getAttribute("tsaCert");
				ZaldenorConfig.data.TsaCertSerial = ZaldenorConfig.xmlSeeker.getAttribute("tsaCertSerial");
				ZaldenorConfig.data.TsaID = ZaldenorConfig.xmlSeeker.getAttribute("tsaID");
				ZaldenorConfig.data.TsaPwd = ZaldenorConfig.xmlSeeker.getAttribute("tsaPwd");
				ZaldenorConfig.data.TsaIP = ZaldenorConfig.xmlSeeker.getAttribute("tsaIP");

				str = ZaldenorConfig.xmlSeeker.getAttribute("tsaPort");
				ZaldenorConfig.data.TsaPort = ((str == null) ? ZaldenorConfig.data.TsaPort : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the XECURECA element with the same HSM handling as the other certificate sections,
	 * plus address, port and two integer types.
	 */
	private boolean loadZaldenorCA() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("XECURECA")) {
				ZaldenorConfig.data.zaldenorCaCertDN = ZaldenorConfig.xmlSeeker.getAttribute("DN");
				ZaldenorConfig.data.zaldenorCaKeyPwd = ZaldenorConfig.xmlSeeker.getAttribute("keyPwd");
				str = ZaldenorConfig.xmlSeeker.getAttribute("useHSM");
				ZaldenorConfig.data.xcaCert_useHSM = ((str == null) ? false : (str.equals("true") ? true : false));

				str = ZaldenorConfig.xmlSeeker.getAttribute("slotID");
				ZaldenorConfig.data.xcaCert_slotID = ((str == null) ? ZaldenorConfig.data.xcaCert_slotID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("encPIN");
				ZaldenorConfig.data.xcaCert_encPIN = ((str == null) ? null : str.getBytes());

				str = ZaldenorConfig.xmlSeeker.getAttribute("keyObjectID");
				ZaldenorConfig.data.xcaCert_keyObjID = ((str == null) ? ZaldenorConfig.data.xcaCert_keyObjID : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("certObjectID");
				ZaldenorConfig.data.xcaCert_certObjID = ((str == null) ? ZaldenorConfig.data.xcaCert_certObjID : parseIntWOException(str));
				
				ZaldenorConfig.data.zaldenorCaHost = ZaldenorConfig.xmlSeeker.getAttribute("addr");
				str = ZaldenorConfig.xmlSeeker.getAttribute("addrPort");
				ZaldenorConfig.data.zaldenorCaPort = ((str == null) ? ZaldenorConfig.data.zaldenorCaPort : parseIntWOException(str));
				
				str = ZaldenorConfig.xmlSeeker.getAttribute("caType");
				ZaldenorConfig.data.zaldenorCaType = ((str == null) ? ZaldenorConfig.data.zaldenorCaType : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("carmpType");
				ZaldenorConfig.data.zaldenorCaRmpType = ((str == null) ? ZaldenorConfig.data.zaldenorCaRmpType : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the XECURERA element: DN, key password, address, and the integer port, raType and
	 * rmpType.
	 */
	private boolean loadZaldenorRA() {
		String str;
		if (ZaldenorConfig.xmlSeeker.setToRoot()) {
			if (ZaldenorConfig.xmlSeeker.moveToFirstChild("XECURERA")) {
				ZaldenorConfig.data.zaldenorRaCertDN = ZaldenorConfig.xmlSeeker.getAttribute("DN");
				ZaldenorConfig.data.zaldenorRaKeyPwd = ZaldenorConfig.xmlSeeker.getAttribute("keyPwd");
				ZaldenorConfig.data.zaldenorRaHost = ZaldenorConfig.xmlSeeker.getAttribute("addr");
				
				str = ZaldenorConfig.xmlSeeker.getAttribute("addrPort");
				ZaldenorConfig.data.zaldenorRaPort = ((str == null) ? ZaldenorConfig.data.zaldenorRaPort : parseIntWOException(str));
				
				str = ZaldenorConfig.xmlSeeker.getAttribute("raType");
				ZaldenorConfig.data.zaldenorRaType = ((str == null) ? ZaldenorConfig.data.zaldenorRaType : parseIntWOException(str));

				str = ZaldenorConfig.xmlSeeker.getAttribute("rmpType");
				ZaldenorConfig.data.zaldenorRmpType = ((str == null) ? ZaldenorConfig.data.zaldenorRmpType : parseIntWOException(str));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An optional first argument is the settings file path; without it the default lookup is used.
	 * An IOException, including FileNotFoundException, prints its trace and exits with status 1;
	 * otherwise the settings are printed to standard output.
	 */
	public static void main(String[] args) {
		ZaldenorConfig cf = null;
        
        try {
			if (args.length > 0) {
				cf = new ZaldenorConfig(args[0]);
			} else {
				cf = new ZaldenorConfig();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
        cf.printContents();
	}

	/**
	 * Returns 0 for null, and logs and returns 0 for text that is not a plain int. For example,
	 * "8080" gives 8080, while "80a", " 80" with a space, or a value beyond the int range all give
	 * 0.
	 */
	private int parseIntWOException(String str) {
		int val;
		if (str == null) {
			return 0;
		}
		try {
			val = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "ZaldenorConfig: \"" + str + "\"" +
					" in config. file is not number.");
			val = 0;
		}
		return val;
	}

	// keeps passwords out of the printed and logged settings
	private static String maskSecret(String secret) {
		// The mask has a fixed length, so the real length is not shown; null stays null and prints
		// as "null".
		return (secret == null) ? null : "********";
	}

	public void printContents() {
		printContents(System.out);
	}

	/**
	 * Sections are printed in a different order from the one in which they are loaded. Each test
	 * method falls back to System.out when given a null stream.
	 */
	public void printContents(PrintStream ps) {
		testGeneral(ps);
		testCertificate(ps);
		testRmpCert(ps);
		testPdaSettings(ps);
		testSFRA(ps);
		testPSFRA(ps);
		testZaldenorRA(ps);
		testZaldenorCA(ps);
		testKMB(ps);
		testAuthorizedCertificateSettings(ps);
		testTimeStamp(ps);
		testHashValue(ps);
		testValidSearchIPSettings(ps);
		testE2E(ps);
	}

	/**
	 * The static isLoaded flag, not the instance lock, is what stops a second load. The load
	 * methods' booleans are ignored, so a missing section simply leaves its data values untouched.
	 * The method always returns true.
	 */
	private synchronized boolean readContents() {
		if(isLoaded) return true;
		
		loadGeneral();
		loadCertificate();
		loadRmpCert();
		loadZaldenorRA();
		loadZaldenorCA();
		loadPdaSettings();
		loadSFRA();
		loadPSFRA();
		loadKMB();
		loadAuthorizedCertificateSettings();
		loadTimeStamp();
		loadHashValue();
		loadInValidSearchIPSettings();
		loadE2E();
		
		// The version is checked only after everything is loaded, so a file with a wrong or
		// missing version is still used. The warning goes to standard output and the log, and any
		// failure while logging is swallowed.
		if (checkVersion(conf_ver) == false) {
			System.out.println("ZaldenorConfig : warning! conf. file version is missed" +
					" or wrong! \n\t\t required version is " + conf_ver);
			try {
				ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
						"ZaldenorConfig : warning! conf. file version is missed" +
						" or wrong! \n\t\t required version is " + conf_ver);
			} catch (Exception e) {}
		}
		
		isLoaded = true;
		return true;
	}

	private void testAuthorizedCertificateSettings(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("AuthorizedCertificateSettings : " + 
				ZaldenorConfig.data.acceptableDnList);
	}

	private void testCertificate(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("Certificate-certPolicy" + " : " + 
				ZaldenorConfig.data.certPolicy);
		ps.println("Certificate-rootStoreDir" + " : " + 
				ZaldenorConfig.data.keydbDir);
		ps.println("Certificate-serverCertDN" + " : " + 
				ZaldenorConfig.data.serverCertDN);
		ps.println("Certificate-serverKeyPwd" + " : " + 
				maskSecret(ZaldenorConfig.data.serverKeyPwd));
		ps.println("Certificate-useHSM" + " : " + 
				ZaldenorConfig.data.serverCert_useHSM);
		ps.println("Certificate-slotID" + " : " + 
				ZaldenorConfig.data.serverCert_slotID);
		// The PIN bytes are turned back into text with the platform default charset, or printed as
		// "null" when absent.
		String pin = (ZaldenorConfig.data.serverCert_encPIN == null) ? 
				"null" : new String(ZaldenorConfig.data.serverCert_encPIN);
		ps.println("Certificate-encPIN" + " : " + 
				pin);
		ps.println("Certificate-keyObjectID" + " : " + 
				ZaldenorConfig.data.serverCert_keyObjID);
		ps.println("Certificate-certObjectID" + " : " + 
				ZaldenorConfig.data.serverCert_certObjID);
	}

	private void testE2E(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.print("E2E e2eParam" + " : ");
		
		// Mirrors the mapping in loadE2E; the default branch covers 0 and any other value.
		switch(ZaldenorConfig.data.e2eMethod) {
		default:
			ps.println("none");
			break;
		case 0x01:
			ps.println("partial");
			break;
		case 0x02:
			ps.println("all");
			break;
		}

		ps.println("E2E prefix" + " : " + ZaldenorConfig.data.e2ePrefix);
	}

	private void testGeneral(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("General-licenseFileLocation" + " : " + 
				ZaldenorConfig.data.licenceFile);
		ps.println("General-logDir" + " : " + 
				ZaldenorConfig.data.logDir);
		ps.println("General-logFile" + " : " + 
				ZaldenorConfig.data.logFile);
		ps.println("General-logLevel" + " : " + 
				ZaldenorConfig.data.logLevel);
		ps.println("General-VIDTimeout" + " : " + 
				ZaldenorConfig.data.virtualIDTimeOut);
		ps.println("General-useSIDCookie" + " : " + 
				ZaldenorConfig.data.useSIDCookie);
		ps.println("General-cookieDomainName" + " : " + 
				ZaldenorConfig.data.cookieDomainName);
		ps.println("General-useStartSession" + " : " + 
				ZaldenorConfig.data.useStartFunction);
		ps.println("General-responseBufferSize" + " : " + 
				ZaldenorConfig.data.responseBufferSize);
		ps.println("General-errorPageURL" + " : " + 
				ZaldenorConfig.data.errorPageURL);
		ps.println("General-clientVersion" + " : " + 
				ZaldenorConfig.data.clientVersion);
		ps.println("General-usePageCharset" + " : " + 
				ZaldenorConfig.data.usePageCharset);
	}

	private void testHashValue(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("HashValue" + " : " + 
				ZaldenorConfig.data.hash_value);
		ps.println("HashCount" + " : " + 
				ZaldenorConfig.data.hash_count);
	}

	private void testKMB(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("KMB-authorityCode" + " : " + 
				ZaldenorConfig.data.authorityCode);
		ps.println("KMB-sfraAddr2" + " : " + 
				ZaldenorConfig.data.raHost2);
		ps.println("KMB-sfraPort2" + " : " + 
				ZaldenorConfig.data.raPort2);
	}

	private void testPSFRA(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("PSFRA-addr" + " : " + 
				ZaldenorConfig.data.privateRaAddr);
		ps.println("PSFRA-addrPort" + " : " + 
				ZaldenorConfig.data.privateRaPort);
		ps.println("PSFRA-socketTimeOut" + " : " + 
				ZaldenorConfig.data.privateRaSocketTimeOut);
		ps.println("PSFRA-serverCertFile" + " : " + 
				ZaldenorConfig.data.privateSrvCertFN);
		ps.println("PSFRA-serverKeyFile" + " : " + 
				ZaldenorConfig.data.privateSrvKeyFN);
		ps.println("PSFRA-raCertFile" + " : " + 
				ZaldenorConfig.data.privateRaCertFN);
		ps.println("PSFRA-caCertFile" + " : " + 
				ZaldenorConfig.data.privateCaCertFN);
	}

	/**
	 * Addresses are printed before directories, each in stored order.
	 */
	private void testPdaSettings(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("PdaSettings-transferMode" + " : " + 
				ZaldenorConfig.data.transferMode);
		
		if(ZaldenorConfig.data.transferAddr != null) {
			for(int i=0; i<ZaldenorConfig.data.transferAddr.length; i++)
				ps.println("PdaSettings-Transfer-addr" + " : " + ZaldenorConfig.data.transferAddr[i]);
		}
		
		if(ZaldenorConfig.data.transferDir != null) {
			for(int i=0; i<ZaldenorConfig.data.transferDir.length; i++)
				ps.println("PdaSettings-Transfer-dir" + " : " + ZaldenorConfig.data.transferDir[i]);
		}
	}

	private void testRmpCert(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("RmpCert-useRmp" + " : " + 
				ZaldenorConfig.data.useRmp);
		ps.println("RmpCert-DN" + " : " + 
				ZaldenorConfig.data.rmpCertDN);
		ps.println("RmpCert-keyPwd" + " : " + 
				maskSecret(ZaldenorConfig.data.rmpKeyPwd));
		ps.println("RmpCert-useHSM" + " : " + 
				ZaldenorConfig.data.rmpCert_useHSM);
		ps.println("RmpCert-slotID" + " : " + 
				ZaldenorConfig.data.rmpCert_slotID);
		String pin = (ZaldenorConfig.data.rmpCert_encPIN == null) ? "null" : new String(
				ZaldenorConfig.data.rmpCert_encPIN);
		ps.println("RmpCert-encPIN" + " : " + 
				pin);
		ps.println("RmpCert-keyObjectID" + " : " + 
				ZaldenorConfig.data.rmpCert_keyObjID);
		ps.println("RmpCert-certObjectID" + " : " + 
				ZaldenorConfig.data.rmpCert_certObjID);
		ps.println("RmpCert-useRmpAgent" + " : " + 
				ZaldenorConfig.data.useRmpAgent);
	}

	private void testSFRA(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("SFRA-addr" + " : " + 
				ZaldenorConfig.data.raHost);
		ps.println("SFRA-addrPort" + " : " + 
				ZaldenorConfig.data.raPort);
		ps.println("SFRA-sockTimeout" + " : " + 
				ZaldenorConfig.data.raSockTimeout);
	}

	private void testTimeStamp(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("TSA-Cert" + " : " + 
				ZaldenorConfig.data.TsaCert);
		ps.println("TSA-Cert-Serial" + " : " + 
               	ZaldenorConfig.data.TsaCertSerial);
		ps.println("TSA-ID" + " : " + 
				ZaldenorConfig.data.TsaID);
		ps.println("TSA-Pwd" + " : " + 
				maskSecret(ZaldenorConfig.data.TsaPwd));
		ps.println("TSA-IP" + " : " + 
				ZaldenorConfig.data.TsaIP);
		ps.println("TSA-Port" + " : " + 
				ZaldenorConfig.data.TsaPort);
	}

	/**
	 * Prints exactly ipsets_count entries, which matches the array length set during loading;
	 * slots left unfilled print as null.
	 */
	private void testValidSearchIPSettings(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("IPCount" + " : " + 
				ZaldenorConfig.data.ipsets_count);
		for (int i = 0; i < ZaldenorConfig.data.ipsets_count; i++) {
			ps.println("IPSets" + " : " + 
					ZaldenorConfig.data.ipsets[i]);
		}
	}

	private void testZaldenorCA(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("XECURECA-DN" + " : " + 
				ZaldenorConfig.data.zaldenorCaCertDN);
		ps.println("XECURECA-keyPwd" + " : " + 
				maskSecret(ZaldenorConfig.data.zaldenorCaKeyPwd));
		ps.println("XECURECA-useHSM" + " : " + 
				ZaldenorConfig.data.xcaCert_useHSM);
		ps.println("XECURECA-slotID" + " : " + 
				ZaldenorConfig.data.xcaCert_slotID);
		String pin = (ZaldenorConfig.data.xcaCert_encPIN == null) ? "null" : new String(
				ZaldenorConfig.data.xcaCert_encPIN);
		ps.println("XECURECA-encPIN" + " : " + 
				pin);
		ps.println("XECURECA-keyObjectID" + " : " + 
				ZaldenorConfig.data.xcaCert_keyObjID);
		ps.println("XECURECA-certObjectID" + " : " + 
				ZaldenorConfig.data.xcaCert_certObjID);
		ps.println("XECURECA-addr" + " : " + 
				ZaldenorConfig.data.zaldenorCaHost);
		ps.println("XECURECA-addrPort" + " : " + 
				ZaldenorConfig.data.zaldenorCaPort);
		ps.println("XECURECA-caType" + " : " + 
				ZaldenorConfig.data.zaldenorCaType);
		ps.println("XECURECA-carmpType" + " : " + 
				ZaldenorConfig.data.zaldenorCaRmpType);
	}

	private void testZaldenorRA(PrintStream ps) {
		if (ps == null) 
			ps = System.out;
		
		ps.println("XECURERA-DN" + " : " + 
				ZaldenorConfig.data.zaldenorRaCertDN);
		ps.println("XECURERA-keyPwd" + " : " + 
				maskSecret(ZaldenorConfig.data.zaldenorRaKeyPwd));
		ps.println("XECURERA-addr" + " : " + 
				ZaldenorConfig.data.zaldenorRaHost);
		ps.println("XECURERA-addrPort" + " : " + 
				ZaldenorConfig.data.zaldenorRaPort);
		ps.println("XECURERA-raType" + " : " +
				ZaldenorConfig.data.zaldenorRaType);
		ps.println("XECURERA-rmpType" + " : " + 
				ZaldenorConfig.data.zaldenorRmpType);
	}
	
	/**
	 * Only the exact text "true" of the useStartSession attribute enables this; anything else, or
	 * a missing attribute, gives false.
	 */
	public boolean useStartSession(){
		if(ZaldenorConfig.data.useStartFunction != null)
			return ZaldenorConfig.data.useStartFunction.equals("true") ? true : false;
		return false;
	}

}
