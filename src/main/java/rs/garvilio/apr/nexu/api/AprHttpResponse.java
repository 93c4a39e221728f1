/*
 * Wraps a signed DSS document and a map of extra header pairs in a NexU HTTP response. The parent
 * is built with null content, and getContent returns a fixed non-null string in its place.
 */
package rs.garvilio.apr.nexu.api;

import eu.europa.esig.dss.DSSDocument;

import java.util.HashMap;
import java.util.Map;

import lu.nowina.nexu.api.plugin.HttpResponse;
import lu.nowina.nexu.api.plugin.HttpStatus;

public class AprHttpResponse extends HttpResponse{
	
	DSSDocument signedDocument;
	Map<String, String> customHeaders;

	public AprHttpResponse(DSSDocument signedDocument, String contentType, HttpStatus status) {
		super(null, contentType, status);
		this.signedDocument = signedDocument;
		// The map starts empty; a repeated header name replaces the earlier value.
		this.customHeaders = new HashMap<String, String>();
	}
	
	public void addCustomHeader(String headerName, String headerValue) {
		this.customHeaders.put(headerName, headerValue);
	}
	
	public DSSDocument getSignedDocument() {
		return this.signedDocument;
	}
	
	public Map<String, String> getCustomHeaders() {
		return this.customHeaders;
	}
	
	@Override
	public String getContent() {
		return "not null";
	}
}
