package lu.nowina.nexu.api.flow;

/**
 * Why an operation or flow ended the way it did.
 */
public interface OperationStatus {

	/**
	 * Short stable text that names the status to callers.
	 */
	String getCode();

	/**
	 * Readable description of the status.
	 */
	String getLabel();

}
