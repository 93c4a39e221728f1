/*
 * A KDPException that also carries a RestOperationResponse. SignDocumentFlow catches it as a plain
 * KDPException and does not read that response.
 */
package rs.garvilio.apr.nexu.api;

import lu.nowina.nexu.api.flow.OperationStatus;

public class KDPRestOperationException extends KDPException{

	private static final long serialVersionUID = -3822190720460872360L;

	private RestOperationResponse restResponse;
	
	public KDPRestOperationException(OperationStatus operation, String message, RestOperationResponse restResponse) {
		super(operation, message);
		this.restResponse = restResponse;
	}
	
	public RestOperationResponse getRestResponse() {
		return this.restResponse;
	}
}
