/*
 * Downloads a document with an HTTP GET as a JavaFX background task and wraps the body as an
 * in-memory DSS document typed as XML or PDF. Each run builds its own client through WebClientUtil
 * from the AppConfig and closes it in the finally block, so no connection state is kept between
 * runs. A status other than 200 becomes a KDPRestOperationException that carries the status,
 * content type, body and headers.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;

import javafx.concurrent.Task;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import rs.garvilio.apr.nexu.api.KDPRestOperationException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;

public class FileDownloadTask extends Task<InMemoryDocument> {

	private String downloadURL;
	private AppConfig appConfig;
	
	/**
	 * The URL must be non-null and non-empty, but appConfig may be null, in which case
	 * WebClientUtil gives a client with the default socket factory and no proxy.
	 */
	public FileDownloadTask(String documentURL, AppConfig appConfig) {
		if(documentURL==null || documentURL.isEmpty()) throw new IllegalArgumentException("Download task must have download URL");
		this.downloadURL = documentURL;
		this.appConfig = appConfig;
	}

	@Override
	protected InMemoryDocument call() throws Exception {
		
		HttpGet httpRequest = null;
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpClient = null;
		try {
			httpRequest = new HttpGet(this.downloadURL);
			
			httpClient = WebClientUtil.getCustomSettingsClient(this.appConfig);
			
			String host = httpRequest.getURI().getHost();
			int port = httpRequest.getURI().getPort();
			String scheme = httpRequest.getURI().getScheme();
			// getPort returns -1 when the URL has no explicit port, leaving the client to use the
			// scheme's default port.
			HttpHost targetHost = new HttpHost(host, port, scheme);
			
			HttpClientContext localContext = HttpClientContext.create();
		    httpResponse = httpClient.execute(targetHost, httpRequest, localContext);
			
			// Only exactly 200 counts as success, so a 204 or 206 also takes the failure path.
			if(httpResponse.getStatusLine().getStatusCode()!=200) {
				
				RestOperationResponse errorResponse = new RestOperationResponse();
				errorResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
				HttpEntity responseEntity = httpResponse.getEntity();
				Header contentType = responseEntity.getContentType();
				errorResponse.setResponseContentType(contentType!=null?contentType.getValue():null);
				// The error body is decoded with the charset from the response content type,
				// falling back to UTF-8.
				errorResponse.setResponseBody(EntityUtils.toString(responseEntity, "UTF-8"));
				Header[] hArray = httpResponse.getAllHeaders();
				for (Header nextH : hArray) {
					errorResponse.addResponseHeader(nextH.getName(), nextH.getValue());
				}
				
				throw new KDPRestOperationException(AprOperationStatus.DOCUMENT_DOWNLOAD_FAIL, 
						"Document download failed: code ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase(), 
						errorResponse);
			}
			HttpEntity responseEntity = httpResponse.getEntity();
			Header contentType = responseEntity.getContentType();
			if (contentType == null) throw new RuntimeException("Error download response doeasnt contain Conten-Type");
			MimeType mime;
			// A prefix match lets a value such as "text/xml; charset=UTF-8" map to XML, while a
			// type like "application/octet-stream" is rejected.
			if (contentType.getValue().startsWith("text/xml") || contentType.getValue().startsWith("application/xml")) {
				mime = MimeType.XML;
			}else if (contentType.getValue().startsWith("application/pdf")) {
				mime = MimeType.PDF;
			}else throw new RuntimeException("Error unsupported download content type: "+contentType.getValue());
			// The whole body is read into memory, and the document name is left null.
			InMemoryDocument dssDoc = new InMemoryDocument(EntityUtils.toByteArray(responseEntity), null, mime);
			return dssDoc;
		}finally {
			// Releasing the request, draining the entity and closing the response and client run
			// on success and on every exception alike.
			if(httpRequest!=null) httpRequest.releaseConnection();
			if(httpResponse!=null) {
				EntityUtils.consumeQuietly(httpResponse.getEntity());
				httpResponse.close();
			}
			if(httpClient!=null) httpClient.close();
		}
	}
}
