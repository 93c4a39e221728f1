package lu.nowina.nexu.api;

import java.util.Properties;

/**
 * Proxy and test SSL settings of the program, read from its configuration at start.
 */
public class AppConfig {

	private final String proxyServer;

	private final Integer proxyPort;

	private final boolean proxyUseHttps;

	private final boolean proxyAuthentication;

	private final String proxyUsername;

	private final String proxyPassword;

	private final boolean testSSLMode;

	/**
	 * Reads the apr.proxy.* keys and apr.testSSLMode; an empty proxy port gives null.
	 */
	public AppConfig(Properties config) {
		this.proxyServer = config.getProperty("apr.proxy.server", "").trim();
		String port = config.getProperty("apr.proxy.port", "").trim();
		// An empty or absent port gives null, and a non-numeric one throws NumberFormatException
		// from this constructor.
		this.proxyPort = port.isEmpty() ? null : Integer.valueOf(port);
		// parseBoolean is true only for "true" in any letter case, so an absent or misspelled
		// value gives false.
		this.proxyUseHttps = Boolean.parseBoolean(config.getProperty("apr.proxy.useHttps"));
		this.proxyAuthentication = Boolean.parseBoolean(config.getProperty("apr.proxy.authentication"));
		// The username and password are kept as read, without the trim that the server and port
		// get here.
		this.proxyUsername = config.getProperty("apr.proxy.username", "");
		this.proxyPassword = config.getProperty("apr.proxy.password", "");
		this.testSSLMode = Boolean.parseBoolean(config.getProperty("apr.testSSLMode"));
	}

	/**
	 * Empty when no proxy is used.
	 */
	public String getProxyServer() {
		return proxyServer;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public boolean isProxyUseHttps() {
		return proxyUseHttps;
	}

	public boolean isProxyAuthentication() {
		return proxyAuthentication;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * True lets downloads and uploads accept any server certificate; for tests only.
	 */
	public boolean isTestSSLMode() {
		return testSSLMode;
	}

}
