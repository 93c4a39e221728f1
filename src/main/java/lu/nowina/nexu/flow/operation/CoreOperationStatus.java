/*
 * Defines the one core status, NO_PRODUCT_FOUND, whose fixed code and label are returned unchanged
 * by getCode and getLabel.
 */
package lu.nowina.nexu.flow.operation;

import lu.nowina.nexu.api.flow.OperationStatus;

/**
 * Statuses of the framework's own operations.
 */
public enum CoreOperationStatus implements OperationStatus {

	NO_PRODUCT_FOUND("no_product_found", "No card was found in the readers.");

	private final String code;

	private final String label;

	private CoreOperationStatus(String code, String label) {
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
