package lu.nowina.nexu.flow.operation;

import lu.nowina.nexu.api.flow.Operation;

/**
 * An operation that may make and run further operations through the factory that made it.
 */
public abstract class AbstractCompositeOperation<R> implements Operation<R> {

	/**
	 * Set by the factory before setParams is called.
	 */
	protected OperationFactory operationFactory;

	/**
	 * Called by OperationFactory.getOperation before setParams, so setParams may already make
	 * operations through operationFactory.
	 */
	public void setOperationFactory(OperationFactory operationFactory) {
		this.operationFactory = operationFactory;
	}

}
