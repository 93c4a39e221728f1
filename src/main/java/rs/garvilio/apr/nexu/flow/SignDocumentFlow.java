/*
 * Passes one signing request to the API's signature controller and turns the outcome into a NexU
 * Execution. A response becomes a successful result and null becomes a user cancel. A KDPException
 * becomes an execution that carries its status and feedback, and any other exception is logged and
 * rethrown.
 */
package rs.garvilio.apr.nexu.flow;

import lu.nowina.nexu.api.Execution;
import lu.nowina.nexu.api.Feedback;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.flow.BasicOperationStatus;
import lu.nowina.nexu.flow.Flow;
import lu.nowina.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.api.KDPException;

/**
 * Flow that signs a document by delegating to the API's signature controller.
 */
public class SignDocumentFlow extends Flow<AprSignatureRequest, AprSignatureResponse> {

	static final Logger logger = LoggerFactory.getLogger(SignDocumentFlow.class);

	/**
	 * Creates flow with UI and given API implementation.
	 */
	public SignDocumentFlow(final UIDisplay uiDisplay, final NexuAPI api) {
		super(uiDisplay, api);
	}

	@Override
	protected Execution<AprSignatureResponse> process(final NexuAPI api, final AprSignatureRequest input)
			throws Exception {
		try {
			AprSignatureResponse signatureResponse = api.getSignatureController().signDocumentWizard(input);
			if (signatureResponse == null) {
				return new Execution<AprSignatureResponse>(BasicOperationStatus.USER_CANCEL);
			}
			return new Execution<AprSignatureResponse>(signatureResponse);
		} catch (KDPException kdp) {
			// The controller's status from the exception becomes the execution status, and
			// feedback built from the exception goes with it so the caller can see the cause.
			Execution<AprSignatureResponse> errorResult = new Execution<AprSignatureResponse>(kdp.getOperation());
			errorResult.setFeedback(new Feedback(kdp));
			return errorResult;
		} catch (Exception ex) {
			logger.error("Error executing signature flow.", ex);
			throw ex;
		}
	}
}
