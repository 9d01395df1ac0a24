/*
 * Loads the TLS key store and trust store settings for one node from a properties file and keeps
 * one read-only settings object per node. getInstance reads the file only on the first request for
 * a node. The constructor pulls four required values through getValue. Later calls for that node
 * return the cached object without rereading the file. The static map is guarded by the class lock
 * that getInstance holds.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Settings of cmappmgr for one node, read once from the properties file cmappmgr.conf in the
 * working directory. A key written with the node's name in front, such as node1.trustStore, wins
 * over the plain key for that node.
 */
public class ClientConfiguration {
	public static final String CONF_FILE = "cmappmgr.conf";

	/**
	 * Keyed by node name, and entries are never removed, so a change to the file after a node's
	 * first load is not seen by that node's later lookups.
	 */
	private static HashMap<String, ClientConfiguration> instances = new HashMap<String, ClientConfiguration>();

	private String keyStore;

	private String keyStorePassword;

	private String trustStore;

	private String trustStorePassword;

	private ClientConfiguration(Properties props, String node) throws InvalidFormatException {
		this.keyStore = getValue(props, node, "keyStore");
		this.keyStorePassword = getValue(props, node, "keyStorePassword");
		this.trustStore = getValue(props, node, "trustStore");
		this.trustStorePassword = getValue(props, node, "trustStorePassword");
	}

	private static String getValue(Properties props, String node, String key) throws InvalidFormatException {
		// A node key set to a blank value does not fall back to the plain key, because getProperty
		// returns the blank value it found, which then fails the check below.
		String val = props.getProperty(node + "." + key, props.getProperty(key));
		if (null == val || val.trim().length() == 0) {
			// Missing and whitespace-only values both fail here, so the first absent key aborts
			// construction and nothing is cached for that node.
			throw new InvalidFormatException("No " + key + " for node " + node + " in " + CONF_FILE);
		}
		return val.trim();
	}

	public static synchronized ClientConfiguration getInstance(String node) throws IOException, InvalidFormatException {
		ClientConfiguration conf = instances.get(node);
		if (null == conf) {
			Properties props = new Properties();
			// A missing file throws FileNotFoundException and leaves the cache unchanged, so the
			// next call tries the file again.
			try (FileInputStream in = new FileInputStream(CONF_FILE)) {
				props.load(in);
			}
			conf = new ClientConfiguration(props, node);
			instances.put(node, conf);
		}
		return conf;
	}

	public String getKeyStore() {
		return this.keyStore;
	}

	public String getKeyStorePassword() {
		return this.keyStorePassword;
	}

	public String getTrustStore() {
		return this.trustStore;
	}

	public String getTrustStorePassword() {
		return this.trustStorePassword;
	}
}
