package lu.nowina.nexu.api.flow;

/**
 * One step a flow runs: it gets its parameters first, then performs once.
 */
public interface Operation<R> {

	/**
	 * Takes the operation's parameters; wrong or missing ones throw IllegalArgumentException.
	 */
	void setParams(Object... params);

	/**
	 * This is called after setParams, which is where the operation's inputs come from.
	 */
	OperationResult<R> perform();

}
