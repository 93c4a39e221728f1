package lu.nowina.nexu.api;

import lu.nowina.nexu.api.flow.BasicOperationStatus;
import lu.nowina.nexu.api.flow.OperationStatus;

/**
 * Outcome of a flow: a response when it succeeded, otherwise the status it failed with and,
 * when known, feedback on the cause.
 */
public class Execution<T> {

	private final boolean success;

	private final T response;

	private final OperationStatus error;

	/**
	 * This is the only mutable field. It is set after construction and stays null when no cause is
	 * known.
	 */
	private Feedback feedback;

	/**
	 * A successful execution with the given response.
	 */
	public Execution(T response) {
		this.success = true;
		this.response = response;
		this.error = null;
	}

	/**
	 * A failed execution with the given status; a null status counts as a generic exception.
	 */
	public Execution(OperationStatus error) {
		this.success = false;
		this.response = null;
		// Replacing null keeps getError non-null for every failed execution, and NexUApp's answer
		// reads its label and code without a check.
		this.error = error != null ? error : BasicOperationStatus.EXCEPTION;
	}

	public boolean isSuccess() {
		return success;
	}

	public T getResponse() {
		return response;
	}

	/**
	 * Null for a successful execution.
	 */
	public OperationStatus getError() {
		return error;
	}

	public Feedback getFeedback() {
		return feedback;
	}

	public void setFeedback(Feedback feedback) {
		this.feedback = feedback;
	}

}
