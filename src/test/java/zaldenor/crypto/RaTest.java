package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import zaldenor.Fixture;
import zaldenor.servlet.ZaldenorConfig;

public class RaTest {

	static final String SSN = "8001011234567";

	int register(PublicRA ra, String kind, String userId) {
		if (kind.equals("renew"))
			return ra.registerRenewUser(userId, "1", null, SSN, null, "Hong", "hong@example.com", "01", null, null, null, "04524", "Seoul", "0212345678", null, null, null);
		if (kind.equals("update"))
			return ra.registerUpdateUser(userId, "1", null, SSN, null, "Hong", "hong@example.com", "01", null, null, null, "04524", "Seoul", "0212345678", null, null, null);
		return ra.registerNewUser(userId, "1", null, SSN, null, "Hong", "hong@example.com", "01", null, null, null, "04524", "Seoul", "0212345678", null, null, null);
	}

	@Test
	public void thePublicRaRegistersViewsAndChangesCertificates() throws Exception {
		ZaldenorConfig config = Fixture.withServerKey();
		PublicRA ra = new PublicRA(config);
		assertEquals(ra.getLastErrorMsg(), 0, register(ra, "new", "hong"));
		String regDate = ra.getResponseFromRegUser("REGDATE"), regSerial = ra.getResponseFromRegUser("REGSERIAL");
		assertEquals("hong", ra.getResponseFromRegUser("USERID"));
		assertEquals(8, ra.getResponseFromRegUser("REFCODE").length());
		byte[] ca = java.util.Base64.getMimeDecoder().decode(Fixture.pem("ca").replaceAll("-----[A-Z ]+-----", ""));
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(ca)).toUpperCase(), ra.getResponseFromRegUser("ROOTHASH"));
		assertEquals(0, register(ra, "renew", "hong"));
		assertEquals(0, register(ra, "update", "hong"));
		PublicRA view = new PublicRA(config);
		assertEquals(0, view.viewRegisterUserResult(ra.getResponseFromRegUser("REGDATE"), ra.getResponseFromRegUser("REGSERIAL"), "org", "code"));
		assertEquals(view.getResponseFromResultView("AUTHCODE"), ra.getResponseFromRegUser("AUTHCODE"));
		assertEquals(view.getResponseFromResultView("REFCODE"), ra.getResponseFromRegUser("REFCODE"));
		assertNotEquals(0, register(ra, "renew", "nobody"));

		assertEquals(0, ra.viewRegisterUserResult(regDate, regSerial, "org", "code"));
		assertEquals("Hong", ra.getResponseFromResultView("USERNAME"));
		assertEquals("1", ra.getResponseFromResultView("REGTYPE"));
		assertEquals("CN=Hong(hong),OU=RA,O=Example,C=KR", ra.getResponseFromResultView("DN"));
		String serial = ra.getResponseFromResultView("SERIAL");
		assertTrue(ra.viewRegisterUserResult("20000101000000", regSerial, "org", "code") < 0);

		assertEquals(3, ra.viewCertificate("hong", "", "1", "01", 1, 20));
		assertEquals(3, ra.getResponseFromCertView("TOTALRECNUM", 0));
		assertEquals(serial, ra.getResponseFromCertView("SERIAL", 1));
		assertEquals(1, ra.viewCertificate("", SSN, "2", "", 2, 1, 1));
		assertEquals(2, ra.getResponseFromCertView("RECNUM", 1));
		assertNull(ra.getResponseFromCertView("SERIAL", 2));

		assertEquals(0, ra.modifyCertStatus(serial, "hong", SSN, "30"));
		ra.viewCertificate("hong", "", "1", "01", 1, 1);
		assertEquals("2", ra.getResponseFromCertView("STATUS", 1));
		assertEquals(0, ra.modifyCertStatus(serial, "hong", SSN, "41", 1));
		assertNotEquals(0, ra.modifyCertStatus(serial, "kim", SSN, "40"));
		assertEquals(0, ra.modifyCertStatus(serial, "hong", SSN, "40"));
		assertNotEquals(0, ra.modifyCertStatus(serial, "hong", SSN, "41"));
		assertEquals(2, ra.forceRevokeCertificate("01", SSN, "hong", 1));
		assertEquals("2 certificate(s) revoked", ra.getResponseFromForceRevoke("MESSAGE"));
		assertEquals("", ra.getResponseFromForceRevoke("CORPCODE"));
		assertTrue(ra.forceRevokeCertificate("01", SSN, "hong", 1) < 0);

		assertEquals(0, ra.changeUserID("hong", "hong2"));
		assertEquals("0", ra.getResponseFromChangeUserID("CODE"));
		assertEquals(3, ra.viewCertificate("hong2", "", "1", "", 1, 20));
		assertEquals(0, ra.registerNlNewUser("lee", serial, null, null, null));
		assertEquals("0", ra.getResponseFromRegUser("CODE"));
		assertNotEquals(0, ra.registerNlNewUser("lee", "FFFFFF", null, null, null));
	}

	@Test
	public void thePublicRaChecksItsArguments() throws Exception {
		PublicRA ra = new PublicRA(Fixture.config());
		assertEquals(-1101, ra.registerNewUser("u", "1", null, SSN, null, "n", null, "01", null, null, null, "z", "a", "p", null, null, null));
		assertEquals(-1102, ra.registerNewUser("u", "1", null, SSN, null, "n", "e", "01", null, null, null, null, "a", "p", null, null, null));
		assertEquals(-1103, ra.registerNewUser("u", "2", null, SSN, null, "n", "e", "02", null, null, null, null, null, null, "z", "a", "p"));
		assertEquals(-1104, ra.registerRenewUser("u", "4", null, SSN, null, "n", "e", "01", null, null, null, "z", "a", "p", null, null, null));
		assertEquals(-1105, ra.registerUpdateUser("u", "3", null, SSN, null, "n", "e", "07", null, null, null, null, null, null, null, null, null));
		assertEquals(-1106, ra.registerNewUser("u", "1", null, SSN, null, "n", "e", "02", null, null, null, "z", "a", "p", null, null, null));
		assertEquals(-1107, ra.registerNewUser("u", "2", "c", SSN, null, "n", "e", "01", null, null, null, null, null, null, "z", "a", "p"));
		assertEquals(-1122, ra.viewCertificate("u", "", "9", "01", 1, 1));
		assertEquals(-1123, ra.viewCertificate("u", "", "1", "01", 1, 21));
		assertEquals(-1131, ra.viewRegisterUserResult("", "R1", "o", "c"));
		assertEquals(-1101, ra.changeUserID("", "x"));
	}

	@Test
	public void theInHouseRaRegistersViewsAndChangesCertificates() throws Exception {
		ZaldenorRA ra = new ZaldenorRA(Fixture.withServerKey());
		assertEquals(0, ra.registerNewUser("op", "1", "E001", "Lee", "lee", SSN, "Example Co", null, null, null, null, null, null, null, null, null, "sign", "1"));
		assertEquals("lee", ra.getResponseFromRegUser("USERID"));
		assertEquals("sign", ra.getResponseFromRegUser("CERTTYPE"));
		assertEquals(0, ra.viewRegisterUserResult("lee"));
		assertEquals("Example Co", ra.getResponseFromResultView("COMPANY"));
		String serial = ra.getResponseFromResultView("SERIAL");
		assertEquals(1, ra.viewCertificate("op", "1", "lee", 0, 20));
		assertEquals(1, ra.getResponseFromCertView("TOTALRECNUM", 0));
		assertEquals(serial, ra.getResponseFromCertView("SERIAL", 1));
		assertEquals(0, ra.modifyCertStatus(serial, "op", "40"));
		assertEquals(1, ra.viewCertificate("op", "3", serial, 3, 20));
		assertEquals("3", ra.getResponseFromCertView("STATUS", 1));
		ra.viewCertificate("op", "3", serial, 1, 20);
		assertEquals(0, ra.getResponseFromCertView("TOTALRECNUM", 0));
		assertEquals(-1103, ra.modifyCertStatus(serial, "op", "99"));
		assertEquals(-1102, ra.registerNewUser("op", "5", null, "n", "u", SSN, "c", null, null, null, null, null, null, null, null, null, "t", "1"));
		assertNotEquals(0, ra.viewRegisterUserResult("nobody"));
		assertEquals(0, ra.registerNewUser("op", "1", "E002", "Kim", "kim", SSN, null, null, null, null, null, null, null, null, null, null, "sign", "1"));
		assertEquals("kim", ra.getResponseFromRegUser("USERID"));
	}
}
