package lu.nowina.nexu.flow;

import lu.nowina.nexu.api.Execution;
import lu.nowina.nexu.api.Feedback;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.flow.BasicOperationStatus;
import lu.nowina.nexu.flow.operation.OperationFactory;
import lu.nowina.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request's work from input I to response O; subclasses write process, callers run execute.
 */
public abstract class Flow<I, O> {

	private static final Logger logger = LoggerFactory.getLogger(Flow.class);

	protected final UIDisplay display;

	protected final NexuAPI api;

	/**
	 * Makes the flow's operations on the flow's display.
	 */
	protected final OperationFactory operationFactory;

	public Flow(final UIDisplay display, final NexuAPI api) {
		this.display = display;
		this.api = api;
		// The factory shares this flow's display, including a null one.
		this.operationFactory = new OperationFactory(display);
	}

	/**
	 * Implementations may throw instead of building a failed execution, because execute turns the
	 * exception into one.
	 */
	protected abstract Execution<O> process(NexuAPI api, I input) throws Exception;

	/**
	 * Runs process; an exception that escapes it becomes a failed execution with the EXCEPTION
	 * status and the exception as feedback, so this never throws.
	 */
	public Execution<O> execute(final NexuAPI api, final I input) {
		try {
			return process(api, input);
		} catch (final Exception e) {
			// Only Exception is caught, so an Error still leaves execute.
			logger.error("Flow failed.", e);
			final Execution<O> failed = new Execution<O>(BasicOperationStatus.EXCEPTION);
			failed.setFeedback(new Feedback(e));
			return failed;
		}
	}

}
