package lu.nowina.nexu.flow.operation;

import lu.nowina.nexu.api.flow.Operation;
import lu.nowina.nexu.view.core.UIDisplay;
import lu.nowina.nexu.view.core.UIOperation;

/**
 * Makes operations by class: a new instance that gets this factory when it is composite, the
 * display when it shows a screen, and then its parameters.
 */
public class OperationFactory {

	private final UIDisplay display;

	public OperationFactory(UIDisplay display) {
		this.display = display;
	}

	/**
	 * The class needs a public no-argument constructor; one that cannot be made gives
	 * IllegalArgumentException, and so do parameters the operation rejects.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends Operation> T getOperation(Class<T> operationClass, Object... params) {
		final T operation;
		try {
			// A non-public constructor is found here but makes newInstance fail, and an exception
			// thrown inside the constructor comes wrapped; both are ReflectiveOperationExceptions
			// and so become IllegalArgumentException.
			operation = operationClass.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create operation " + operationClass.getName(), e);
		}
		// Factory and display are set before setParams, so setParams may rely on both.
		if (operation instanceof AbstractCompositeOperation) {
			((AbstractCompositeOperation<?>) operation).setOperationFactory(this);
		}
		if (operation instanceof UIOperation) {
			((UIOperation<?>) operation).setDisplay(display);
		}
		operation.setParams(params);
		return operation;
	}

}
