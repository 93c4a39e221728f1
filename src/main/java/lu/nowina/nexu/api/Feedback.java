package lu.nowina.nexu.api;

/**
 * What went wrong in an execution: the exception that ended it.
 */
public class Feedback {

	private final Exception exception;

	public Feedback(Exception exception) {
		// This may be null, so callers check getException before using the message.
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

}
