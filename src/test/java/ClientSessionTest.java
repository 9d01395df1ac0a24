/*
 * Integration tests that start the server stub once per class as a separate JVM and wait until its
 * port accepts connections. Each test then runs the client through cmappmgrTest.run and checks its
 * output and exit code. stopServer kills the child afterwards. The keys directory is shared with
 * cmappmgrTest, whose keys helper builds it only when it is absent.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs cmappmgr against the stand-in cmappserver of stubs/, started as a child process.
 */
public class ClientSessionTest {
	private static Process server;

	private static File keys;

	@BeforeClass
	public static void startServer() throws Exception {
		keys = cmappmgrTest.keys("keys");
		server = new ProcessBuilder(cmappmgrTest.JAVA, "stubs/cmappserver.java", keys.getPath()).redirectErrorStream(true)
				.redirectOutput(cmappmgrTest.LOG).start();
		// Polls every 100 ms for up to 300 tries, about 30 seconds, and fails early if the server
		// process has died.
		for (int i = 0; !connects(); i++) {
			assertTrue(server.isAlive() && i < 300);
			Thread.sleep(100);
		}
	}

	private static boolean connects() {
		try (Socket s = new Socket("localhost", cmappmgr.PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	@Test
	public void managesAService() throws Exception {
		String out = cmappmgrTest.run(keys, 0, "-node", "localhost", "-service", "echo", "hello", "world");
		assertTrue(out, out.contains("\nhello world\nPROGRAM EXIT CODE 0"));
		// The exit code of the ls command passes through the EXIT line to become the client's own
		// exit code.
		cmappmgrTest.run(keys, 2, "-node", "localhost", "-service", "ls", "/nonexistent");
	}

	@Test
	public void heartbeatsKeepALongCommandAlive() throws Exception {
		// The command outlasts the timeout given, so success depends on HB lines keeping the
		// session alive, and the client must read past them without printing them.
		String out = cmappmgrTest.run(keys, 0, "-node", "localhost", "-cmappserver_timeout", "1", "-service", "sleep", "3");
		assertFalse(out, out.contains("HB"));
	}

	@Test
	public void untrustedKeysAreRefused() throws Exception {
		// keys2 is a separately generated key set that the server's trust store does not hold, so
		// the connection fails with exit code 1 before the command runs.
		String out = cmappmgrTest.run(cmappmgrTest.keys("keys2"), 1, "-node", "localhost", "-service", "echo", "untrusted");
		assertFalse(out, out.contains("\nuntrusted"));
	}
}
