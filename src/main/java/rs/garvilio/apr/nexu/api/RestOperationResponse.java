package rs.garvilio.apr.nexu.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a document server answered to a download or upload: code, content type, body and headers.
 */
public class RestOperationResponse {

	private int responseCode;
	private String responseContentType;
	private String responseBody;
	/**
	 * A LinkedHashMap keeps the headers in arrival order.
	 */
	private Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	/**
	 * Headers in the order received; a repeated name keeps all its values joined by ", ".
	 */
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void addResponseHeader(String name, String value) {
		// Names match exactly, so "Set-Cookie" values a then b give "a, b", while differently
		// cased names stay as separate entries.
		this.responseHeaders.merge(name, value, (first, next) -> first + ", " + next);
	}
}
