/*
 * Stand-in for cmappserver, the server on a managed node that runs service commands for cmappmgr.
 * Start: java stubs/cmappserver.java DIR, where DIR holds server.jks and servertrust.jks made by
 * stubs/make-keys.sh. It listens with TLS on port 5315, admits only clients whose certificate is in
 * servertrust.jks, and runs each command on this machine with /bin/sh -c.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class cmappserver extends Thread {
	private static final char[] PASSWORD = "changeit".toCharArray();

	private Socket sock;

	private Writer out;

	public cmappserver(Socket sock) {
		this.sock = sock;
	}

	private static KeyStore load(String path) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(path)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	public static void main(String[] args) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(load(args[0] + "/server.jks"), PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(load(args[0] + "/servertrust.jks"));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(5315);
		server.setNeedClientAuth(true);
		System.out.println("cmappserver stand-in listening on port 5315");
		while (true) {
			new cmappserver(server.accept()).start();
		}
	}

	private synchronized void send(String line) throws IOException {
		this.out.write(line + "\n");
		this.out.flush();
	}

	public void run() {
		try (Socket s = this.sock) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			this.out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			int heartbeat = Integer.parseInt(in.readLine().trim());
			Process p = new ProcessBuilder("/bin/sh", "-c", in.readLine()).redirectErrorStream(true).start();
			Thread output = new Thread(() -> {
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = lines.readLine()) != null;) {
						send("OUT " + line);
					}
				} catch (IOException e) {
					p.destroy();
				}
			});
			output.start();
			while (!p.waitFor(heartbeat, TimeUnit.MILLISECONDS)) {
				send("HB");
			}
			output.join();
			send("EXIT " + p.exitValue());
		} catch (Exception e) {
			System.err.println("Session failed: " + e);
		}
	}
}
