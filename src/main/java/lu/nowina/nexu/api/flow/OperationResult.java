package lu.nowina.nexu.api.flow;

/**
 * What an operation gives back: its result when it succeeded, otherwise the status it ended with.
 */
public class OperationResult<R> {

	private final OperationStatus status;

	private final R result;

	/**
	 * A successful result.
	 */
	public OperationResult(R result) {
		this.status = BasicOperationStatus.SUCCESS;
		this.result = result;
	}

	/**
	 * An ending without a result.
	 */
	public OperationResult(OperationStatus status) {
		// getResult is null for a result built this way, whatever the status.
		this.status = status;
		this.result = null;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public R getResult() {
		return result;
	}

}
