/*
 * Asks the NexU API for the connected cards and returns the first one, or NO_PRODUCT_FOUND when
 * there are none. setParams must run before perform, because perform uses the API that setParams
 * stores.
 */
package rs.garvilio.apr.nexu.flow.operation;

import java.util.List;

import lu.nowina.nexu.api.DetectedCard;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.flow.OperationResult;
import lu.nowina.nexu.flow.operation.AbstractCompositeOperation;
import lu.nowina.nexu.flow.operation.CoreOperationStatus;
import lu.nowina.nexu.view.core.UIOperation;

public class DetectCardOperation extends AbstractCompositeOperation<DetectedCard> {

	private NexuAPI api;

	@Override
	public void setParams(Object... params) {
		try {
			// Only the first parameter is read; a missing argument, or one that is not a NexuAPI,
			// becomes an IllegalArgumentException.
			this.api = (NexuAPI) params[0];
		} catch (final ArrayIndexOutOfBoundsException | ClassCastException e) {
			throw new IllegalArgumentException("Expected parameters: list of NexuAPI");
		}
	}

	@Override
	public OperationResult<DetectedCard> perform() {
		List<DetectedCard> detectedCards = api.detectCards();
		// A null list is handled the same as an empty one.
		if (detectedCards == null || detectedCards.isEmpty()) {
				operationFactory.getOperation(UIOperation.class, "/fxml/product-selection.fxml");

			return new OperationResult<>(CoreOperationStatus.NO_PRODUCT_FOUND);
		} else {
			return new OperationResult<>(detectedCards.get(0));
		}
	}
}
