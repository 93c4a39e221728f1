/*
 * A checked exception that tags a failure with a NexU operation status; SignDocumentFlow uses that
 * status as the result of its execution and wraps the exception as feedback.
 */
package rs.garvilio.apr.nexu.api;

import lu.nowina.nexu.api.flow.OperationStatus;

public class KDPException extends Exception{

	private static final long serialVersionUID = 4953799124999120377L;

	OperationStatus operation;
	
	public KDPException(OperationStatus operation, String message){
		super(message);
		this.operation = operation;
	}

	public KDPException(OperationStatus operation, String message, Throwable cause){
		super(message, cause);
		this.operation = operation;
	}
	
	public OperationStatus getOperation(){
		return this.operation;
	}
}
