/*
 * Sends a DSS document as the body of an HTTP POST as a JavaFX background task and returns the
 * server's status, content type, body and headers in a RestOperationResponse. A fresh client from
 * WebClientUtil is used for each call and closed in the finally block. On a status other than 200
 * the response is logged and thrown inside a KDPRestOperationException, so the caller gets the
 * same response data on success and on failure.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.RemoteDocument;

import javafx.concurrent.Task;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.KDPRestOperationException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;

public class FileUploadTask extends Task<RestOperationResponse> {
	private static final Logger logger = LoggerFactory.getLogger(FileUploadTask.class);
	
	private String uploadURL;
	private AppConfig appConfig;
	/**
	 * Set only in the constructor, which rejects null.
	 */
	DSSDocument dssDocument;
	
	public FileUploadTask(String uploadURL, DSSDocument dssDocument , AppConfig appConfig) {
		if(uploadURL==null || uploadURL.isEmpty()) throw new IllegalArgumentException("Upload task must be supplied with URL to upload to");
		if(dssDocument==null) throw new IllegalArgumentException("Upload task must be supplied with file to upload");
		this.uploadURL = uploadURL;
		this.dssDocument = dssDocument;
		this.appConfig = appConfig;
	}
	
	@Override
	protected RestOperationResponse call() throws Exception {
		// Each call creates its own client configured from appConfig, which may be null.
		CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(this.appConfig);
		
		CloseableHttpResponse httpResponse = null;
		HttpPost httpPost = new HttpPost(uploadURL);
		HttpEntity entity;
		
		// XML documents are sent as text/xml, and any other mime type, including none, is sent as
		// application/pdf.
		if (dssDocument.getMimeType() == MimeType.XML) {
			ContentType reqContentType = ContentType.create("text/xml", Consts.UTF_8);
			// The document's bytes are wrapped through a RemoteDocument, so the full body is held
			// in memory before sending.
			RemoteDocument doc = new RemoteDocument(dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}else {
			ContentType reqContentType = ContentType.create("application/pdf", Consts.UTF_8);
			RemoteDocument doc = new RemoteDocument(dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}
		httpPost.setEntity(entity);
			
		try {
			
			httpResponse = httpClient.execute(httpPost);
			//mozemo iscitati samo jednom response sadrzaj.
			//zato cemo sada da napravimo pomocnu String varijable 
			//koja cemo kasnije morati da koristimo.
			String respBody = EntityUtils.toString(httpResponse.getEntity());
			
			// The response object is filled in before the status check, so it can travel with the
			// exception on failure.
			RestOperationResponse uploadResponse = new RestOperationResponse();
			uploadResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
			HttpEntity responseEntity = httpResponse.getEntity();
			Header contentType = responseEntity.getContentType();
			uploadResponse.setResponseContentType(contentType!=null?contentType.getValue():null);
			uploadResponse.setResponseBody(respBody);
			Header[] hArray = httpResponse.getAllHeaders();
			for (Header nextH : hArray) {
				uploadResponse.addResponseHeader(nextH.getName(), nextH.getValue());
			}
			
			// Only exactly 200 is accepted, so a 201 or 204 reply is also treated as a failed
			// upload.
			if(httpResponse.getStatusLine().getStatusCode()!=200) {
				logger.error("Error uploading: status ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase()+" \n"+
						respBody);
				throw new KDPRestOperationException(AprOperationStatus.DOCUMENT_UPLOAD_FAIL, 
						"Document upload failed: code ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase(), 
						uploadResponse);
			}
			return uploadResponse ;
		}finally {
			// The request is always non-null here, and cleanup runs whether the call returns or
			// throws.
			if(httpPost!=null) httpPost.releaseConnection();
			if(httpResponse!=null) {
				EntityUtils.consumeQuietly(httpResponse.getEntity());
				httpResponse.close();
			}
			// The client is closed after each call, so no connections stay open between uploads.
			httpClient.close();
		}
	}
}
