package zaldenor;

import java.nio.file.Files;
import java.nio.file.Paths;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/** The shipped configuration and key store; the server key is set up behind the licence check, as a test must. */
public class Fixture {
	public static final String CONF = "conf/zaldenor_servlet.conf";
	public static final String KEYDB = "example/keydb/";
	public static final String SERVER_DN = "CN=server,OU=web,O=Example,C=KR";

	public static ZaldenorConfig config() throws Exception {
		return new ZaldenorConfig(CONF);
	}

	public static ZaldenorConfig withServerKey() throws Exception {
		ZaldenorConfig config = config();
		new ZaldenorLib(config).set_SetServerKeyPWD(KEYDB.getBytes(), SERVER_DN.getBytes(), "changeit".getBytes(), 1);
		return config;
	}

	/** a copy of the shipped configuration with each pair of (text, replacement) applied, in a new directory */
	public static String variant(String... replacements) throws Exception {
		String conf = new String(Files.readAllBytes(Paths.get(CONF)));
		for (int i = 0; i < replacements.length; i += 2) conf = conf.replace(replacements[i], replacements[i + 1]);
		java.io.File f = new java.io.File(Files.createTempDirectory("conf").toFile(), "zaldenor_servlet.conf");
		Files.write(f.toPath(), conf.getBytes());
		return f.getPath();
	}

	public static String pem(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(KEYDB + name + ".pem")));
	}
}
