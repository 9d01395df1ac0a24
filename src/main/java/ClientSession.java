import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * Carries out one session with cmappserver: sends the heartbeat interval in milliseconds and the
 * service command, one line each, then prints each OUT line of the command's output, reads past HB
 * and exits the program with the code of the EXIT line.
 */
public class ClientSession extends Thread {
	private SSLSocket sock;

	private String node;

	private String service;

	private int heartbeat;

	public ClientSession(SSLSocket sock, String node, String service, int heartbeat) {
		this.sock = sock;
		this.node = node;
		this.service = service;
		this.heartbeat = heartbeat;
	}

	public void run() {
		int exitcode = 1;
		try {
			Writer out = new OutputStreamWriter(this.sock.getOutputStream(), StandardCharsets.UTF_8);
			out.write(this.heartbeat + "\n" + this.service + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(this.sock.getInputStream(), StandardCharsets.UTF_8));
			String line = "";
			while (!line.startsWith("EXIT ")) {
				line = in.readLine();
				if (null == line) {
					throw new EOFException("the connection closed before the command ended");
				}
				if (line.startsWith("OUT ")) {
					System.out.println(line.substring(4));
				}
			}
			exitcode = Integer.parseInt(line.substring(5).trim());
		} catch (SocketTimeoutException e) {
			System.err.println("cmappserver on node " + this.node + " did not answer in time");
		} catch (IOException e) {
			System.err.println("Session with cmappserver on node " + this.node + " failed: " + e.getMessage());
		}
		try {
			this.sock.close();
		} catch (IOException e) {
			System.err.println("socket close failed" + e.getMessage());
		}
		cmappmgr.exitProgram(exitcode);
	}
}
