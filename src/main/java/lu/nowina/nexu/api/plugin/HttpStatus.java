package lu.nowina.nexu.api.plugin;

/**
 * HTTP status of an answer to a request.
 */
public enum HttpStatus {

	OK(200),
	BAD_REQUEST(400),
	NOT_FOUND(404),
	/**
	 * Sent for every failed flow, whose body's status field names the reason.
	 */
	ERROR(500);

	private final int httpCode;

	private HttpStatus(int httpCode) {
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

}
