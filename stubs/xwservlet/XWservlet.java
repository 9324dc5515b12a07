/*
 * Stand-in for the vendor's native library XWservlet (the crypto engine, with its RA, OCSP and TSA clients),
 * not that library. xwservlet.c forwards each native of zaldenor.crypto.jni.ZaldenorLib to the static method
 * of the same name here, with the ZaldenorLib object first; every answer is computed with Bouncy Castle.
 * The licence check always refuses.
 */
package xwservlet;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.util.encoders.Hex;

import java.security.SignatureException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.KEKRecipientId;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import zaldenor.crypto.jni.ZaldenorLib;

public class XWservlet {

	/** identifyData: the virtual ID a certificate's subjectAltName carries (real name, SHA-256(SHA-256(IDN))) */
	static final String VID_OID = "1.2.410.200004.10.1.1";

	/** a certificate with its private key, loaded from the key store */
	static class Key {
		X509Certificate cert;
		PrivateKey key;
		Key(X509Certificate cert, PrivateKey key) { this.cert = cert; this.key = key; }
	}

	static final Map<Integer, Key> keys = new HashMap<Integer, Key>();
	static String keydbDir;
	static Key tsa;
	static String accDnList;
	static String logPath;
	static int socketTimeoutRA = 30, socketTimeoutPRA = 30, useRmpAgent;
	static String authorityCode;

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	// ---------------------------------------------------------------- results

	static void ok(ZaldenorLib lib) {
		lib.errno = 0;
		lib.errMsg = null;
	}

	static int fail(ZaldenorLib lib, int code, String msg) {
		lib.errno = code;
		lib.errMsg = msg.getBytes();
		log("error " + code + ": " + msg);
		return code;
	}

	static int fail(ZaldenorLib lib, int code, Exception e) {
		if (e instanceof Refused) return fail(lib, ((Refused) e).code, e.getMessage());
		return fail(lib, code, e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	/** a failure with its own error code */
	static class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	interface Work<T> {
		T run() throws Exception;
	}

	/** what work makes, with errno 0 and no message; null after a failure, reported with its code or this one */
	static byte[] bytes(ZaldenorLib lib, int code, Work<byte[]> work) {
		try {
			byte[] out = work.run();
			ok(lib);
			return out;
		} catch (Exception e) {
			fail(lib, code, e);
			return null;
		}
	}

	/** work's result (0 or a count) with errno 0 and no message; after a failure its code or this one */
	static int status(ZaldenorLib lib, int code, Work<Integer> work) {
		try {
			int r = work.run();
			ok(lib);
			return r;
		} catch (Exception e) {
			return fail(lib, code, e);
		}
	}

	static void log(String msg) {
		if (logPath == null) return;
		try (FileWriter w = new FileWriter(logPath, true)) {
			w.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " : " + msg + "\n");
		} catch (Exception e) {
			System.err.println("[XWservlet] " + msg);
		}
	}

	static String str(byte[] b) {
		return b == null ? null : new String(b).trim();
	}

	static boolean blank(byte[] b) {
		return b == null || new String(b).trim().length() == 0;
	}

	// ---------------------------------------------------------------- set-up

	public static void init_jni_log(ZaldenorLib lib, byte[] logDir, byte[] logFile, int level) {
		logPath = new File(new String(logDir), "xwservlet.log").getPath();
	}

	public static int check_license(ZaldenorLib lib, byte[] licensePath) {
		return fail(lib, 1001, "no licence for this stand-in: " + new String(licensePath));
	}

	public static void set_SetServerKeyPWD(ZaldenorLib lib, byte[] keydb, byte[] dn, byte[] pwd, int type) {
		status(lib, 1002, () -> {
			keydbDir = new String(keydb);
			keys.put(type, loadKey(keydbDir, new String(dn), new String(pwd)));
			return 0;
		});
	}

	public static void set_TSACertificate(ZaldenorLib lib, byte[] keydb, byte[] tsaCert, byte[] serial, byte[] id, byte[] pwd) {
		status(lib, 1003, () -> {
			tsa = blank(tsaCert) ? null : loadKey(new String(keydb), new String(tsaCert), new String(pwd));
			return 0;
		});
	}

	public static void set_acc_dn_list(ZaldenorLib lib, byte[] list) {
		accDnList = new String(list);
	}

	public static void set_SetAuthorityCode(ZaldenorLib lib, byte[] code, byte[] host, int port) {
		authorityCode = new String(code);
	}

	public static void set_SetUseRmpAgent(ZaldenorLib lib, int use) {
		useRmpAgent = use;
	}

	public static int setSocketTimeOut_SFRA(ZaldenorLib lib, int timeout) {
		socketTimeoutRA = timeout;
		return 0;
	}

	public static int setSocketTimeOut_SFPRA(ZaldenorLib lib, int timeout) {
		socketTimeoutPRA = timeout;
		return 0;
	}

	// ---------------------------------------------------------------- key store

	static X509Certificate parseCert(byte[] pem) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pem));
	}

	/** the certificates of the key store, NAME.pem each, in name order */
	static List<File> storeFiles(String dir) {
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".pem"));
		if (files == null) throw new IllegalArgumentException("no key store at " + dir);
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	static List<X509Certificate> storeCerts(String dir) throws Exception {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		for (File f : storeFiles(dir)) list.add(parseCert(read(f.getPath().getBytes())));
		return list;
	}

	/** a PKCS#8 PEM key, encrypted with pwd unless pwd is blank */
	static PrivateKey readKey(String pem, String pwd) throws Exception {
		try (PEMParser p = new PEMParser(new java.io.StringReader(pem))) {
			Object o = p.readObject();
			if (o instanceof PKCS8EncryptedPrivateKeyInfo && pwd.trim().length() == 0) throw new IllegalArgumentException("the key needs a password");
			PrivateKeyInfo info = o instanceof PKCS8EncryptedPrivateKeyInfo ? ((PKCS8EncryptedPrivateKeyInfo) o)
					.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(pwd.toCharArray())) : (PrivateKeyInfo) o;
			return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(info);
		}
	}

	/** the certificate of the key store whose subject is dn, with its key NAME.key */
	static Key loadKey(String dir, String dn, String pwd) throws Exception {
		for (File f : storeFiles(dir)) {
			X509Certificate cert = parseCert(read(f.getPath().getBytes()));
			if (cert.getSubjectX500Principal().equals(new X500Principal(dn)))
				return new Key(cert, readKey(new String(read(f.getPath().replaceAll("\\.pem$", ".key").getBytes())), pwd));
		}
		throw new IllegalArgumentException("no certificate for " + dn + " in " + dir);
	}

	static String pem(Object o) throws Exception {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		return sw.toString();
	}

	static String dn(X500Principal p) {
		return p.getName(X500Principal.RFC2253);
	}

	static Key serverKey() {
		Key k = keys.get(1);
		if (k == null) throw new IllegalStateException("server key not set");
		return k;
	}

	public static byte[] getServerCertPem(ZaldenorLib lib) {
		return bytes(lib, 1004, () -> pem(serverKey().cert).getBytes());
	}

	public static long UTCTime(ZaldenorLib lib) {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- certificate fields

	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		TIME.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	static byte[] b(String s) {
		return s == null ? null : s.getBytes();
	}

	static String join(List<String> l) {
		return l.isEmpty() ? null : String.join(",", l);
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	static String serial(X509Certificate c) {
		return c.getSerialNumber().toString(16).toUpperCase();
	}

	static GeneralName[] generalNames(byte[] ext) {
		return ext == null ? new GeneralName[0]
				: org.bouncycastle.asn1.x509.GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getNames();
	}

	static String names(byte[] ext) {
		List<String> l = new ArrayList<String>();
		for (GeneralName n : generalNames(ext))
			l.add(n.getTagNo() == GeneralName.otherName ? "otherName:" + ASN1Sequence.getInstance(n.getName()).getObjectAt(0) : n.getName().toString());
		return join(l);
	}

	/** the identifyData of a certificate's subjectAltName: [real name, virtual ID], or null */
	static Object[] identifyData(X509Certificate cert) {
		for (GeneralName n : generalNames(cert.getExtensionValue(Extension.subjectAlternativeName.getId()))) {
			if (n.getTagNo() != GeneralName.otherName) continue;
			ASN1Sequence on = ASN1Sequence.getInstance(n.getName());
			if (!VID_OID.equals(on.getObjectAt(0).toString())) continue;
			ASN1Sequence data = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(on.getObjectAt(1)).getExplicitBaseObject());
			ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(data.getObjectAt(1)).getObjectAt(0)).getObjectAt(0));
			return new Object[] { data.getObjectAt(0).toString(), ASN1OctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets() };
		}
		return null;
	}

	public static int extractCertInfo(ZaldenorLib lib, byte[] certPem) {
		X509Certificate c;
		try {
			c = parseCert(certPem);
		} catch (Exception e) {
			return fail(lib, 2001, "not a certificate: " + e.getMessage());
		}
		return status(lib, 2002, () -> {
			JcaX509CertificateHolder h = new JcaX509CertificateHolder(c);
			lib.cert_Version = b(String.valueOf(c.getVersion()));
			lib.cert_Serial = b(serial(c));
			lib.cert_SignatureAlgId = b(c.getSigAlgName());
			lib.cert_Issuer = b(dn(c.getIssuerX500Principal()));
			lib.cert_Subject = b(dn(c.getSubjectX500Principal()));
			String alg = c.getPublicKey().getAlgorithm();
			lib.cert_SubjectPublicKeyAlgId = b("RSA".equals(alg) ? "RSAEncryption" : alg);
			lib.cert_From = b(TIME.format(c.getNotBefore()));
			lib.cert_To = b(TIME.format(c.getNotAfter()));
			lib.cert_Signature = b(hex(c.getSignature()));
			lib.cert_IssuerAltName = b(names(c.getExtensionValue(Extension.issuerAlternativeName.getId())));
			lib.cert_SubjectAltName = b(names(c.getExtensionValue(Extension.subjectAlternativeName.getId())));
			List<String> l = new ArrayList<String>();
			boolean[] ku = c.getKeyUsage();
			for (int i = 0; ku != null && i < ku.length; i++)
				if (ku[i]) l.add(String.valueOf(i));
			lib.cert_KeyUsage = b(join(l));
			lib.cert_ExtKeyUsage = b(c.getExtendedKeyUsage() == null ? null : join(c.getExtendedKeyUsage()));
			List<String> policies = new ArrayList<String>(), notices = new ArrayList<String>(), cps = new ArrayList<String>();
			Extension ext = h.getExtension(Extension.certificatePolicies);
			if (ext != null) {
				for (PolicyInformation pi : CertificatePolicies.getInstance(ext.getParsedValue()).getPolicyInformation()) {
					policies.add(pi.getPolicyIdentifier().getId());
					for (int i = 0; pi.getPolicyQualifiers() != null && i < pi.getPolicyQualifiers().size(); i++) {
						PolicyQualifierInfo q = PolicyQualifierInfo.getInstance(pi.getPolicyQualifiers().getObjectAt(i));
						if (q.getPolicyQualifierId().getId().equals("1.3.6.1.5.5.7.2.2"))
							notices.add(UserNotice.getInstance(q.getQualifier()).getExplicitText().getString());
						else
							cps.add(q.getQualifier().toString());
					}
				}
			}
			lib.cert_Policy = b(join(policies));
			lib.cert_UserNotice = b(join(notices));
			lib.cert_CPS = b(join(cps));
			ext = h.getExtension(Extension.policyMappings);
			l.clear();
			if (ext != null)
				for (ASN1Encodable m : ASN1Sequence.getInstance(ext.getParsedValue()))
					l.add(ASN1Sequence.getInstance(m).getObjectAt(0) + "." + ASN1Sequence.getInstance(m).getObjectAt(1));
			lib.cert_PolicyMapping = b(join(l));
			lib.cert_BasicConstraint = b(h.getExtension(Extension.basicConstraints) == null ? null
					: (c.getBasicConstraints() >= 0 ? "CA=true,pathLen=" + (c.getBasicConstraints() == Integer.MAX_VALUE ? "none" : c.getBasicConstraints()) : "CA=false"));
			ext = h.getExtension(Extension.policyConstraints);
			lib.cert_PolicyConstraint = b(ext == null ? null : ASN1Primitive.fromByteArray(ext.getExtnValue().getOctets()).toString());
			ext = h.getExtension(Extension.cRLDistributionPoints);
			l.clear();
			if (ext != null)
				for (DistributionPoint p : CRLDistPoint.getInstance(ext.getParsedValue()).getDistributionPoints())
					l.add(p.getDistributionPoint() == null ? "" : p.getDistributionPoint().getName().toString());
			lib.cert_DistributionPoints = b(join(l));
			ext = h.getExtension(Extension.authorityKeyIdentifier);
			lib.cert_AuthorityKeyId = b(ext == null ? null : hex(AuthorityKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()));
			ext = h.getExtension(Extension.subjectKeyIdentifier);
			lib.cert_SubjectKeyId = b(ext == null ? null : hex(SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()));
			lib.cert_PublicKey = b(hex(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
			lib.cert_PubKeyLen = c.getPublicKey() instanceof java.security.interfaces.RSAKey
					? ((java.security.interfaces.RSAKey) c.getPublicKey()).getModulus().bitLength() : 0;
			lib.cert_RegisteredNumber = null;
			lib.cert_RepresentativeName = null;
			lib.cert_RepresentativeTitle = null;
			lib.cert_CorporationName = null;
			lib.is_vid = identifyData(c) != null ? 1 : 0;
			return 0;
		});
	}

	// ---------------------------------------------------------------- session cipher

	static javax.crypto.Cipher bulk(int alg, int mode, byte[] key, byte[] iv) throws Exception {
		String name = alg == 1 ? "SEED" : alg == 2 ? "AES" : null;
		if (name == null) throw new IllegalArgumentException("unknown bulk cipher algorithm " + alg);
		byte[] k = Hex.decode(new String(key).trim()), v = Hex.decode(new String(iv).trim());
		if (k.length != 16 || v.length != 16) throw new IllegalArgumentException("key and IV must be 16 bytes");
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/CBC/PKCS5Padding", "BC");
		c.init(mode, new SecretKeySpec(k, name), new IvParameterSpec(v));
		return c;
	}

	static Mac mac(int hash, byte[] macKey) throws Exception {
		String name = hash == 1 ? "HmacMD5" : hash == 2 ? "HmacSHA1" : null;
		if (name == null) throw new IllegalArgumentException("unknown hash algorithm " + hash);
		Mac m = Mac.getInstance(name);
		m.init(new SecretKeySpec(Hex.decode(new String(macKey).trim()), name));
		return m;
	}

	public static byte[] blockEnc(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] plain) {
		return bytes(lib, 3001, () -> {
			byte[] ct = bulk(alg, javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
			byte[] tag = mac(hash, macKey).doFinal(ct);
			byte[] out = Arrays.copyOf(ct, ct.length + tag.length);
			System.arraycopy(tag, 0, out, ct.length, tag.length);
			return Base64.getEncoder().encode(out);
		});
	}

	public static byte[] blockDec(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] cipher) {
		return bytes(lib, 3004, () -> {
			byte[] in = Base64.getMimeDecoder().decode(new String(cipher).trim());
			Mac m = mac(hash, macKey);
			int n = in.length - m.getMacLength();
			if (n <= 0) throw new Refused(3002, "cipher text too short");
			m.update(in, 0, n);
			if (!MessageDigest.isEqual(m.doFinal(), Arrays.copyOfRange(in, n, in.length))) throw new Refused(3003, "MAC check failed");
			return bulk(alg, javax.crypto.Cipher.DECRYPT_MODE, key, iv).doFinal(in, 0, n);
		});
	}

	public static byte[] blockEncFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] plain) {
		return blockEnc(lib, alg, hash, macKey, key, iv, plain);
	}

	public static byte[] blockDecFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] cipher) {
		return blockDec(lib, alg, hash, macKey, key, iv, cipher);
	}

	public static byte[] urlEnc(ZaldenorLib lib, byte[] data) {
		return bytes(lib, 3005, () -> URLEncoder.encode(new String(data, "ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1"));
	}

	public static byte[] urlDec(ZaldenorLib lib, byte[] data) {
		return bytes(lib, 3006, () -> URLDecoder.decode(new String(data, "ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1"));
	}

	// ---------------------------------------------------------------- signed messages (CMS SignedData, one line of base64)

	static CMSSignedData parseSigned(byte[] msg) throws Exception {
		return new CMSSignedData(Base64.getMimeDecoder().decode(new String(msg).trim()));
	}

	static byte[] text(CMSSignedData sd) throws Exception {
		return Base64.getEncoder().encode(sd.getEncoded());
	}

	static byte[] content(CMSSignedData sd) {
		return (byte[]) sd.getSignedContent().getContent();
	}

	/** signs content with key, beside old's signers: PKCS#7 names the signer by issuer and serial, CMS by subject key identifier */
	static CMSSignedData sign(CMSSignedData old, byte[] content, Key k, boolean cms, boolean attach) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(k.key);
		g.addSignerInfoGenerator(cms ? b.build(signer, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(k.cert.getPublicKey()).getKeyIdentifier())
				: b.build(signer, k.cert));
		g.addCertificate(new JcaX509CertificateHolder(k.cert));
		if (old != null) {
			g.addSigners(old.getSignerInfos());
			g.addCertificates(old.getCertificates());
		}
		return g.generate(new CMSProcessableByteArray(content), attach);
	}

	public static byte[] signMessage(ZaldenorLib lib, byte[] data) {
		return bytes(lib, 4001, () -> text(sign(null, data, serverKey(), false, true)));
	}

	public static byte[] signMessageBase64(ZaldenorLib lib, byte[] data) {
		return signMessage(lib, data);
	}

	public static byte[] signMessageCMS(ZaldenorLib lib, byte[] data) {
		return bytes(lib, 4001, () -> text(sign(null, data, serverKey(), true, true)));
	}

	static X509Certificate certOf(CMSSignedData sd, SignerInformation si) throws Exception {
		@SuppressWarnings("unchecked")
		java.util.Collection<X509CertificateHolder> c = sd.getCertificates().getMatches(si.getSID());
		if (c.isEmpty()) throw new SignatureException("no certificate for signer " + si.getSID().getSerialNumber());
		return new JcaX509CertificateConverter().getCertificate(c.iterator().next());
	}

	static String signTime(SignerInformation si) {
		if (si.getSignedAttributes() == null) return null;
		org.bouncycastle.asn1.cms.Attribute a = si.getSignedAttributes().get(CMSAttributes.signingTime);
		if (a == null) return null;
		return TIME.format(org.bouncycastle.asn1.cms.Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate());
	}

	/** checks every signature (at most 10); returns the signers' certificates in order */
	static List<X509Certificate> verifySigners(CMSSignedData sd) throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		if (sd.getSignedContent() == null) throw new SignatureException("the message carries no content");
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			X509Certificate c = certOf(sd, si);
			boolean good;
			try {
				good = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c));
			} catch (org.bouncycastle.cms.CMSException e) {
				good = false;
			}
			if (!good) throw new SignatureException("signature of " + dn(c.getSubjectX500Principal()) + " does not verify");
			certs.add(c);
		}
		if (certs.isEmpty()) throw new SignatureException("the message has no signer");
		if (certs.size() > 10) throw new SignatureException("more than 10 signers");
		return certs;
	}

	static boolean inList(String list, X509Certificate c) {
		if (list == null || list.trim().length() == 0) return true;
		for (String d : list.split("//"))
			if (d.trim().length() > 0 && new X500Principal(d.trim()).equals(c.getIssuerX500Principal())) return true;
		return false;
	}

	/** validity, a CA of the key store as issuer, the accepted-DN lists */
	static void checkCert(X509Certificate c, String dir, String cadnList) throws Exception {
		try {
			c.checkValidity();
		} catch (Exception e) {
			throw new Refused(5001, "certificate is not valid now: " + e.getMessage());
		}
		boolean chained = false;
		for (X509Certificate ca : storeCerts(dir)) {
			if (ca.getBasicConstraints() < 0 || !ca.getSubjectX500Principal().equals(c.getIssuerX500Principal())) continue;
			try {
				c.verify(ca.getPublicKey());
				chained = true;
			} catch (Exception e) {
				// another key under the same name
			}
		}
		if (!chained) throw new Refused(5002, "issuer is not a CA of the key store: " + dn(c.getIssuerX500Principal()));
		if (!inList(accDnList, c) || !inList(cadnList, c)) throw new Refused(5004, "issuer is not an accepted CA: " + dn(c.getIssuerX500Principal()));
	}

	static String cn(X509Certificate c) {
		for (String part : dn(c.getSubjectX500Principal()).split(","))
			if (part.startsWith("CN=")) return part.substring(3);
		return null;
	}

	/** verifies and reports the first signer as the single-signer verifiers read it */
	static void verifyFirst(ZaldenorLib lib, CMSSignedData sd, byte[] keydb, byte[] cadnList) throws Exception {
		X509Certificate c = verifySigners(sd).get(0);
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		lib.signer_pem = pem(c).getBytes();
		lib.userid = b(cn(c));
		lib.signedAttr_signTime[0] = b(signTime(si));
		String[] ts = timeStamp(si);
		lib.timestamp_time = ts == null ? null : b(ts[0]);
		lib.timestamp_accuracy = ts == null ? null : b(ts[1]);
		checkCert(c, new String(keydb), new String(cadnList));
	}

	public static byte[] verifyMessage(ZaldenorLib lib, byte[] msg, byte[] keydb, byte[] raHost, int raPort, byte[] policy, byte[] pRaAddr,
			int pRaPort, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] operatorId, byte[] cadnList, int vFlag) {
		return bytes(lib, 4002, () -> {
			CMSSignedData sd = parseSigned(msg);
			verifyFirst(lib, sd, keydb, cadnList);
			return content(sd);
		});
	}

	public static byte[] verifyMessageM(ZaldenorLib lib, byte[] msg, byte[] subject) {
		return bytes(lib, 4002, () -> {
			CMSSignedData sd = parseSigned(msg);
			for (X509Certificate c : verifySigners(sd))
				if (c.getSubjectX500Principal().equals(new X500Principal(new String(subject)))) return content(sd);
			throw new Refused(4003, "no signer with subject " + new String(subject));
		});
	}

	/** verifies and lists every signer as the multi-signer verifiers read them, each checked against keydb unless it is blank */
	static int verifyAll(ZaldenorLib lib, CMSSignedData sd, byte[] keydb) throws Exception {
		List<X509Certificate> certs = verifySigners(sd);
		int i = 0;
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			X509Certificate c = certs.get(i);
			if (!blank(keydb)) checkCert(c, new String(keydb), null);
			lib.szVerifySubject[i] = b(dn(c.getSubjectX500Principal()));
			lib.VerfiyCertPem[i] = pem(c).getBytes();
			lib.signedAttr_signTime[i++] = b(signTime(si));
		}
		lib.VerifynSigner = i;
		return 0;
	}

	public static byte[] verifyMultiSignMessage(ZaldenorLib lib, byte[] msg, byte[] keydb, byte[] raHost, int raPort, byte[] policy,
			byte[] pRaAddr, int pRaPort, byte[] raCert) {
		return bytes(lib, 4002, () -> {
			CMSSignedData sd = parseSigned(msg);
			verifyAll(lib, sd, keydb);
			return content(sd);
		});
	}

	/** adds the server's signature over the content of old; reports every signer as the signers read them */
	static CMSSignedData addSigner(ZaldenorLib lib, CMSSignedData old, boolean cms, boolean attach) throws Exception {
		verifySigners(old);
		byte[] content = content(old);
		CMSSignedData sd = sign(old, content, serverKey(), cms, attach);
		List<X509Certificate> certs = verifySigners(new CMSSignedData(new CMSProcessableByteArray(content), sd.toASN1Structure()));
		for (int i = 0; i < certs.size(); i++) {
			lib.szSubject[i] = b(dn(certs.get(i).getSubjectX500Principal()));
			lib.certPem[i] = pem(certs.get(i)).getBytes();
		}
		lib.nSigner = certs.size();
		return sd;
	}

	static byte[] multiSign(ZaldenorLib lib, byte[] msg, boolean cms) {
		return bytes(lib, 4004, () -> {
			CMSSignedData sd = addSigner(lib, parseSigned(msg), cms, true);
			lib.PlainData = content(sd);
			lib.PlainDataLen = lib.PlainData.length;
			return text(sd);
		});
	}

	public static byte[] MultiSignMessage(ZaldenorLib lib, byte[] msg) {
		return multiSign(lib, msg, false);
	}

	public static byte[] MultiSignMessageCMS(ZaldenorLib lib, byte[] msg) {
		return multiSign(lib, msg, true);
	}

	// ---------------------------------------------------------------- time-stamps (the stand-in plays the TSA)

	static int tsaSerial = 1;

	/** adds a time-stamp token over each signature; option 0 = PKCS#7 (SHA-1 imprint), 1 = CMS (SHA-256 imprint) */
	static CMSSignedData timeStamp(CMSSignedData sd, int option) throws Exception {
		if (tsa == null) throw new IllegalStateException("TSA certificate not set");
		verifySigners(sd);
		String alg = option == 1 ? "SHA-256" : "SHA-1";
		ASN1ObjectIdentifier oid = option == 1 ? NISTObjectIdentifiers.id_sha256 : OIWObjectIdentifiers.idSHA1;
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			TimeStampTokenGenerator g = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", tsa.key, tsa.cert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(oid)), new ASN1ObjectIdentifier("1.2.3.4.1"));
			g.addCertificates(new JcaCertStore(Arrays.asList(tsa.cert)));
			g.setAccuracySeconds(1);
			TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
			rg.setCertReq(true);
			TimeStampRequest req = rg.generate(oid, MessageDigest.getInstance(alg).digest(si.getSignature()));
			TimeStampToken tok = g.generate(req, java.math.BigInteger.valueOf(tsaSerial++), new Date());
			AttributeTable unsigned = si.getUnsignedAttributes() == null ? new AttributeTable(new ASN1EncodableVector()) : si.getUnsignedAttributes();
			unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tok.toCMSSignedData().toASN1Structure());
			signers.add(SignerInformation.replaceUnsignedAttributes(si, unsigned));
		}
		return CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers));
	}

	/** [time, accuracy] of the first time-stamp token on a signature, or null */
	static String[] timeStamp(SignerInformation si) throws Exception {
		if (si.getUnsignedAttributes() == null) return null;
		org.bouncycastle.asn1.cms.Attribute a = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (a == null) return null;
		TimeStampToken tok = new TimeStampToken(org.bouncycastle.asn1.cms.ContentInfo.getInstance(a.getAttrValues().getObjectAt(0)));
		String alg = tok.getTimeStampInfo().getMessageImprintAlgOID().equals(NISTObjectIdentifiers.id_sha256) ? "SHA-256" : "SHA-1";
		if (!Arrays.equals(tok.getTimeStampInfo().getMessageImprintDigest(), MessageDigest.getInstance(alg).digest(si.getSignature())))
			throw new SignatureException("time-stamp does not match the signature");
		X509Certificate tc = certOf(tok.toCMSSignedData(), tok.toCMSSignedData().getSignerInfos().getSigners().iterator().next());
		tok.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tc));
		org.bouncycastle.tsp.GenTimeAccuracy acc = tok.getTimeStampInfo().getGenTimeAccuracy();
		return new String[] { TIME.format(tok.getTimeStampInfo().getGenTime()), acc == null ? "" : acc.toString() };
	}

	public static byte[] addTimeStampMsg(ZaldenorLib lib, byte[] msg, byte[] host, int port, int timeout, int option) {
		return bytes(lib, 4005, () -> text(timeStamp(parseSigned(msg), option)));
	}

	// ---------------------------------------------------------------- split and merge

	/** the same signatures with the content attached (null: detached) and the certificates kept or not, plus addCerts */
	static ContentInfo rebuild(CMSSignedData sd, byte[] content, List<byte[]> addCerts, boolean keepCerts) throws Exception {
		SignedData s = SignedData.getInstance(sd.toASN1Structure().getContent());
		ASN1EncodableVector certs = new ASN1EncodableVector();
		if (keepCerts && s.getCertificates() != null)
			for (ASN1Encodable c : s.getCertificates()) certs.add(c);
		for (byte[] der : addCerts) certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(der));
		ContentInfo encap = new ContentInfo(s.getEncapContentInfo().getContentType(), content == null ? null : new DEROctetString(content));
		return new ContentInfo(PKCSObjectIdentifiers.signedData,
				new SignedData(s.getDigestAlgorithms(), encap, certs.size() == 0 ? null : new DERSet(certs), s.getCRLs(), s.getSignerInfos()));
	}

	/** hands the certificates back through mallocSplitedCerts: PEM for 1, DER for 2 */
	static void handCerts(ZaldenorLib lib, CMSSignedData sd, int certOpt) throws Exception {
		if (certOpt != 1 && certOpt != 2) return;
		@SuppressWarnings("unchecked")
		java.util.Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(null);
		lib.mallocSplitedCerts(certs.size());
		int i = 0;
		for (X509CertificateHolder c : certs)
			lib.splitedCerts[i++] = certOpt == 1 ? pem(c).getBytes() : c.getEncoded();
	}

	public static byte[] splitSignedMsg(ZaldenorLib lib, byte[] msg, boolean detached, int certOpt) {
		return bytes(lib, 4006, () -> {
			CMSSignedData sd = parseSigned(msg);
			if (sd.getSignedContent() == null) throw new IllegalArgumentException("the message carries no content");
			handCerts(lib, sd, certOpt);
			lib.content = content(sd);
			return Base64.getEncoder().encode(rebuild(sd, detached ? null : lib.content, new ArrayList<byte[]>(), certOpt == 0).getEncoded());
		});
	}

	static List<byte[]> ders(byte[][] pems, byte[][] ders) throws Exception {
		List<byte[]> l = new ArrayList<byte[]>();
		for (int i = 0; pems != null && i < pems.length; i++) l.add(parseCert(pems[i]).getEncoded());
		for (int i = 0; ders != null && i < ders.length; i++) l.add(ders[i]);
		return l;
	}

	public static byte[] mergeSignedMsg(ZaldenorLib lib, byte[] content, byte[] signature, byte[][] pems, byte[][] derCerts) {
		return bytes(lib, 4007, () -> {
			CMSSignedData sd = parseSigned(signature == null ? content : signature);
			byte[] data = sd.getSignedContent() != null ? content(sd) : signature != null ? content : null;
			if (data == null) throw new IllegalArgumentException("a signed message without content needs the content");
			return Base64.getEncoder().encode(rebuild(sd, data, ders(pems, derCerts), true).getEncoded());
		});
	}

	public static int VerifyCertificate(ZaldenorLib lib, byte[] certPem, byte[] keydb, byte[] raHost, int raPort, byte[] policy, byte[] pRaAddr,
			int pRaPort, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] connectType, byte[] option) {
		return status(lib, 5005, () -> {
			checkCert(parseCert(certPem), new String(keydb), null);
			return 0;
		});
	}

	// ---------------------------------------------------------------- envelopes (CMS EnvelopedData: PKCS#7 forms SEED-CBC, CMS forms AES-128-CBC)

	static byte[] envelope(byte[] data, RecipientInfoGenerator to, boolean cms) throws Exception {
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		g.addRecipientInfoGenerator(to);
		return g.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(cms ? CMSAlgorithm.AES128_CBC : CMSAlgorithm.SEED_CBC).setProvider("BC").build()).getEncoded();
	}

	/** to a certificate: PKCS#7 names the recipient by issuer and serial, CMS by subject key identifier */
	static RecipientInfoGenerator toCert(byte[] certPem, boolean cms) throws Exception {
		X509Certificate c = parseCert(certPem);
		return cms ? new JceKeyTransRecipientInfoGenerator(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(c.getPublicKey()).getKeyIdentifier(),
				c.getPublicKey()).setProvider("BC") : new JceKeyTransRecipientInfoGenerator(c).setProvider("BC");
	}

	/** the key-encryption key: keKey itself (16 bytes), or its MD5 (1) or SHA-1 (2) hash cut to 16 bytes */
	static SecretKeySpec kek(byte[] keKey, int hashAlg) throws Exception {
		byte[] k = hashAlg == 0 ? keKey : hashAlg == 1 ? MessageDigest.getInstance("MD5").digest(keKey)
				: hashAlg == 2 ? MessageDigest.getInstance("SHA-1").digest(keKey) : null;
		if (k == null) throw new IllegalArgumentException("unknown keKey hash algorithm " + hashAlg);
		if (k.length < 16) throw new IllegalArgumentException("keKey must be 16 bytes");
		return new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
	}

	static byte[] kekId(SecretKeySpec kek) throws Exception {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(kek.getEncoded()), 8);
	}

	static RecipientInfoGenerator toKek(byte[] keKey, int hashAlg) throws Exception {
		SecretKeySpec kek = kek(keKey, hashAlg);
		return new JceKEKRecipientInfoGenerator(kekId(kek), kek).setProvider("BC");
	}

	/** de-envelopes DER or base64 text with a key-encryption key, or with the server key when keKey is null */
	static byte[] open(byte[] in, byte[] keKey, int hashAlg) throws Exception {
		byte[] der = in.length > 0 && in[0] == 0x30 ? in : Base64.getMimeDecoder().decode(new String(in).trim());
		CMSEnvelopedData ed = new CMSEnvelopedData(der);
		if (keKey != null) {
			SecretKeySpec kek = kek(keKey, hashAlg);
			RecipientInformation r = ed.getRecipientInfos().get(new KEKRecipientId(kekId(kek)));
			if (r == null) throw new IllegalArgumentException("not enveloped for this key-encryption key");
			return r.getContent(new JceKEKEnvelopedRecipient(kek).setProvider("BC"));
		}
		Key k = serverKey();
		for (RecipientInformation r : ed.getRecipientInfos().getRecipients())
			if (r.getRID().match(new JcaX509CertificateHolder(k.cert))) return r.getContent(new JceKeyTransEnvelopedRecipient(k.key).setProvider("BC"));
		throw new IllegalArgumentException("not enveloped for the server certificate");
	}

	public static byte[] envelopeData(ZaldenorLib lib, byte[] certPem, byte[] data) {
		return bytes(lib, 6001, () -> Base64.getEncoder().encode(envelope(data, toCert(certPem, false), false)));
	}

	public static byte[] envelopeDataCMS(ZaldenorLib lib, byte[] certPem, byte[] data) {
		return bytes(lib, 6001, () -> Base64.getEncoder().encode(envelope(data, toCert(certPem, true), true)));
	}

	public static byte[] envelopeBinData(ZaldenorLib lib, byte[] certPem, byte[] data) {
		return bytes(lib, 6001, () -> envelope(data, toCert(certPem, false), false));
	}

	public static byte[] deEnvelopeData(ZaldenorLib lib, byte[] data) {
		return bytes(lib, 6002, () -> open(data, null, 0));
	}

	public static byte[] keKeyEnvelopeData(ZaldenorLib lib, byte[] keKey, byte[] data) {
		return bytes(lib, 6001, () -> Base64.getEncoder().encode(envelope(data, toKek(keKey, 0), false)));
	}

	/** withHSMInfo: the key is never in an HSM here, so the flag changes nothing */
	public static byte[] keKeyEnvelopeDataEx(ZaldenorLib lib, byte[] keKey, int hashAlg, byte[] data, boolean withHSMInfo) {
		return bytes(lib, 6001, () -> Base64.getEncoder().encode(envelope(data, toKek(keKey, hashAlg), false)));
	}

	public static byte[] keKeyEnvelopeDataCMS(ZaldenorLib lib, byte[] keKey, byte[] data) {
		return bytes(lib, 6001, () -> Base64.getEncoder().encode(envelope(data, toKek(keKey, 0), true)));
	}

	public static byte[] keKeyDeEnvelopeData(ZaldenorLib lib, byte[] keKey, byte[] data) {
		return bytes(lib, 6002, () -> open(data, keKey, 0));
	}

	public static byte[] keKeyDeEnvelopeDataEx(ZaldenorLib lib, byte[] keKey, int hashAlg, byte[] data) {
		return bytes(lib, 6002, () -> open(data, keKey, hashAlg));
	}

	// files: enveloped files are DER; de-enveloping also takes base64 text

	static byte[] read(byte[] path) throws Exception {
		return java.nio.file.Files.readAllBytes(new File(new String(path)).toPath());
	}

	static int write(byte[] path, byte[] data) throws Exception {
		java.nio.file.Files.write(new File(new String(path)).toPath(), data);
		return 0;
	}

	public static int envelopeFile(ZaldenorLib lib, byte[] certPem, byte[] in, byte[] out) {
		return status(lib, -6011, () -> write(out, envelope(read(in), toCert(certPem, false), false)));
	}

	public static int envelopeFileCMS(ZaldenorLib lib, byte[] certPem, byte[] in, byte[] out) {
		return status(lib, -6011, () -> write(out, envelope(read(in), toCert(certPem, true), true)));
	}

	/** to the stream set on lib, through its writeStream callback: DER when binary, else one line of base64 */
	public static int envelopeFile_stream(ZaldenorLib lib, byte[] certPem, byte[] in, boolean binary) {
		return status(lib, -6011, () -> {
			byte[] der = envelope(read(in), toCert(certPem, false), false);
			if (lib.writeStream(binary ? der : Base64.getEncoder().encode(der)) != 0) throw new Refused(-6014, "no output stream");
			return 0;
		});
	}

	public static int deEnvelopeFile(ZaldenorLib lib, byte[] in, byte[] out) {
		return status(lib, -6012, () -> write(out, open(read(in), null, 0)));
	}

	public static int keKeyEnvelopeFile(ZaldenorLib lib, byte[] keKey, byte[] in, byte[] out) {
		return status(lib, -6011, () -> write(out, envelope(read(in), toKek(keKey, 0), false)));
	}

	/** withHSMInfo: the key is never in an HSM here, so the flag changes nothing */
	public static int keKeyEnvelopeFileEx(ZaldenorLib lib, byte[] keKey, int hashAlg, byte[] in, byte[] out, boolean withHSMInfo) {
		return status(lib, -6011, () -> write(out, envelope(read(in), toKek(keKey, hashAlg), false)));
	}

	public static int keKeyEnvelopeFileCMS(ZaldenorLib lib, byte[] keKey, byte[] in, byte[] out) {
		return status(lib, -6011, () -> write(out, envelope(read(in), toKek(keKey, 0), true)));
	}

	public static int keKeyDeEnvelopeFile(ZaldenorLib lib, byte[] keKey, byte[] in, byte[] out) {
		return status(lib, -6012, () -> write(out, open(read(in), keKey, 0)));
	}

	public static int keKeyDeEnvelopeFileEx(ZaldenorLib lib, byte[] keKey, int hashAlg, byte[] in, byte[] out) {
		return status(lib, -6012, () -> write(out, open(read(in), keKey, hashAlg)));
	}

	// ---------------------------------------------------------------- signed files: DER TLVs signature, name (UTF8String), time (UTCTime), content (OCTET STRING)

	/** the TLVs of a signed file (four) or of its split sign part (three) */
	static ASN1Primitive[] tlvs(byte[] data) throws Exception {
		List<ASN1Primitive> l = new ArrayList<ASN1Primitive>();
		try (ASN1InputStream in = new ASN1InputStream(data)) {
			for (ASN1Primitive o; (o = in.readObject()) != null;) l.add(o);
		}
		if (l.size() < 3 || !(l.get(1) instanceof DERUTF8String) || !(l.get(2) instanceof ASN1UTCTime))
			throw new IllegalArgumentException("not a signed file");
		return l.toArray(new ASN1Primitive[0]);
	}

	static byte[] content(ASN1Primitive[] t) {
		if (t.length < 4) throw new IllegalArgumentException("the signed file carries no content");
		return ASN1OctetString.getInstance(t[3]).getOctets();
	}

	static CMSSignedData signature(ASN1Primitive[] t, byte[] content) throws Exception {
		return new CMSSignedData(new CMSProcessableByteArray(content), ContentInfo.getInstance(t[0]));
	}

	/** the sign part (content == null) or the whole signed file */
	static byte[] signedFile(ContentInfo sig, ASN1Primitive name, ASN1Primitive time, byte[] content) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(sig.getEncoded("DER"));
		out.write(name.getEncoded("DER"));
		out.write(time.getEncoded("DER"));
		if (content != null) out.write(new DEROctetString(content).getEncoded());
		return out.toByteArray();
	}

	public static int signFile(ZaldenorLib lib, byte[] in, byte[] out, int cms) {
		return status(lib, 7001, () -> {
			File f = new File(new String(in));
			byte[] content = read(in);
			return write(out, signedFile(sign(null, content, serverKey(), cms == 1, false).toASN1Structure(), new DERUTF8String(f.getName()),
					new DERUTCTime(new Date(f.lastModified())), content));
		});
	}

	public static int signFileMulti(ZaldenorLib lib, byte[] in, byte[] out, int cms) {
		lib.nSigner = 0;
		return status(lib, 7002, () -> {
			ASN1Primitive[] t = tlvs(read(in));
			byte[] content = content(t);
			return write(out, signedFile(addSigner(lib, signature(t, content), cms == 1, false).toASN1Structure(), t[1], t[2], content));
		});
	}

	public static int addFileTimeStampMsg(ZaldenorLib lib, byte[] in, byte[] out, byte[] host, int port, int timeout, int option) {
		return status(lib, 7003, () -> {
			ASN1Primitive[] t = tlvs(read(in));
			byte[] content = content(t);
			return write(out, signedFile(timeStamp(signature(t, content), option).toASN1Structure(), t[1], t[2], content));
		});
	}

	public static byte[] getSignedDataFromFile(ZaldenorLib lib, byte[] path) {
		return bytes(lib, 7004, () -> tlvs(read(path))[0].getEncoded("DER"));
	}

	public static int verifyFile(ZaldenorLib lib, byte[] path, byte[] signedData, byte[] keydb, byte[] raHost, int raPort, byte[] policy,
			byte[] pRaAddr, int pRaPort, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] operatorId, byte[] cadnList) {
		return status(lib, 7005, () -> {
			verifyFirst(lib, new CMSSignedData(new CMSProcessableByteArray(content(tlvs(read(path)))), signedData), keydb, cadnList);
			return 0;
		});
	}

	public static int verifyFileMulti(ZaldenorLib lib, byte[] path, byte[] signedData) {
		return status(lib, 7005, () -> verifyAll(lib, new CMSSignedData(new CMSProcessableByteArray(content(tlvs(read(path)))), signedData), null));
	}

	/** a split signature (merged sign part) against the original content file */
	public static int verifyFileMultiS(ZaldenorLib lib, byte[] contentPath, byte[] signPart) {
		return status(lib, 7005, () -> verifyAll(lib, signature(tlvs(signPart), read(contentPath)), null));
	}

	/** writes the content to orgPath (unless null) and returns the sign part, certificates handed back when certOpt is 1 or 2 */
	public static byte[] splitSignedFile(ZaldenorLib lib, byte[] path, byte[] orgPath, int certOpt) {
		return bytes(lib, 7006, () -> {
			ASN1Primitive[] t = tlvs(read(path));
			byte[] content = content(t);
			CMSSignedData sd = signature(t, content);
			handCerts(lib, sd, certOpt);
			if (orgPath != null) write(orgPath, content);
			return signedFile(rebuild(sd, null, new ArrayList<byte[]>(), certOpt == 0), t[1], t[2], null);
		});
	}

	public static byte[] mergeSignedFileData(ZaldenorLib lib, byte[] signPart, byte[][] pems, byte[][] derCerts) {
		return bytes(lib, 7007, () -> {
			ASN1Primitive[] t = tlvs(signPart);
			return signedFile(rebuild(new CMSSignedData(ContentInfo.getInstance(t[0])), null, ders(pems, derCerts), true), t[1], t[2], null);
		});
	}

	public static int mergeSignedFile(ZaldenorLib lib, byte[] orgPath, byte[] signPart, byte[] out) {
		return status(lib, 7008, () -> {
			ASN1Primitive[] t = tlvs(signPart);
			return write(out, signedFile(ContentInfo.getInstance(t[0]), t[1], t[2], read(orgPath)));
		});
	}

	// ---------------------------------------------------------------- registration authorities (in memory, for the JVM's life)
	// A registration makes a certificate record. Status: "1" valid, "2" suspended, "3" revoked;
	// service codes: "30" suspends, "40" revokes, "41" restores a suspended certificate.

	static final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	static final Map<String, String[]> revoked = new HashMap<String, String[]>(); // serial -> time, reason
	static int nextSerial = 0x1000;

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/** sets the byte[] field String.format(pattern, name) of lib from each named value of rec */
	static void fill(ZaldenorLib lib, String pattern, Map<String, String> rec, String... names) throws Exception {
		for (String n : names) ZaldenorLib.class.getField(String.format(pattern, n)).set(lib, b(rec.get(n)));
	}

	static String random(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) sb.append((char) ('0' + new java.security.SecureRandom().nextInt(10)));
		return sb.toString();
	}

	static String rootHash() throws Exception {
		for (X509Certificate c : storeCerts(keydbDir))
			if (c.getBasicConstraints() >= 0) return hex(MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
		throw new IllegalStateException("no CA in the key store");
	}

	static synchronized Map<String, String> register(boolean xra, String type, String... pairs) {
		Map<String, String> r = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) r.put(pairs[i], pairs[i + 1]);
		r.put("XRA", String.valueOf(xra));
		r.put("RegType", type);
		r.put("RegDate", now());
		r.put("RegSerial", String.format("R%06d", records.size() + 1));
		if (r.get("RefCode") == null) r.put("RefCode", random(8));
		r.put("AuthCode", random(16));
		r.put("CertSerial", Integer.toHexString(nextSerial++).toUpperCase());
		r.put("Dn", "CN=" + r.get("UserName") + "(" + r.get("UserId") + "),OU=" + (xra ? "XRA" : "RA") + ",O=Example,C=KR");
		r.put("Validfrom", TIME.format(new Date()));
		r.put("Validto", TIME.format(new Date(System.currentTimeMillis() + 365L * 86400000L)));
		r.put("Status", "1");
		r.put("EventDate", r.get("RegDate"));
		r.put("EventType", type);
		r.put("Message", "registered " + r.get("RegSerial"));
		records.add(r);
		return r;
	}

	/** the last record of that RA whose key has that value */
	static Map<String, String> find(boolean xra, String key, String value) throws Refused {
		Map<String, String> found = null;
		for (Map<String, String> r : records)
			if (String.valueOf(xra).equals(r.get("XRA")) && value != null && value.equals(r.get(key))) found = r;
		if (found == null) throw new Refused(xra ? 8001 : -8001, "no record with " + key + " " + value);
		return found;
	}

	static int setStatus(Map<String, String> r, String serviceCode) throws Refused {
		if ("3".equals(r.get("Status"))) throw new Refused(8002, "certificate " + r.get("CertSerial") + " is revoked");
		if ("30".equals(serviceCode)) r.put("Status", "2");
		else if ("41".equals(serviceCode)) r.put("Status", "1");
		else if ("40".equals(serviceCode)) {
			r.put("Status", "3");
			revoked.put(r.get("CertSerial"), new String[] { now(), "0" });
		} else throw new Refused(8003, "unknown service code " + serviceCode);
		r.put("EventDate", now());
		r.put("EventType", serviceCode);
		return 0;
	}

	static final String[] REG = { "Message", "RegDate", "RegSerial", "UserName", "UserId", "Ssn", "RefCode", "AuthCode" };

	/** type 1 new; 2 renew and 3 update need an earlier registration of the user */
	static int registerUser(ZaldenorLib lib, String type, byte[] userId, byte[] userType, byte[] company, byte[] ssn, byte[] refCode, byte[] userName,
			byte[] email, byte[] policy) {
		return status(lib, 8005, () -> {
			if (!type.equals("1")) find(false, "UserId", str(userId));
			Map<String, String> r = register(false, type, "UserId", str(userId), "UserType", str(userType), "Company", str(company), "Ssn", str(ssn),
					"RefCode", str(refCode), "UserName", str(userName), "Email", str(email), "PolicyType", str(policy), "RootHash", rootHash());
			fill(lib, "reguser_%s", r, REG);
			fill(lib, "reguser_%s", r, "Company", "PolicyType", "RootHash");
			return 0;
		});
	}

	public static int registerNewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn,
			byte[] refCode, byte[] userName, byte[] email, byte[] policy, byte[] otherCert, byte[] pubkeyHash, byte[] pubkeyExpo, byte[] zip, byte[] addr,
			byte[] phone, byte[] corpZip, byte[] corpAddr, byte[] corpPhone) {
		return registerUser(lib, "1", userId, userType, company, ssn, refCode, userName, email, policy);
	}

	public static int registerRenewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn,
			byte[] refCode, byte[] userName, byte[] email, byte[] policy, byte[] otherCert, byte[] pubkeyHash, byte[] pubkeyExpo, byte[] zip, byte[] addr,
			byte[] phone, byte[] corpZip, byte[] corpAddr, byte[] corpPhone) {
		return registerUser(lib, "2", userId, userType, company, ssn, refCode, userName, email, policy);
	}

	public static int registerUpdateUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] userType, byte[] company, byte[] ssn,
			byte[] refCode, byte[] userName, byte[] email, byte[] policy, byte[] otherCert, byte[] pubkeyHash, byte[] pubkeyExpo, byte[] zip, byte[] addr,
			byte[] phone, byte[] corpZip, byte[] corpAddr, byte[] corpPhone) {
		return registerUser(lib, "3", userId, userType, company, ssn, refCode, userName, email, policy);
	}

	/** links a certificate already on record to a user id */
	public static int registerNlNewUser(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] certSerial, byte[] userNo,
			byte[] nlKey, byte[] license) {
		return status(lib, 8005, () -> {
			find(false, "CertSerial", str(certSerial)).put("UserId", str(userId));
			lib.reguser_Message = b("certificate " + str(certSerial) + " registered to " + str(userId));
			lib.reguser_Code = b("0");
			return 0;
		});
	}

	public static int changeUserID(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] oldId, byte[] newId) {
		return status(lib, 8005, () -> {
			find(false, "UserId", str(oldId));
			int n = 0;
			for (Map<String, String> r : records)
				if (r.get("UserId").equals(str(oldId))) {
					r.put("UserId", str(newId));
					n++;
				}
			lib.change_uid_Code = b("0");
			lib.change_uid_Message = b(n + " registration(s) moved from " + str(oldId) + " to " + str(newId));
			return 0;
		});
	}

	public static int modifyCertStatus(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] serial, byte[] userId, byte[] ssn, byte[] serviceCode,
			int recordNum, int rmpAgent) {
		return status(lib, 8005, () -> {
			Map<String, String> r = find(false, "CertSerial", str(serial));
			if (!r.get("UserId").equals(str(userId)) || !r.get("Ssn").equals(str(ssn)))
				throw new Refused(8007, "certificate " + str(serial) + " is not of this user");
			return setStatus(r, str(serviceCode));
		});
	}

	/** revokes every valid certificate of the user under the policy; the count */
	public static int forceRevokeCertificate(ZaldenorLib lib, byte[] host, int port, byte[] policy, byte[] ssn, byte[] userId, int reason) {
		return status(lib, -8005, () -> {
			int n = 0;
			for (Map<String, String> r : records)
				if ("false".equals(r.get("XRA")) && str(userId).equals(r.get("UserId")) && str(ssn).equals(r.get("Ssn")) && str(policy).equals(r.get("PolicyType"))
						&& !"3".equals(r.get("Status"))) {
					setStatus(r, "40");
					revoked.get(r.get("CertSerial"))[1] = String.valueOf(reason);
					n++;
				}
			if (n == 0) throw new Refused(-8008, "no valid certificate of " + str(userId));
			lib.forceRevoke_code = b("0");
			lib.forceRevoke_message = b(n + " certificate(s) revoked");
			lib.forceRevoke_corpcode = null;
			lib.forceRevoke_policytype = policy;
			lib.forceRevoke_ssn = ssn;
			lib.forceRevoke_userid = userId;
			return n;
		});
	}

	/** the matching certificates: option 1 by user id, 2 by SSN, 3 by DN; a page from start (1-based); the count */
	public static int viewCertificate(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] userId, byte[] ssnDn, byte[] option, byte[] policy,
			int start, int count, int serverOption, int rmpAgent) {
		String key = "1".equals(str(option)) ? "UserId" : "2".equals(str(option)) ? "Ssn" : "Dn", value = "1".equals(str(option)) ? str(userId) : str(ssnDn);
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : records)
			if ("false".equals(r.get("XRA")) && value.equals(r.get(key)) && (blank(policy) || str(policy).equals(r.get("PolicyType")))) found.add(r);
		lib.viewcert_TotalRecNum = found.size();
		int n = 0;
		for (int i = Math.max(start, 1) - 1; i < found.size() && n < count; i++, n++) {
			Map<String, String> r = found.get(i);
			lib.viewcert_Serial[n] = b(r.get("CertSerial"));
			lib.viewcert_UserId[n] = b(r.get("UserId"));
			lib.viewcert_UserDN[n] = b(r.get("Dn"));
			lib.viewcert_Ssn[n] = b(r.get("Ssn"));
			lib.viewcert_Validfrom[n] = b(r.get("Validfrom"));
			lib.viewcert_Validto[n] = b(r.get("Validto"));
			lib.viewcert_Status[n] = b(r.get("Status"));
			lib.viewcert_PolicyType[n] = b(r.get("PolicyType"));
			lib.viewcert_RecNum[n] = i + 1;
		}
		ok(lib);
		return n;
	}

	static final String[] RESULT = { "Message", "RegDate", "RegSerial", "RegType", "UserName", "UserId", "Ssn", "RefCode", "AuthCode", "EventDate",
			"CertSerial", "EventType", "Validfrom", "Validto", "Company" };

	public static int viewRegisterUserResult(ZaldenorLib lib, byte[] host, int port, int protocol, byte[] regDate, byte[] regSerial, byte[] orgId,
			byte[] code) {
		return status(lib, -8005, () -> {
			Map<String, String> r = new HashMap<String, String>(find(false, "RegSerial", str(regSerial)));
			if (!r.get("RegDate").equals(str(regDate))) throw new Refused(-8009, "no registration " + str(regSerial) + " of " + str(regDate));
			if (r.get("Company") == null) r.put("Company", "");
			fill(lib, "resultview_%s", r, RESULT);
			fill(lib, "resultview_%s", r, "Dn", "PolicyType", "RootHash");
			return 0;
		});
	}

	// in-house RA (XECURERA)

	public static int registerNewUser_XRA(ZaldenorLib lib, byte[] host, int port, int raType, int rmpType, byte[] operatorId, byte[] userType,
			byte[] userNo, byte[] userName, byte[] userId, byte[] ssn, byte[] company, byte[] f1, byte[] f2, byte[] f3, byte[] f4, byte[] f5, byte[] f6,
			byte[] f7, byte[] f8, byte[] f9, byte[] certType, byte[] certClass) {
		return status(lib, 8005, () -> {
			Map<String, String> r = register(true, "1", "UserId", str(userId), "UserType", str(userType), "UserNo", str(userNo), "Company", str(company),
					"Ssn", str(ssn), "UserName", str(userName), "CertType", str(certType), "CertClass", str(certClass));
			fill(lib, "reguser_%s_XRA", r, REG);
			fill(lib, "reguser_%s_XRA", r, "Company", "CertType", "CertClass");
			return 0;
		});
	}

	public static int modifyCertStatus_XRA(ZaldenorLib lib, byte[] host, int port, int raType, int rmpType, byte[] serial, byte[] operatorId,
			byte[] serviceCode, byte[] reserved) {
		return status(lib, 8005, () -> setStatus(find(true, "CertSerial", str(serial)), str(serviceCode)));
	}

	/** service 1 by user id, 2 by SSN, 3 by serial; statusCode 0 for any status; 1 on success */
	public static int viewCertificate_XRA(ZaldenorLib lib, byte[] host, int port, int raType, int rmpType, byte[] operatorId, byte[] serviceCode,
			byte[] userNo, byte[] reserved, int statusCode, int count) {
		return status(lib, 8005, () -> {
			String key = "1".equals(str(serviceCode)) ? "UserId" : "2".equals(str(serviceCode)) ? "Ssn" : "CertSerial";
			int n = 0, total = 0;
			for (Map<String, String> r : records) {
				if (!"true".equals(r.get("XRA")) || !str(userNo).equals(r.get(key)) || (statusCode != 0 && !r.get("Status").equals(String.valueOf(statusCode))))
					continue;
				total++;
				if (n >= count) continue;
				for (String f : new String[] { "Serial", "UserId", "UserDN", "Ssn", "Validfrom", "Validto", "Status", "CertType", "CertClass" })
					((byte[][]) ZaldenorLib.class.getField("viewcert_" + f + "_XRA").get(lib))[n] = b(r.get(f.equals("Serial") ? "CertSerial" : f.equals("UserDN") ? "Dn" : f));
				lib.viewcert_RecNum_XRA[n++] = total;
			}
			lib.viewcert_TotalRecNum_XRA = total;
			return 1;
		});
	}

	public static int viewRegisterUserResult_XRA(ZaldenorLib lib, byte[] host, int port, int raType, int rmpType, byte[] userId, byte[] reserved) {
		return status(lib, 8005, () -> {
			Map<String, String> r = find(true, "UserId", str(userId));
			fill(lib, "resultview_%s_XRA", r, RESULT);
			fill(lib, "resultview_%s_XRA", r, "CertType", "CertClass");
			return 0;
		});
	}

	// ---------------------------------------------------------------- private RA (SFP-RA): certificates really issued by the CA named as RA certificate

	static final List<X509Certificate> issued = new ArrayList<X509Certificate>();
	static final Map<String, X509Certificate> issuedTo = new HashMap<String, X509Certificate>();

	/** the RA's CA (raCertFile and its .key); the server certificate file must be the server key's, set up behind the licence */
	static Key ra(byte[] srvCert, byte[] srvKey, byte[] raCert) throws Exception {
		if (!serverKey().cert.equals(parseCert(read(srvCert))) || !new File(new String(srvKey)).isFile())
			throw new SecurityException("the server certificate and key files are not the server key's");
		return new Key(parseCert(read(raCert)), readKey(new String(read(new String(raCert).replaceAll("\\.pem$", ".key").getBytes())), ""));
	}

	/** a certificate of the RA's CA for dn and the public key of the user's private key */
	static byte[] issue(byte[] srvCert, byte[] srvKey, byte[] raCert, String userId, String dn, byte[] userKey, byte[] pwd) throws Exception {
		Key ca = ra(srvCert, srvKey, raCert);
		java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) readKey(new String(userKey), new String(pwd));
		java.security.PublicKey pub = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		long t = System.currentTimeMillis();
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(
				ca.cert.getSubjectX500Principal(), java.math.BigInteger.valueOf(nextSerial++), new Date(t), new Date(t + 365L * 86400000L),
				new X500Principal(dn), pub).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.key)));
		issued.add(c);
		issuedTo.put(userId, c);
		return pem(c).getBytes();
	}

	/** the subject of a request: the <dn> element of the user's XML */
	static String dnOf(byte[] xml) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<dn>(.*?)</dn>").matcher(new String(xml));
		if (!m.find()) throw new IllegalArgumentException("the user XML has no <dn> element");
		return m.group(1);
	}

	static X509Certificate issuedTo(String userId) throws Refused {
		X509Certificate c = issuedTo.get(userId);
		if (c == null) throw new Refused(9002, "no certificate issued to " + userId);
		return c;
	}

	static void revoke(X509Certificate c, String reason) {
		revoked.put(serial(c), new String[] { now(), reason });
	}

	public static byte[] requestCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] userId,
			byte[] xml, byte[] key, byte[] pwd, byte[] ofp, byte[] a1, byte[] a2, byte[] a3) {
		return bytes(lib, 9001, () -> issue(srvCert, srvKey, raCert, str(userId), dnOf(xml), key, pwd));
	}

	/** a new certificate in place of the user's last one, which is revoked (superseded) */
	public static byte[] replaceCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] userId,
			byte[] xml, byte[] key, byte[] pwd, byte[] ofp, byte[] a1, byte[] a2, byte[] a3) {
		return bytes(lib, 9001, () -> {
			X509Certificate old = issuedTo(str(userId));
			byte[] out = issue(srvCert, srvKey, raCert, str(userId), dnOf(xml), key, pwd);
			revoke(old, "4");
			return out;
		});
	}

	/** a new certificate for a user who has one; the old one stays valid until it expires */
	public static byte[] renewCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] userId,
			byte[] xml, byte[] key, byte[] pwd, byte[] ofp, byte[] a1, byte[] a2, byte[] a3) {
		return bytes(lib, 9001, () -> {
			issuedTo(str(userId));
			return issue(srvCert, srvKey, raCert, str(userId), dnOf(xml), key, pwd);
		});
	}

	/** the same subject for a new key, in place of a valid certificate this RA issued, which is revoked (superseded) */
	public static byte[] updateCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] certPem,
			byte[] key, byte[] pwd, byte[] ofp, byte[] a1, byte[] a2, byte[] a3) {
		return bytes(lib, 9001, () -> {
			X509Certificate old = parseCert(certPem);
			String userId = null;
			for (Map.Entry<String, X509Certificate> e : issuedTo.entrySet())
				if (e.getValue().equals(old)) userId = e.getKey();
			if (userId == null || revoked.containsKey(serial(old))) throw new Refused(9003, "not a valid certificate of this RA");
			byte[] out = issue(srvCert, srvKey, raCert, userId, dn(old.getSubjectX500Principal()), key, pwd);
			revoke(old, "4");
			return out;
		});
	}

	/** the user's last certificate, by user id or subject DN */
	public static byte[] getCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] userInfo) {
		return bytes(lib, 9001, () -> {
			ra(srvCert, srvKey, raCert);
			X509Certificate c = issuedTo.get(str(userInfo));
			for (X509Certificate i : issued)
				if (c == null && dn(i.getSubjectX500Principal()).equals(str(userInfo))) c = i;
			return pem(c == null ? issuedTo(str(userInfo)) : c).getBytes();
		});
	}

	public static byte[] revokeCertificate_SFPRA(ZaldenorLib lib, byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert, byte[] userDn) {
		return bytes(lib, 9001, () -> {
			ra(srvCert, srvKey, raCert);
			int n = 0;
			for (X509Certificate c : issued)
				if (c.getSubjectX500Principal().equals(new X500Principal(str(userDn))) && !revoked.containsKey(serial(c))) {
					revoke(c, "0");
					n++;
				}
			if (n == 0) throw new Refused(9004, "no valid certificate of " + str(userDn));
			return b("REVOKED " + n + " " + str(userDn));
		});
	}

	// ---------------------------------------------------------------- OCSP: the status the stand-in's RAs have recorded

	public static int registerOCSPCertificate(ZaldenorLib lib, byte[] keydb, byte[] policy, byte[] userId, byte[] certPem, byte[] userClass) {
		return status(lib, 9101, () -> {
			X509Certificate c = parseCert(certPem);
			String[] rev = revoked.get(serial(c));
			String unknown = null;
			try {
				checkCert(c, new String(keydb), null);
			} catch (Refused e) {
				unknown = e.getMessage();
			}
			lib.ocsp_code = b(unknown == null ? "0" : "1");
			lib.ocsp_message = b(unknown == null ? "successful" : unknown);
			lib.ocsp_produceat = b(now());
			lib.ocsp_issuer_dn = b(dn(c.getIssuerX500Principal()));
			lib.ocsp_cert_serial = b(serial(c));
			lib.ocsp_cert_status = b(unknown != null ? "unknown" : rev != null ? "revoked" : "good");
			lib.ocsp_revoked_time = b(rev == null ? "" : rev[0]);
			lib.ocsp_revoked_reason = b(rev == null ? "" : rev[1]);
			return 0;
		});
	}

	// ---------------------------------------------------------------- virtual ID
	// The plug-in's message (VerifyVirtualID(idn, ctime, serverCert)): base64 of CMS EnvelopedData to the server
	// certificate, holding CMS SignedData by the user's key and certificate of the text "IDN=<idn>&TIME=<ctime>",
	// ctime being UTCTime() (milliseconds). It verifies when a CA of the key store issued the signer's certificate,
	// SHA-256(SHA-256(IDN)) is the virtual ID the certificate's identifyData carries and the message is not older
	// than the timeout (seconds; 0 = no limit);
	// the forms given a certificate also need the message signed with it. conPair and the pairs change nothing here.

	static final java.util.regex.Pattern VID_TEXT = java.util.regex.Pattern.compile("IDN=([^&]*)&TIME=(\\d+)");

	/** fills vid_Idn, vid_RealName, vid_CertPem and env_vid from a message that verifies */
	static int vid(ZaldenorLib lib, byte[] msg, int timeout, byte[] certPem) throws Exception {
		CMSSignedData sd = new CMSSignedData(open(msg, null, 0));
		X509Certificate c = verifySigners(sd).get(0);
		checkCert(c, keydbDir, null);
		java.util.regex.Matcher m = VID_TEXT.matcher(new String(content(sd), "UTF-8"));
		if (!m.matches()) throw new Refused(7101, "not a virtual-ID message");
		Object[] id = identifyData(c);
		if (id == null) throw new Refused(7102, "the certificate carries no virtual ID");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		if (!MessageDigest.isEqual(md.digest(md.digest(m.group(1).getBytes("UTF-8"))), (byte[]) id[1]))
			throw new Refused(7103, "the IDN does not match the virtual ID");
		if (timeout > 0 && System.currentTimeMillis() - Long.parseLong(m.group(2)) > timeout * 1000L)
			throw new Refused(7104, "the virtual-ID message is older than " + timeout + " s");
		if (certPem != null && !c.equals(parseCert(certPem))) throw new Refused(7106, "signed with another certificate");
		lib.vid_Idn = b(m.group(1));
		lib.vid_RealName = b((String) id[0]);
		lib.vid_CertPem = pem(c).getBytes();
		lib.env_vid = b(hex((byte[]) id[1]));
		return 0;
	}

	public static int virtualIDVerify(ZaldenorLib lib, byte[] msg, int timeout, byte[] conPair) {
		return status(lib, 7105, () -> vid(lib, msg, timeout, null));
	}

	public static int virtualIDVerifyS(ZaldenorLib lib, byte[] msg, byte[] certPem, byte[] pair) {
		return status(lib, 7105, () -> vid(lib, msg, 0, certPem));
	}

	public static int virtualIDVerifyEx(ZaldenorLib lib, byte[] msg, byte[] certPem, byte[] conPair, byte[] pair, int nameLen) {
		return status(lib, 7105, () -> vid(lib, msg, 0, certPem));
	}
}
