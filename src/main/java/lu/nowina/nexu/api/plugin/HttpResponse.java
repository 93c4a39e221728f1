package lu.nowina.nexu.api.plugin;

/**
 * Answer to an HTTP request: body text, its content type and the status.
 */
public class HttpResponse {

	private final String content;

	private final String contentType;

	private final HttpStatus httpStatus;

	/**
	 * content is the whole body as text, and NexUApp.write sends it encoded as UTF-8.
	 */
	public HttpResponse(String content, String contentType, HttpStatus status) {
		this.content = content;
		this.contentType = contentType;
		this.httpStatus = status;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

}
