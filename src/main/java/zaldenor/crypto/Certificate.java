package zaldenor.crypto;

import java.util.StringTokenizer;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * 인증서를 다루는 객체 <br>
 * 인증서내의 정보를 추출할 수 있다.
 *
 */
public class Certificate {
	/**
	 * Install CA Certificate
	 */
	public static final int INSTALL_CA_CERT				= 1;
	/**
	 * Install User Certificate
	 */
	public static final int INSTALL_USER_CERT 			= 2;
	/**
	 * Install Server Certificate
	 */
	public static final int INSTALL_SERVER_CERT 		= 3;
	/**
	 * Install People Certificate
	 */
	public static final int INSTALL_PEOPLE_CERT			= 4;
	/**
	 * Install Encrypted User Certificate
	 */
	public static final int INSTALL_ENCRYPTED_USER_CERT = 5;


	private ZaldenorConfig config;
	private ZaldenorLib	 xecurelib;

	private String		 cert_pem;
	private byte[]       cert_Version;			// 0. Version
	private byte[]	     cert_Serial;			// 1. Serial
	private byte[]	     cert_SignatureAlgId;	// 2. Signature
	private byte[]       cert_Issuer;			// 3. issuer (발급자)
	private byte[]	     cert_Subject;			// 4. subject (사용자)
	private byte[]	     cert_SubjectPublicKeyAlgId;	// 5. Subject Public-Key
    private byte[]		 cert_From;				// 6. Valid-From
    private byte[]		 cert_To;				// 7. Valid-To
	private byte[]	     cert_Signature;		// 8. Signature
	private byte[]	     cert_IssuerAltName;	// Extension 을 파싱한 결과 개개의 요소를 저장 관리한다.
	private byte[]	     cert_SubjectAltName;
	private byte[]	     cert_KeyUsage;
	private byte[]	     cert_ExtKeyUsage;
	private byte[]	     cert_Policy;
	private byte[]	     cert_PolicyMapping;
	private byte[]	     cert_BasicConstraint;
	private byte[]	     cert_PolicyConstraint;
	private byte[]	     cert_DistributionPoints;
	private byte[]	     cert_AuthorityKeyId;
	private byte[]	     cert_SubjectKeyId;
	private byte[]	     cert_PublicKey;
	private int			 cert_PubKeyLen;
	private byte[]	     cert_UserNotice;
	private byte[]	     cert_CPS;
	private byte[]	     cert_RegisteredNumber;
	private byte[]	     cert_RepresentativeName;
	private byte[]	     cert_RepresentativeTitle;
	private byte[]	     cert_CorporationName;
	private int			 is_vid;				// is Virtual ID(1) (KICA cert)
	private boolean		 bIsSFCAcert;

	private String		 errMsg;
	private int			 errno;


	/**
	 * 명시된 Configuration 에 대해 인증서 Parsing Constructor
	 * @param config        설정 정보
	 * @param cert_pem      인증서 정보
	 * @throws InvalidCertificateFormatException 잘못된 인증서
	 */
	public Certificate (ZaldenorConfig config, String cert_pem) throws InvalidCertificateFormatException, NullPointerException {
		int		 ret;

		if (cert_pem == null) throw new InvalidCertificateFormatException();
		this.config = config;

		this.cert_pem = cert_pem;
        xecurelib = new ZaldenorLib(config);
		xecurelib.is_vid = 0;	// extractCertInfo() 호출 시, KICA 인증서가 들어 왔을때만
								// is_vid를 1로 세팅해주기 때문에,
								// 항상 0으로 초기화해준다.
        ret = xecurelib.extractCertInfo(this.cert_pem.getBytes());
        if (ret != 0) {
			throw new InvalidCertificateFormatException();
        } else {
            this.cert_Version = xecurelib.cert_Version;                                                                                             //0. Version
            this.cert_Serial = xecurelib.cert_Serial;                                                                                               //1. Serial
            this.cert_SignatureAlgId = xecurelib.cert_SignatureAlgId;                                                                               //2. Signature
            this.cert_Issuer = xecurelib.cert_Issuer; //3. issuer (발급자)
            this.cert_Subject = xecurelib.cert_Subject; //4. subject (사용자)
            this.cert_SubjectPublicKeyAlgId = xecurelib.cert_SubjectPublicKeyAlgId; //5. Subject Public-Key
            this.cert_From = xecurelib.cert_From; //6. Valid-From
            this.cert_To = xecurelib.cert_To; //7. Valid-To
            this.cert_Signature = xecurelib.cert_Signature;                                                                                     //8. Signature
            this.cert_IssuerAltName = xecurelib.cert_IssuerAltName;                                                                        // Extension 을 파싱한 결과 개개의 요소를 저장 관리한다.
            this.cert_SubjectAltName = xecurelib.cert_SubjectAltName;
            this.cert_KeyUsage = xecurelib.cert_KeyUsage;
            this.cert_ExtKeyUsage = xecurelib.cert_ExtKeyUsage;
            this.cert_Policy = xecurelib.cert_Policy;
            this.cert_PolicyMapping = xecurelib.cert_PolicyMapping;
            this.cert_BasicConstraint = xecurelib.cert_BasicConstraint;
            this.cert_PolicyConstraint = xecurelib.cert_PolicyConstraint;
            this.cert_DistributionPoints = xecurelib.cert_DistributionPoints;
            this.cert_AuthorityKeyId = xecurelib.cert_AuthorityKeyId;
            this.cert_SubjectKeyId = xecurelib.cert_SubjectKeyId;
            this.cert_PublicKey = xecurelib.cert_PublicKey;
            this.cert_PubKeyLen = xecurelib.cert_PubKeyLen;
            this.cert_UserNotice = xecurelib.cert_UserNotice;
            this.cert_CPS = xecurelib.cert_CPS;
            this.cert_RegisteredNumber = xecurelib.cert_RegisteredNumber;
            this.cert_RepresentativeName = xecurelib.cert_RepresentativeName;
            this.cert_RepresentativeTitle = xecurelib.cert_RepresentativeTitle;
            this.cert_CorporationName = xecurelib.cert_CorporationName;
            this.is_vid = xecurelib.is_vid;
        }

		// SFCA 인증서 인지 구분한다.
		if (getSubject("id") != null) {
			bIsSFCAcert = true;
		} else {
			bIsSFCAcert = false;
		}
	}


	/**
	 * 명시된 Configuration 에 대해 바이트 배열로 주어진 인증서 Parsing Constructor
	 * @param config        설정 정보
	 * @param cert_der      인증서 정보 바이트 배열 (PEM 은 문자열로, DER 은 PEM 으로 변환하여 처리)
	 * @throws InvalidCertificateFormatException 잘못된 인증서
     * @throws NullPointerException null certification in parameter
	 */
    public Certificate(ZaldenorConfig config, byte[] cert_der) throws InvalidCertificateFormatException, NullPointerException {
        this(config, cert_der.length > 0 && cert_der[0] == 0x30 ? "-----BEGIN CERTIFICATE-----\n"
        		+ java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert_der) + "\n-----END CERTIFICATE-----\n" : new String(cert_der));
	}


	/**
	 * 인증서 검증
	 * @return 성공 시 0, 실패 시 오류 코드
	 */
	public int VerifyCertificate () {
		return VerifyCertificate(cert_pem);
	}

	/**
	 * 명시된 인증서 검증
	 * @param 	cert_pem	검증할 인증서
	 * @return 	성공 시 0, 실패 시 오류 코드
	 */
	public int VerifyCertificate (String cert_pem) {
		return VerifyCertificateEX(cert_pem, "internet", "");
	}


	/**
	 * 명시된 인증서 검증
	 * @param 	cert_pem			검증할 인증서
	 * @param 	connect_type	접속타입구분
	 * @return 	성공 시 0, 실패 시 오류 코드
	 */
	public int VerifyCertificate (String cert_pem, String connect_type) {
		return VerifyCertificateEX(cert_pem, connect_type, "");
	}


	/**
	 * 명시된 인증서 검증
	 * @param 	cert_pem			검증할 인증서
	 * @param 	connect_type	접속타입구분
		 * @param 	option				Ldap 이용시 콤마 ( , ) 로 구분하여 filter 내용과 baseDN 을 명시한다.
	 * @return 	성공 시 0, 실패 시 오류 코드
	 */
	public int VerifyCertificate (String cert_pem, String connect_type, String option) {
		return VerifyCertificateEX(cert_pem, connect_type, option);
	}


	/**
	 * 인증서 설치 스크립트 생성 함수
	 * @param install_type 설치 유형 (INSTALL_* 상수)
	 * @return 인증서를 설치하는 스크립트 문자열
	 */
	public String certInstallScript (int install_type) {
		StringBuffer script = new StringBuffer(6 * 1024);

		script.append("var s = '';\n");
		script.append("s += '");
		for (int i = 0; i < cert_pem.length(); i++) {
			String s = cert_pem.substring(i,i+1);
			if (s.equals("\n")) {
				script.append("\\n\';\n");
				script.append("s += '");
			} else {
				if (!s.equals("\r")) {
					script.append(s);
				}
			}
		}

		script.append("\';\n");
		script.append("InstallCertificate(" + install_type + ", s);\n");

		return (script.toString());
	}


    /**
     * 인증서 정보 구하기 : Authority Key Identifier.
     * @return Authority Key Identifier 에 해당하는 값.
     */
	public String getAuthorityKeyId () {
		if (cert_AuthorityKeyId == null) return null;

		return new String (cert_AuthorityKeyId);
	}


    /**
     * getBasicConstraint.
     * @return 인증서 BasicConstraint 확장필드의 값. 없으면 null.
     */
	public String getBasicConstraint () {
		if (cert_BasicConstraint == null) return null;

		return new String (cert_BasicConstraint);
	}
	
	
	public String getCPS() {
		if (cert_CPS == null) return null;
		
		return new String (cert_CPS);
	}

	/**
     * 인증서 PEM 구하기.
     * @return PEM 으로 encoding 된 인증서.
     */
	public String getCertPem () {
		return cert_pem;
	}


	/**
	 * 인증서 원본 스크립트 생성 함수
	 * @param name 변수명
	 * @return 인증서 원문을 변수에 담는 스크립트 문자열
	 */
	public String getCertPemScript (String name) {
		StringBuffer script = new StringBuffer(6 * 1024);

		script.append("var " + name + " = '';\n");
		script.append(name + " += '");
		for (int i = 0; i < cert_pem.length(); i++) {
			String s = cert_pem.substring(i,i+1);
			if (s.equals("\n")) {
				script.append("\\n\';\n");
				script.append(name + " += '");
			} else {
				if (!s.equals("\r")) {
					script.append(s);
				}
			}
		}
		script.append("\';\n");

		return (script.toString());
	}


	/**
     * 인증서 발급기관 구별 (LicensedCA).
     * @return 아래와 같은 값으로 발급기관 구분
     *            -1 (발급자 정보 없음), 0 (not supported CA), 1 (yessign), 2 (signGATE), 3 (signKorea),
     *            4 (NCASign), 5 (CrossCert), 6 (TradeSign)
	 */
	public int getCertType() {
		int ret = 0;

		if (cert_Issuer == null) return -1;

		String caName = new String(cert_Issuer);
		if (caName.equalsIgnoreCase("cn=yessignCA,ou=LicensedCA,o=yessign,c=kr"))
			ret = 1; // yessign
		else if (caName.equalsIgnoreCase("cn=signGATE CA,ou=licensedCA,o=KICA,c=KR"))
			ret = 2; // signGATE
		else if (caName.equalsIgnoreCase("cn=SignKorea CA,ou=LicensedCA,o=SignKorea,c=KR"))
			ret = 3; // signKorea
		else if (caName.equalsIgnoreCase("cn=NCASign CA,ou=LicensedCA,o=NCASign,c=kr"))
			ret = 4; // NCASign
		else if (caName.equalsIgnoreCase("cn=CrossCertCA,ou=licensedCA,o=CrossCert,c=KR"))
			ret = 5; // CrossCert
		else if (caName.equalsIgnoreCase("ou=TradeSignCA,ou=LicensedCA,o=TradeSign,c=kr"))
			ret = 6; // TradeSign

		return ret;
	}

	/**
     * getCorporationName.
     * @return 인증서 CorporationName 필드의 값.
     */
	public String getCorporationName () {
		if (cert_CorporationName == null) return null;

		return new String (cert_CorporationName);
	}


	public String getDistributionPoints () {
		if (cert_DistributionPoints == null) return null;

		return new String (cert_DistributionPoints);
	}


	public String getExtKeyUsage () {
		if (cert_ExtKeyUsage == null) return null;

		return new String (cert_ExtKeyUsage);
	}


    /**
     * 인증서 정보 구하기 : Valid-From.
     * @return  인증서의 유효기간 시작일 정보.
     */
	public String getFrom () {
		if (cert_From == null) return null;

		return new String (cert_From);
	}


	/**
	 * 전체 발급자 조회
	 * @return String
	 */
	public String getIssuer() {	
		if (cert_Issuer == null) return null;
		
		return new String(cert_Issuer);
	}
	
	
    /**
     * 인증서 정보 구하기 : Issuer (발급자).
     * @param name 발급자 필드이름
     * @return 인증서 Issuer 필드에서 명시된 필드의 값.
     *         함수설명 ex : CN=토리홍길동1 (발급자정보 중 CN= 에 해당하는 값)
     */
	public String getIssuer (String name) {
		if (cert_Issuer == null) return null;

		String s = new String(cert_Issuer);

		StringTokenizer st = new StringTokenizer(s, "=,");
		String k;
		String v;
		while (st.hasMoreTokens()) {
			k = st.nextToken();
			if (!st.hasMoreTokens()) break;
			v = st.nextToken();
			if (k.equals(name)) return new String(v);
		}

		return null;
	}


	/**
     * getIssuer.
	 * @param name 발급자 필드이름
	 * @param count 몇번째 name
	 * @return Issuer
	 */
	public String getIssuer (String name, int count) {
		if(cert_Issuer == null) return null;

		String s = new String(cert_Issuer);
		int found_cnt = 1;

		StringTokenizer st = new StringTokenizer(s, "=,");
		String k;
		String v;
		while(st.hasMoreTokens()) {
			k = st.nextToken();
			if(!st.hasMoreTokens()) break;
			v = st.nextToken();
			if(k.equals(name)) {
				if(found_cnt == count)
					return new String(v);
				else
					found_cnt++;
			}
		}

		return null;
	}


	/**
     * 인증서 정보 구하기 : IssuerAltName.
     * @return 인증서 Extension IssuerAltName 필드의 값.
     */
	public String getIssuerAltName () {
		if (cert_IssuerAltName == null) return null;

		return new String (cert_IssuerAltName);
	}


	/**
	 * KeyUsage.
	 * @return KeyUsage extension 의 값.
	 *      0 (digitalSignature), 1 (nonRepudiation), 2 (keyEncipherment)
	 *      3(dataEncipherment), 4(keyAgreement), 5(keyCertSign), 6(cRLSign), 7(encipherOnly), 8(decipherOnly)
	 */
	public String getKeyUsage () {
		if (cert_KeyUsage == null) return null;

		return new String (cert_KeyUsage);
	}


	/**
	 * 내부 오류 조회
	 * @return int
	 */
	public int getLastError() {
		return errno;
	}


	/**
	 * 내부 오류 메시지 조회
	 * @return String
	 */
	public String getLastErrorMsg() {
		if(errMsg == null) return "";
		return errMsg;
	}


    /**
     * 인증서 정보 구하기 : cert.policies extension.
     * @return cert.policies extension 의 값.
     */
	public String getPolicy () {
		if (cert_Policy == null) return null;

		return new String (cert_Policy);
	}


	/**
	 * getPolicyConstraint.
	 * @return  인증서 PolicyConstraint 확장필드의 값.
	 */
	public String getPolicyConstraint () {
		if (cert_PolicyConstraint == null) return null;

		return new String (cert_PolicyConstraint);
	}


	/**
	 * getPolicyMapping.
	 * @return  인증기관의 인증서를 발급하기 위해 사용되는 policy 에 대한 policy 를 발급하는 domain mapping
	 *          ex) key1.key2 → 첫번째 key 는 발급하는 인증서의 policy, 두번째 key 는 발급받은
	 *          인증서의 policy 임을 의미.
	 */
	public String getPolicyMapping () {
		if (cert_PolicyMapping == null) return null;

		return new String (cert_PolicyMapping);
	}


	public int getPubKeyLen () {
		return cert_PubKeyLen;
	}


	/**
     * 인증서 정보 구하기 : Subject Public-Key.
     * @return encoding 된 인증서의 공개키.
     */
	public String getPublicKey () {
		if (cert_PublicKey == null) return null;

		return new String (cert_PublicKey);
	}


	public String getRegisteredNumber() {
		if (cert_RegisteredNumber == null) return null;

		return new String (cert_RegisteredNumber);
	}
	
	public String getRepresentativeName() {
		if (cert_RepresentativeName == null) return null;

		return new String (cert_RepresentativeName);
	}
	
	public String getRepresentativeTitle() {
		if (cert_RepresentativeTitle == null) return null;

		return new String (cert_RepresentativeTitle);
	}

    /**
     * 인증서 정보 구하기 : Serial.
     * @return  인증서의 고유 Serial 값.
     */
	public String getSerial () {
		if (cert_Serial == null) return null;

		return new String (cert_Serial);
	}


    /**
     * 인증서 정보 구하기 : Signature
     * @return 인증서의 서명값.
     */
	public String getSignature () {
		if (cert_Signature == null) return null;

		return new String (cert_Signature);
	}


	/**
	 * getSignatureAlgId.
	 * @return 인증서의 서명알고리즘 정보 값.
	 *         (MD5WithRSA, SHA512WithKCDSA, KCDSAWithSHA256)
	 */
	public String getSignatureAlgId () {
		if (cert_SignatureAlgId == null) return null;

		return new String (cert_SignatureAlgId);
	}

	public String getSubject() {
		if (cert_Subject == null) return null;

		return new String (cert_Subject);
	}

    /**
     * 인증서 정보 구하기 : Subject (사용자).
     * @param name 사용자 필드 이름
     * @return 인증서 Subject 필드에서 사용자 필드의 값.
     *         함수 설명 ex : CN=토리홍길동1 (사용자정보 중 CN= 에 해당하는 값)
     */
	public String getSubject (String name) {
		if (cert_Subject == null) return null;

		String s = new String(cert_Subject);

		StringTokenizer st = new StringTokenizer(s, "=,");
		String k;
		String v;

		while (st.hasMoreTokens()) {
			k = st.nextToken();
			if (!st.hasMoreTokens()) break;
			v = st.nextToken();
			if (k.equals(name)) {
				return new String(v);
			}
		}

		return null;
	}

	public String getSubject(String name, int count) {
		if(cert_Subject == null) return null;

		String s = new String(cert_Subject);
		int found_cnt = 1;

		StringTokenizer st = new StringTokenizer(s, "=,");
		String k;
		String v;
		while(st.hasMoreTokens()) {
			k = st.nextToken();
			if(!st.hasMoreTokens()) break;
			v = st.nextToken();
			if(k.equals(name)) {
				if(found_cnt == count)
					return new String(v);
				else
					found_cnt++;
			}
		}

		return null;
	}

    /**
     * 인증서 정보 구하기 : SubjectAltName.
     * @return 인증서 Extension SubjectAltName 필드의 값.
     */
	public String getSubjectAltName () {
		if (cert_SubjectAltName == null) return null;

		return new String (cert_SubjectAltName);
	}


    /**
     * 인증서 정보 구하기 : Subject Key Identifier.
     * @return Subject Key Identifier 에 해당하는 값.
     */
	public String getSubjectKeyId () {
		if (cert_SubjectKeyId == null) return null;

		return new String (cert_SubjectKeyId);
	}


    /**
     * 인증서 정보 구하기 : Subject Public-Key 알고리즘.
     * @return 인증서의 공개키 암호화 알고리즘 정보 값. (RSAEncryption, KCDSA, IDEA ...etc)
     */
	public String getSubjectPublicKeyAlgId () {
		if (cert_SubjectPublicKeyAlgId == null) return null;

		return new String (cert_SubjectPublicKeyAlgId);
	}


    /**
     * 인증서 정보 구하기 : Valid-To.
     * @return 인증서의 유효기간 종료일 정보
     */
	public String getTo () {
		if (cert_To == null) return null;

		return new String (cert_To);
	}


    /**
     * 인증서 정보 구하기 : UserNotice.
     * @return cert.policies extension 의 UserNotice 값.
     */
	public String getUserNotice () {
		if (cert_UserNotice == null) return null;

		return new String (cert_UserNotice);
	}


    /**
     * 인증서 정보 구하기 : Version.
     * @return 인증서 버전 정보 값.
     */
	public String getVersion () {
		if (cert_Version == null) return null;

		return new String (cert_Version);
	}


    /**
     * sfca 인증서 인지 구하기.
     * @return sfca 인증서 인지구별.
	 */
	public boolean isSFCAcert() {
		return bIsSFCAcert;
	}
	
	
	public int isVirtualID() {
		return is_vid;
	}


	//////////////////////////////////////////////////////////////////////////
	//
	//  Internal Functions
	//
	//////////////////////////////////////////////////////////////////////////
	private int VerifyCertificateEX(String cert_pem, String connect_type, String filter) {
		String keydir;
		String raIp;
		String privateRaIp;
		String privateSrvCertFN;
		String privateSrvKeyFN;
		String privateRaCertFN;
		String certPolicy;

		keydir = config.getKeydbDir();

		// 이전에러초기화
		xecurelib.errno = 0;

		if (keydir == null) {
			// 3010:설정오류
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "Certificate.VerifyCertificate : keydbDir value is null. Check zaldenor_servlet.conf");
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return errno;
		}

        certPolicy = config.getCertPolicy();
        if (certPolicy == null) {
			// 3011:설정오류
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : certPolicy value is null. Check zaldenor_servlet.conf");
			errno = -3011;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return errno;
        }

		raIp = config.getRaHost();
		if (raIp == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : raHost value is null.");
			raIp = new String(" ");
		}

		privateRaIp = config.getPrivateRaAddr();
		if (privateRaIp == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateRaAddr value is null.");
			privateRaIp = new String(" ");
		}
		
        privateSrvCertFN = config.getPrivateSrvCertFN();
        if (privateSrvCertFN == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateSrvCertFN value is null.");
            privateSrvCertFN = new String(" ");
        }

        privateSrvKeyFN = config.getPrivateSrvKeyFN();
        if (privateSrvKeyFN == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateSrvKeyFN value is null.");
            privateSrvKeyFN = new String(" ");
        }

        privateRaCertFN = config.getPrivateRaCertFN();
        if (privateRaCertFN == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateRaCertFN value is null.");
            privateRaCertFN = new String(" ");
        }

		int ret = xecurelib.VerifyCertificate(cert_pem.getBytes(),
							            	keydir.getBytes(),
							            	raIp.getBytes(),
							            	config.getRaPort(),
							            	certPolicy.getBytes(),
							            	privateRaIp.getBytes(),
							            	config.getPrivateRaPort(),
							            	privateSrvCertFN.getBytes(),
							            	privateSrvKeyFN.getBytes(),
							            	privateRaCertFN.getBytes(),
							            	connect_type.getBytes(),
							            	filter.getBytes());

		if (xecurelib.errMsg != null) {
			errMsg = new String(xecurelib.errMsg);
		}

		if (ret != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Certificate.VerifyCertificate: error while VerifyCertificate.");
			errno = ret;
			return -ret;
		}

		return 0;
	}
}
