/*
 * Builds an Apache HttpClient configured from AppConfig, which both transfer tasks request once
 * per call. The SSL socket factory is chosen by the test SSL flag, and when a proxy server is set
 * the proxy, with optional credentials, is added. A null config gives the standard socket factory
 * and a direct connection. The caller owns the returned client and must close it.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.client.http.Protocol;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import lu.nowina.nexu.api.AppConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class WebClientUtil {

	
	public static CloseableHttpClient getCustomSettingsClient(AppConfig appConfig) {
		
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		
		if (appConfig != null && appConfig.isTestSSLMode()) {
			try {
			    httpClientBuilder.setSSLSocketFactory(
			            new SSLConnectionSocketFactory(
			                    SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
								// IGNORE ALL HACK
								@Override
								public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
										return true;
									} // END IGNORE ALL HACK
			            		}).build(),
			                    SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER));
			    
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

			 
		}else {
			// Outside test SSL mode, and whenever appConfig is null, the library's standard socket
			// factory is used.
			httpClientBuilder.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory());
		}
		
	    
	    // A proxy is set only for a non-empty server name, so null or "" means a direct
	    // connection.
	    if(appConfig != null && StringUtils.isNotEmpty(appConfig.getProxyServer())) {
	    	String proxyHost = appConfig.getProxyServer();
	    	Integer port = appConfig.getProxyPort();
	    	// A missing port becomes 0, and that same value is used for both the credential scope
	    	// and the proxy host.
	    	int proxyPort = port!=null?port:0;
	    	String proxyUser = appConfig.getProxyUsername();
	    	String proxyPass = appConfig.getProxyPassword();
	    	
	    	//proxy authentication
	    	if (appConfig.isProxyAuthentication()) {
	    	    // Create a credentials object to hold the proxy credentials
	    	    AuthScope proxyAuth = new AuthScope(proxyHost, proxyPort);
	    	    // Credentials are scoped to the proxy host and port, so they are offered only to
	    	    // that proxy.
	    	    UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyUser, proxyPass);
	    	    
	    	    // Create a credentials provider and set the creds for the proxy
	    	    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
	    	    credentialsProvider.setCredentials(proxyAuth, proxyCredentials);
	    	    
	    	    // Use the credentials provider
	    	    httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
	    	
	    	// The proxy is always reached using the scheme name from Protocol.HTTP, whatever the
	    	// target URL's scheme.
	    	HttpHost proxy = new HttpHost(proxyHost, proxyPort, Protocol.HTTP.getName());
	    	httpClientBuilder = httpClientBuilder.setProxy(proxy);
	    	
	    }
	    // Every call returns a new client, which both tasks close in their finally blocks.
	    return httpClientBuilder.build();
	}
	
}
