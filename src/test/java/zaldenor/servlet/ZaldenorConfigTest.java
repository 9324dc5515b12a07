package zaldenor.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import zaldenor.Fixture;

public class ZaldenorConfigTest {

	/** java [-Doption] zaldenor.servlet.ZaldenorConfig [file], in the project root */
	static String run(String option, String file) throws Exception {
		return run(new File("."), option, file);
	}

	static String run(File dir, String option, String file) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(new File("target/classes").getAbsolutePath());
		if (option != null) cmd.add(option);
		cmd.add("zaldenor.servlet.ZaldenorConfig");
		if (file != null) cmd.add(file);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()));
		p.waitFor();
		return out;
	}

	static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void mainPrintsTheSettingsOfTheFileItIsGiven() throws Exception {
		String out = run(null, Fixture.CONF);
		assertTrue(out, out.contains("Certificate-rootStoreDir : example/keydb"));
		assertTrue(out.contains("Certificate-serverKeyPwd : ********"));
		assertFalse(out.contains("changeit"));
		assertFalse(out.contains("warning"));
	}

	@Test
	public void findsTheFileByConfDirThenByHome() throws Exception {
		assertTrue(run("-DZaldenorConfDir=conf", null).contains("General-errorPageURL : /error.html"));
		File home = Files.createTempDirectory("home").toFile();
		new File(home, "ZaldenorConf").mkdir();
		Files.copy(new File(Fixture.CONF).toPath(), new File(home, "ZaldenorConf/zaldenor_servlet.conf").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		assertTrue(run("-Duser.home=" + home, null).contains("General-errorPageURL : /error.html"));
		// no file: defaults, and the log (no directory, no name) goes to the working directory
		assertTrue(run(home, "-Duser.home=" + home + "/none", null).contains("General-errorPageURL : null"));
	}

	@Test
	public void logsUpToTheConfiguredLevel() throws Exception {
		ZaldenorConfig config = Fixture.config();
		String path = config.getLogPath();
		String marker = "marker-" + System.nanoTime();
		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, marker + "-warning");
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, marker + "-info");
		String log = new String(Files.readAllBytes(new File(path).toPath()));
		assertTrue(path, path.equals("target/zaldenor_servlet.log"));
		assertTrue(log.contains(" : " + marker + "-warning\n"));
		assertFalse(log.contains(marker + "-info"));
	}
}
