/*
 * Test helpers and command-line tests for the client. run launches the compiled classes as a child
 * JVM in a given working directory, so that directory's cmappmgr.conf is the one read, and asserts
 * the exit code. keys creates a key directory through a shell script only when that directory
 * lacks a configuration file. runWithConf writes an ad hoc configuration into a fresh temporary
 * directory. ClientSessionTest reuses these helpers and constants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs cmappmgr as its users do: a child process in a working directory of the test's.
 */
public class cmappmgrTest {
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/**
	 * Shared log for the output of the stub server and the key script, appended to so that output
	 * from both test classes accumulates.
	 */
	static final ProcessBuilder.Redirect LOG = ProcessBuilder.Redirect.appendTo(new File("target/stubs.log"));

	static String run(File dir, int exitcode, String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", new File("target/classes").getAbsolutePath(), "cmappmgr"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. Because
		// stderr is merged in, messages from both streams are checked together.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		// The captured output is the assertion message, so a wrong exit code shows what the client
		// printed.
		assertEquals(out, exitcode, p.exitValue());
		return out;
	}

	static File keys(String name) throws Exception {
		File dir = new File("target", name);
		// The presence of cmappmgr.conf marks a finished key directory, so a script run that
		// failed before writing it is repeated on the next call.
		if (!new File(dir, "cmappmgr.conf").exists()) {
			Process p = new ProcessBuilder("bash", "stubs/make-keys.sh", dir.getPath()).redirectErrorStream(true).redirectOutput(LOG).start();
			assertEquals(0, p.waitFor());
		}
		return dir;
	}

	static String runWithConf(String conf) throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "conf").toFile();
		Files.writeString(new File(dir, "cmappmgr.conf").toPath(), conf);
		// Exit code 1 is expected for every configuration passed here, since each case ends in an
		// error.
		return run(dir, 1, "-node", "localhost", "-service", "echo");
	}

	@Test
	public void commandLine() throws Exception {
		File dir = new File("target");
		// Each case is a usage error: a missing service, a timeout of 0 and a misspelled option.
		assertTrue(run(dir, 1, "-node", "localhost").contains(cmappmgr.USAGE_TXT));
		assertTrue(run(dir, 1, "-node", "localhost", "-cmappserver_timeout", "0", "-service", "echo").contains(cmappmgr.USAGE_TXT));
		assertTrue(run(dir, 1, "-nod", "localhost", "-service", "echo").contains(cmappmgr.USAGE_TXT));
	}

	@Test
	public void configuration() throws Exception {
		String out = runWithConf("keyStore=c.jks\ntrustStore=t.jks\ntrustStorePassword=p\n");
		assertTrue(out, out.contains("Malformed configuration file. No keyStorePassword"));
		out = runWithConf("keyStore=c.jks\nkeyStorePassword=p\ntrustStore=plain.jks\ntrustStorePassword=p\nlocalhost.trustStore=node.jks\n");
		// The expected connect error names node.jks rather than plain.jks, which shows that the
		// node-prefixed trustStore won.
		assertTrue(out, out.contains("Could not connect to the node localhostnode.jks"));
	}

	@Test
	public void unansweredAndRefusedConnections() throws Exception {
		File dir = keys("keys");
		// A plain socket on the port accepts the connection but never answers, so the client waits
		// until its timeout. The elapsed-time check shows that the timeout, not a hang, ended the
		// run.
		try (ServerSocket silent = new ServerSocket(cmappmgr.PORT)) {
			long start = System.nanoTime();
			String out = run(dir, 1, "-node", "localhost", "-cmappserver_timeout", "1", "-service", "echo");
			assertTrue(out, out.contains("cmappserver on node localhost did not answer in time"));
			assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
		}
		// Once the socket is closed nothing listens on the port, so the connection is refused
		// outright.
		assertTrue(run(dir, 1, "-node", "localhost", "-service", "echo").contains("Could not connect to the node localhost"));
	}
}
