package lu.nowina.nexu.api;

import java.util.List;

import rs.garvilio.apr.nexu.api.SignatureController;

/**
 * What flows and operations may ask of the running program.
 */
public interface NexuAPI {

	/**
	 * The running program returns the single controller it built at start.
	 */
	SignatureController getSignatureController();

	/**
	 * The cards present in the readers now; empty, never null, when there is no reader or card.
	 */
	List<DetectedCard> detectCards();

}
