/*
 * Turns the application configuration into the proxy preferences that a DSS proxy preference
 * manager asks for, reading the config anew on every call instead of caching values. Each HTTP key
 * and its HTTPS counterpart share one server, port, username and password. Only the two enabled
 * flags differ: HTTP counts as enabled when a server is set, and HTTPS follows the config's
 * use-HTTPS flag. Preferences can be read one at a time or all together, but never written.
 */
package rs.garvilio.apr.nexu;

import eu.europa.esig.dss.client.http.proxy.ProxyDao;
import eu.europa.esig.dss.client.http.proxy.ProxyKey;
import eu.europa.esig.dss.client.http.proxy.ProxyPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lu.nowina.nexu.api.AppConfig;

public class AppConfigProxyDao implements ProxyDao {
	
	private AppConfig applicationConfig;
	
	public AppConfigProxyDao(AppConfig applicationConfig) {
		super();
		this.applicationConfig = applicationConfig;
	}

	@Override
	public ProxyPreference get(ProxyKey id) {
		// The flag is derived from the server string: null or "" gives "false" (the && stops
		// before isEmpty on null), and any other value, such as "proxy.local", gives "true".
		if (id==ProxyKey.HTTP_ENABLED) {
			return new ProxyPreference(ProxyKey.HTTP_ENABLED, Boolean.toString(applicationConfig.getProxyServer()!=null
					&& !applicationConfig.getProxyServer().isEmpty()));
		} else if (id==ProxyKey.HTTPS_ENABLED) {
			return new ProxyPreference(ProxyKey.HTTPS_ENABLED, Boolean.toString(applicationConfig.isProxyUseHttps()));
		} else if (id==ProxyKey.HTTP_HOST) {
			return new ProxyPreference(ProxyKey.HTTP_HOST, applicationConfig.getProxyServer());
		} else if (id==ProxyKey.HTTPS_HOST) {
			return new ProxyPreference(ProxyKey.HTTPS_HOST, applicationConfig.getProxyServer());
		} else if (id==ProxyKey.HTTP_PORT) {
			// The numeric port becomes text, so 8080 is returned as "8080".
			return new ProxyPreference(ProxyKey.HTTP_PORT, Integer.toString(applicationConfig.getProxyPort()));
		} else if (id==ProxyKey.HTTPS_PORT) {
			return new ProxyPreference(ProxyKey.HTTPS_PORT, Integer.toString(applicationConfig.getProxyPort()));
		} else if (id==ProxyKey.HTTP_USER) {
			return new ProxyPreference(ProxyKey.HTTP_USER, applicationConfig.getProxyUsername());
		} else if (id==ProxyKey.HTTPS_USER) {
			return new ProxyPreference(ProxyKey.HTTPS_USER, applicationConfig.getProxyUsername());
		} else if (id==ProxyKey.HTTP_PASSWORD) {
			return new ProxyPreference(ProxyKey.HTTP_PASSWORD, applicationConfig.getProxyPassword());
		} else if (id==ProxyKey.HTTPS_PASSWORD) {
			return new ProxyPreference(ProxyKey.HTTPS_PASSWORD, applicationConfig.getProxyPassword());
		}
		// A key not matched above yields null rather than an exception.
		return null;
	}

	@Override
	public Collection<ProxyPreference> getAll() {
		// The same ten entries as get() are built in a fixed order; null host, user or password
		// values are kept as entries, not skipped.
		List<ProxyPreference> proxyPreferenceList = new ArrayList<>();
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_ENABLED, Boolean.toString(applicationConfig.getProxyServer()!=null
				&& !applicationConfig.getProxyServer().isEmpty())));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_ENABLED, Boolean.toString(applicationConfig.isProxyUseHttps())));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_HOST, applicationConfig.getProxyServer()));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_HOST, applicationConfig.getProxyServer()));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_PORT, Integer.toString(applicationConfig.getProxyPort())));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_PORT, Integer.toString(applicationConfig.getProxyPort())));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_USER, applicationConfig.getProxyUsername()));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_USER, applicationConfig.getProxyUsername()));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_PASSWORD, applicationConfig.getProxyPassword()));
		proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_PASSWORD, applicationConfig.getProxyPassword()));
		return proxyPreferenceList;
	}

	@Override
	public void update(ProxyPreference entity) {
		// Always throws, so any attempt to store a preference through this DAO fails at runtime.
		throw new RuntimeException("GlobalConfigProxyDao update preference unsupported.");		
	}

}
