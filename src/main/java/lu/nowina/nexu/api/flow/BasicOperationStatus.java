/*
 * Statuses shared by all operations: OperationResult's result constructor always sets SUCCESS, and
 * Execution and Flow fall back to EXCEPTION for a null status or an exception that escapes a flow.
 */
package lu.nowina.nexu.api.flow;

/**
 * The statuses any operation can end with.
 */
public enum BasicOperationStatus implements OperationStatus {

	SUCCESS("success", "The operation succeeded."),
	USER_CANCEL("cancelled", "The user cancelled the operation."),
	EXCEPTION("exception", "An unexpected error ended the operation.");

	private final String code;

	private final String label;

	private BasicOperationStatus(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
