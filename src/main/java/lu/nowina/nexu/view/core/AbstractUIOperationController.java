package lu.nowina.nexu.view.core;

/**
 * Controller of a screen shown by a UIOperation; it ends the operation with a result or a cancel.
 */
public abstract class AbstractUIOperationController<R> {

	private UIOperation<R> uiOperation;

	public void setUIOperation(UIOperation<R> uiOperation) {
		this.uiOperation = uiOperation;
	}

	/**
	 * Ends the operation with the given result.
	 */
	protected void signalEnd(R result) {
		// setUIOperation must have run first; UIOperation.perform calls it right after loading the
		// screen and before showing it.
		uiOperation.signalEnd(result);
	}

	/**
	 * Ends the operation as cancelled by the user.
	 */
	protected void signalUserCancel() {
		uiOperation.signalUserCancel();
	}

}
