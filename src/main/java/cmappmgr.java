/*
 * Reads command-line options into a node name, a service command and a timeout, then loads a trust
 * store and a key store named in the node's client configuration, builds a TLS context from them
 * and opens a TLS socket to that node on a fixed port, which it hands to ClientSession. main runs
 * the constructor, which validates the arguments and seeds the random generator, and only then
 * init, because init reads node, hb_timeout and secureRandom. The handled failures print a message
 * and end the process with exit code 1.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class cmappmgr {
	public static final String NODE_ARG = "node";

	public static final String SVC_ARG = "service";

	public static final String TIMEOUT_ARG = "cmappserver_timeout";

	public static final int PORT = 5315;

	public static final String USAGE_TXT = "Usage: cmappmgr -node nodename [-cmappserver_timeout timeout_in_seconds]"
			+ " -service app_svc_cmd\nnodename: node to manage. The default is the local host\ntimeout_in_seconds:"
			+ " the number of seconds that must be lapsed before cmappmgr times out the connection with cmappserver."
			+ " This is an argument with a minimum limit of 1 second and maximum limit of 600 seconds.  If unspecified,"
			+ " the default is 10 seconds.\napp_svc_cmd: application service to be managed on the node. \n";

	private String node = null;

	private String service = null;

	/**
	 * Held in seconds; init turns it into a socket read timeout of twice that many milliseconds
	 * and passes once that many milliseconds to ClientSession, so the default 10 gives 20000 and
	 * 10000.
	 */
	private int hb_timeout = 10; // Set default timeout to 10 seconds.

	private KeyStore clientKeyStore;

	private KeyStore serverKeyStore;

	private SSLContext sslContext;

	private static SSLSocket sock = null;

	private static SecureRandom secureRandom;

	public cmappmgr(String[] args) {
		String[][] argset = parseArgs(args);
		// parseArgs returns null for null arguments or when nothing was collected; fewer than two
		// entries means node and service cannot both be present, e.g. "-node h" alone prints the
		// usage.
		if (null == argset || argset.length < 2) {
			System.out.println(USAGE_TXT);
			exitProgram(1);
		}

		boolean node_set = false;
		boolean ser_set = false;
		boolean timeout_set = false;
		for (int i = 0; i < argset.length; i++) {
			// Entries are applied in order, so when a bare word and "-node" both supply a node,
			// the later one wins.
			if (argset[i][0].equalsIgnoreCase(NODE_ARG)) {
				this.node = argset[i][1];
				node_set = true;
				continue;
			}
			if (argset[i][0].equalsIgnoreCase(TIMEOUT_ARG)) {
				try {
					this.hb_timeout = Integer.parseInt(argset[i][1]);
				} catch (NumberFormatException e) {
					System.out.println(USAGE_TXT);
					exitProgram(1);
				}
				timeout_set = true;
				continue;
			}
			if (!(argset[i][0].equalsIgnoreCase(SVC_ARG)))
				continue;
			this.service = argset[i][1];
			ser_set = true;
		}

		if (!(node_set) || !(ser_set)) {
			System.out.println(USAGE_TXT);
			exitProgram(1);
		}

		// The range is checked only for a user-given value; the default of 10 is already inside
		// it.
		if ((timeout_set) && ((this.hb_timeout < 1) || (this.hb_timeout > 600))) {
			System.out.println(USAGE_TXT);
			exitProgram(1);
		}

		// Draw one number so the generator is seeded before the SSL setup.
		System.out.println("Wait while secure random numbers for client are initialized....");
		this.secureRandom = new SecureRandom();
		this.secureRandom.nextInt();
		System.out.println("Done.");
	}

	private void setupServerKeystore() throws GeneralSecurityException, IOException, InvalidFormatException {
		this.serverKeyStore = KeyStore.getInstance("JKS");
		// Trust store path and password come from the configuration for this node; these
		// certificates decide which server certificates the TLS context accepts.
		String cpath = ClientConfiguration.getInstance(this.node).getTrustStore();
		String cpass = ClientConfiguration.getInstance(this.node).getTrustStorePassword();
		try (FileInputStream in = new FileInputStream(cpath)) {
			this.serverKeyStore.load(in, cpass.toCharArray());
		}
	}

	private void setupClientKeyStore() throws GeneralSecurityException, IOException, InvalidFormatException {
		this.clientKeyStore = KeyStore.getInstance("JKS");
		String cpath = ClientConfiguration.getInstance(this.node).getKeyStore();
		String cpass = ClientConfiguration.getInstance(this.node).getKeyStorePassword();
		try (FileInputStream in = new FileInputStream(cpath)) {
			this.clientKeyStore.load(in, cpass.toCharArray());
		}
	}

	/**
	 * Needs both key stores loaded first; the key manager unlocks the private keys with the same
	 * password used to load the client key store.
	 */
	private void setupSSLContext() throws GeneralSecurityException, IOException, InvalidFormatException {
		// trust.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(this.serverKeyStore);
		// KeyStore used for authentication.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		String cpass = ClientConfiguration.getInstance(this.node).getKeyStorePassword();
		kmf.init(this.clientKeyStore, cpass.toCharArray());
		// Set up the SSL context.
		this.sslContext = SSLContext.getInstance("TLS");
		this.sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), this.secureRandom);
	}

	public void init() {
		try {
			setupServerKeystore();
			setupClientKeyStore();
			setupSSLContext();
			// Creating the socket also connects it; UnknownHostException is caught before
			// IOException because it is a subclass of it.
			sock = (SSLSocket) this.sslContext.getSocketFactory().createSocket(this.node, PORT);
		} catch (UnknownHostException e) {
			System.err.println("Unknown node " + this.node);
			e.printStackTrace();
			exitProgram(1);
		} catch (IOException e) {
			System.err.println("Could not connect to the node " + this.node + e.getMessage());
			e.printStackTrace();
			exitProgram(1);
		} catch (GeneralSecurityException e) {
			System.err.println("Could not connect to " + this.node + e.getMessage());
			e.printStackTrace();
			exitProgram(1);
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			System.err.println("Malformed configuration file. " + e.getMessage());
			exitProgram(1);
		}

		if (null != sock) {
			try {
				sock.setSoTimeout(this.hb_timeout * 2000);
				new ClientSession(sock, this.node, this.service, this.hb_timeout * 1000).start();
			} catch (Exception e) {
				// The socket is closed before exiting, and a failed close is only reported.
				try {
					sock.close();
				} catch (IOException e1) {
					System.err.println("socket close failed" + e1.getMessage());
				}

				System.err.println("Exception:  " + e.getMessage());
				exitProgram(1);
			}
		}
	}

	private String[][] parseArgs(String[] args) {
		if (null == args) {
			return null;
		}
		ArrayList<String[]> l = new ArrayList<String[]>(2);
		for (int i = 0; i < args.length; ++i) {
			if (args[i].charAt(0) == '-') {
				String opt = "";
				String val = "";
				// Options are told apart by their second character; 'n' and 'c' then require the
				// exact option name plus a following value.
				switch (args[i].charAt(1)) {
				case 'n':
					if (args[i].equals("-node") && i < args.length - 1) {
						i++;
						opt = "node";
						val = args[i];
						l.add(new String[] { opt, val });
					} else {
						System.out.println(USAGE_TXT);
						exitProgram(1);
					}

					break;
				case 's':
					// Accepts any lowercased option that is a substring of "-service", so "-s" and
					// "-SERV" pass while "-sx" prints the usage.
					if (!("-service".indexOf(args[i].toLowerCase()) >= 0)) {
						System.out.println("Illegal argument " + args[i]);
						System.out.println(USAGE_TXT);
						exitProgram(1);
					}

					// Everything after the service flag forms the service command.
					opt = "service";
					val = "";
					// Consumes every remaining argument, so any option after the service flag
					// becomes part of the command; each word gets a trailing space, e.g. "start
					// app" yields "start app ".
					while (i < args.length - 1) {
						i++;
						val = val + args[i] + " ";
					}
					l.add(new String[] { opt, val });

					break;
				case 'c':
					if (args[i].equals("-cmappserver_timeout") && i < args.length - 1) {
						i++;
						opt = "cmappserver_timeout";
						val = args[i];
						l.add(new String[] { opt, val });
					} else {
						System.out.println(USAGE_TXT);
						exitProgram(1);
					}

				}

			} else {
				// A word without a leading dash is taken as the node name.
				l.add(new String[] { "node", args[i] });
			}
		}
		if (l.size() == 0) {
			return null;
		}
		String[][] argraw = new String[l.size()][];
		for (int j = 0; j < l.size(); ++j) {
			argraw[j] = l.get(j);
		}
		return argraw;
	}

	/**
	 * Callers rely on this never returning, which is why no code after their calls guards against
	 * invalid state.
	 */
	static void exitProgram(int exitcode) {
		System.out.println("PROGRAM EXIT CODE " + exitcode);
		System.exit(exitcode);
	}

	public static void main(String[] args) {
		try {
			cmappmgr mgr = new cmappmgr(args);

			mgr.init();
		} catch (InternalError e) {
			System.out.println(e.getMessage());
			System.out.println("PROGRAM EXIT CODE 1");
			System.exit(1);
		}
	}
}
