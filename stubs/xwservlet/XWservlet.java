/*
 * Stand-in for the vendor's native library XWservlet (the crypto engine, with its RA, OCSP and TSA clients),
 * not that library. xwservlet.c forwards each native of zaldenor.crypto.jni.ZaldenorLib to the static method
 * of the same name here, with the ZaldenorLib object first; every answer is computed with Bouncy Castle.
 * The licence check always refuses.
 */
package xwservlet;

import java.io.File;
import java.io.FileReader;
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
		return fail(lib, code, e.getClass().getSimpleName() + ": " + e.getMessage());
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
		try {
			keydbDir = new String(keydb);
			keys.put(type, loadKey(keydbDir, new String(dn), blank(pwd) ? null : new String(pwd)));
			ok(lib);
		} catch (Exception e) {
			fail(lib, 1002, e);
		}
	}

	public static void set_TSACertificate(ZaldenorLib lib, byte[] keydb, byte[] tsaCert, byte[] serial, byte[] id, byte[] pwd) {
		try {
			tsa = blank(tsaCert) ? null : loadKey(new String(keydb), new String(tsaCert), blank(pwd) ? null : new String(pwd));
			ok(lib);
		} catch (Exception e) {
			fail(lib, 1003, e);
		}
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

	static List<X509Certificate> storeCerts(String dir) throws Exception {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		File[] files = new File(dir).listFiles();
		if (files == null) throw new IllegalArgumentException("no key store at " + dir);
		Arrays.sort(files);
		for (File f : files)
			if (f.getName().endsWith(".pem")) list.add(parseCert(java.nio.file.Files.readAllBytes(f.toPath())));
		return list;
	}

	static Key loadKey(String dir, String dn, String pwd) throws Exception {
		X500Principal want = new X500Principal(dn);
		File[] files = new File(dir).listFiles();
		if (files == null) throw new IllegalArgumentException("no key store at " + dir);
		for (File f : files) {
			if (!f.getName().endsWith(".pem")) continue;
			X509Certificate cert = parseCert(java.nio.file.Files.readAllBytes(f.toPath()));
			if (!cert.getSubjectX500Principal().equals(want)) continue;
			File kf = new File(dir, f.getName().replaceAll("\\.pem$", ".key"));
			try (PEMParser p = new PEMParser(new FileReader(kf))) {
				Object o = p.readObject();
				PrivateKeyInfo info;
				if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					if (pwd == null) throw new IllegalArgumentException("key of " + dn + " needs a password");
					info = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
							new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(pwd.toCharArray()));
				} else {
					info = (PrivateKeyInfo) o;
				}
				return new Key(cert, new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(info));
			}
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

	public static byte[] getServerCertPem(ZaldenorLib lib) {
		Key k = keys.get(1);
		if (k == null) {
			fail(lib, 1004, "server key not set");
			return null;
		}
		try {
			ok(lib);
			return pem(k.cert).getBytes();
		} catch (Exception e) {
			fail(lib, 1004, e);
			return null;
		}
	}

	public static long UTCTime(ZaldenorLib lib) {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- certificate fields

	static byte[] b(String s) {
		return s == null ? null : s.getBytes();
	}

	static String join(List<String> l) {
		return l.isEmpty() ? null : String.join(",", l);
	}

	static String gmt(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	static String names(byte[] ext) {
		if (ext == null) return null;
		List<String> l = new ArrayList<String>();
		for (GeneralName n : org.bouncycastle.asn1.x509.GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getNames()) {
			if (n.getTagNo() == GeneralName.otherName)
				l.add("otherName:" + ASN1Sequence.getInstance(n.getName()).getObjectAt(0));
			else
				l.add(n.getName().toString());
		}
		return join(l);
	}

	/** the identifyData of a certificate's subjectAltName: [real name, virtual ID], or null */
	static Object[] identifyData(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (ext == null) return null;
		for (GeneralName n : org.bouncycastle.asn1.x509.GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getNames()) {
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
		try {
			JcaX509CertificateHolder h = new JcaX509CertificateHolder(c);
			lib.cert_Version = b(String.valueOf(c.getVersion()));
			lib.cert_Serial = b(c.getSerialNumber().toString(16).toUpperCase());
			lib.cert_SignatureAlgId = b(c.getSigAlgName());
			lib.cert_Issuer = b(dn(c.getIssuerX500Principal()));
			lib.cert_Subject = b(dn(c.getSubjectX500Principal()));
			String alg = c.getPublicKey().getAlgorithm();
			lib.cert_SubjectPublicKeyAlgId = b("RSA".equals(alg) ? "RSAEncryption" : alg);
			lib.cert_From = b(gmt(c.getNotBefore()));
			lib.cert_To = b(gmt(c.getNotAfter()));
			lib.cert_Signature = b(Hex.toHexString(c.getSignature()).toUpperCase());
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
			lib.cert_AuthorityKeyId = b(ext == null ? null : Hex.toHexString(AuthorityKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()).toUpperCase());
			ext = h.getExtension(Extension.subjectKeyIdentifier);
			lib.cert_SubjectKeyId = b(ext == null ? null : Hex.toHexString(SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()).toUpperCase());
			lib.cert_PublicKey = b(Hex.toHexString(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).toUpperCase());
			lib.cert_PubKeyLen = c.getPublicKey() instanceof java.security.interfaces.RSAKey
					? ((java.security.interfaces.RSAKey) c.getPublicKey()).getModulus().bitLength() : 0;
			lib.cert_RegisteredNumber = null;
			lib.cert_RepresentativeName = null;
			lib.cert_RepresentativeTitle = null;
			lib.cert_CorporationName = null;
			lib.is_vid = identifyData(c) != null ? 1 : 0;
			ok(lib);
			return 0;
		} catch (Exception e) {
			return fail(lib, 2002, e);
		}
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
		try {
			byte[] ct = bulk(alg, javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
			byte[] tag = mac(hash, macKey).doFinal(ct);
			byte[] out = Arrays.copyOf(ct, ct.length + tag.length);
			System.arraycopy(tag, 0, out, ct.length, tag.length);
			ok(lib);
			return Base64.getEncoder().encode(out);
		} catch (Exception e) {
			fail(lib, 3001, e);
			return null;
		}
	}

	public static byte[] blockDec(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] cipher) {
		try {
			byte[] in = Base64.getMimeDecoder().decode(new String(cipher).trim());
			Mac m = mac(hash, macKey);
			int n = in.length - m.getMacLength();
			if (n <= 0) {
				fail(lib, 3002, "cipher text too short");
				return null;
			}
			m.update(in, 0, n);
			if (!MessageDigest.isEqual(m.doFinal(), Arrays.copyOfRange(in, n, in.length))) {
				fail(lib, 3003, "MAC check failed");
				return null;
			}
			byte[] plain = bulk(alg, javax.crypto.Cipher.DECRYPT_MODE, key, iv).doFinal(in, 0, n);
			ok(lib);
			return plain;
		} catch (Exception e) {
			fail(lib, 3004, e);
			return null;
		}
	}

	public static byte[] blockEncFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] plain) {
		return blockEnc(lib, alg, hash, macKey, key, iv, plain);
	}

	public static byte[] blockDecFile(ZaldenorLib lib, int alg, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] cipher) {
		return blockDec(lib, alg, hash, macKey, key, iv, cipher);
	}

	public static byte[] urlEnc(ZaldenorLib lib, byte[] data) {
		try {
			ok(lib);
			return URLEncoder.encode(new String(data, "ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1");
		} catch (Exception e) {
			fail(lib, 3005, e);
			return null;
		}
	}

	public static byte[] urlDec(ZaldenorLib lib, byte[] data) {
		try {
			byte[] out = URLDecoder.decode(new String(data, "ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1");
			ok(lib);
			return out;
		} catch (Exception e) {
			fail(lib, 3006, e);
			return null;
		}
	}
}
