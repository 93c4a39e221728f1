/*
 * Gets the document to sign and stores it in the wizard settings under "dssDocument", choosing the
 * source by the request's document origin. "local" shows a file chooser, "remote" downloads on a
 * background task, and "request" wraps the bytes carried in the request. RunOperation hands UI
 * work to runFXandWait. As used here, that wait ends when signalEnd is called, and the signalled
 * value is then read from operationResult. When a document is already stored, the remote and
 * request paths only update the status and wait for the user's back or continue.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.InMemoryDocument;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.FileDownloadTask;

public class GetFileOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(GetFileOperation.class);

	/**
	 * Set by getGuiPane when the FXML is loaded. RunOperation relies on it, so the pane has to be
	 * built first.
	 */
	private GetFilePaneController guiController;

	private AppConfig appConfig;

	public GetFileOperation(AppConfig appConfig) {
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.title"));
		this.appConfig = appConfig;
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		// Expects an AprSignatureRequest under "signatureRequest". An origin other than the three
		// handled here only trips an assertion.
		AprSignatureRequest signatureRequest = (AprSignatureRequest) wizardSettings.get("signatureRequest");
		String originType = signatureRequest.getDocumentOrigin();
		if (originType.equals("local")) {
			runFXandWait(() -> {
				guiController.showFileSelectForm();
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.browse"));
			});

			// Holds the outcome that the back or continue button signalled while runFXandWait was
			// waiting.
			if (operationResult == OperationOutcome.PREVOUS) {
				return OperationOutcome.PREVOUS;
			} else if (operationResult == OperationOutcome.NEXT) {
				// The chosen file's path is read back from the label that the file form fills in.
				String filePath = guiController.getSelectedFileLabel().getText();
				FileDocument dssDocument = new FileDocument(filePath);

				wizardSettings.put("dssDocument", dssDocument);

				return OperationOutcome.NEXT;
			} else {
				assert false : "Unexpected get cert operation outcome: " + operationResult;
			}
		} else if (originType.equals("remote")) {
			runFXandWait(() -> {
				guiController.showFileDownloadForm();
				// Ends this wait at once, because showing the download form needs no user input.
				// The next signalEnd replaces the null signalled here.
				signalEnd(null);
			});

			// A document already in the settings is not downloaded again, and the user only
			// confirms with continue.
			Object oldDocument = wizardSettings.get("dssDocument");
			if (oldDocument == null) {
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloading"));
					// Back is disabled while the download runs and is enabled again in the finally
					// block, whether the download succeeds or fails.
					guiController.getBackButton().setDisable(true);
					FileDownloadTask downloadTask = new FileDownloadTask(signatureRequest.getDocumentOriginURL(), appConfig);

					new Thread(downloadTask).start();
					// The result is read in the task's own handlers, which run on the FX thread once the
					// download has ended, so that thread is not held while it lasts.
					downloadTask.setOnSucceeded(event -> {
						DSSDocument downloadedDocument = null;
						try {
							// The download has ended, so get() returns at once.
							downloadedDocument = downloadTask.get();
							if (downloadTask.getException() != null) {
								if (downloadTask.getException() instanceof KDPException) {
									signalEnd(downloadTask.getException());
								} else {
									throw downloadTask.getException();
								}
							}
							signalEnd(downloadedDocument);
						} catch (Throwable e) {
							logger.error("Error while downloading document for signature.", e);
							Throwable toThrow = e;
							// Task.get wraps the task's failure in ExecutionException, so the cause is
							// unwrapped. A KDPException cause is signalled as it is; any other error
							// is signalled wrapped as a KDPException with DOCUMENT_DOWNLOAD_EXCEPTION.
							if (e instanceof ExecutionException) {
								toThrow = e.getCause();
								if (toThrow instanceof KDPException) {
									signalEnd(toThrow);
									return;
								}
							}
							signalEnd(new KDPException(AprOperationStatus.DOCUMENT_DOWNLOAD_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.getfile.error.download") + ExceptionUtils.getRootCauseMessage(toThrow), toThrow));
						} finally {
							guiController.getBackButton().setDisable(false);
							guiController.getFileDownloadProgressbar().setProgress(1d);
						}
					});
					// Failure uses the same handler. For a failed task, get() throws
					// ExecutionException, and the catch block turns that into the signalled
					// exception.
					downloadTask.setOnFailed(downloadTask.getOnSucceeded());
				});
				// The downloaded document or the signalled exception arrives through
				// operationResult. An exception is rethrown to the wizard, and any other result
				// becomes a RuntimeException.
				if (operationResult instanceof Exception) {
					throw (Exception) operationResult;
				} else if (operationResult instanceof DSSDocument) {
					wizardSettings.put("dssDocument", operationResult);
				} else {
					throw new RuntimeException("Error executing document download, unknown operation result: " + operationResult);
				}

				return OperationOutcome.NEXT;
			} else {
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloaded"));
					guiController.getFileDownloadProgressbar().setProgress(1d);
					guiController.getContinueButton().setVisible(true);
					guiController.getContinueButton().setDisable(false);
				});
			}
		} else if (originType.equals("request")) {
			// The document is built only when none is stored yet. Both the data and the name must
			// be present, or the step fails.
			if (wizardSettings.get("dssDocument") == null) {
				if (signatureRequest.getDocumentData() == null) {
					throw new RuntimeException("Document data missing from request");
				}
				if (signatureRequest.getDocumentName() == null) {
					throw new RuntimeException("Document name missing from request");
				}

				DSSDocument dssDocument = new InMemoryDocument(signatureRequest.getDocumentData(), signatureRequest.getDocumentName());
				wizardSettings.put("dssDocument", dssDocument);

				return OperationOutcome.NEXT;
			} else {
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.dataready"));
				});
			}
		} else {
			assert false : "Unrecognized type of document origin: " + originType;
		}

		// Reached by paths that waited on the pane's buttons. The signalled outcome is returned,
		// or null when the result is not an OperationOutcome.
		if (operationResult instanceof OperationOutcome) {
			return (OperationOutcome) operationResult;
		} else {
			return null;
		}
	}

	@Override
	public Pane getGuiPane() {
		// Loaded once and then reused. Both forms start hidden, and RunOperation shows the one
		// that matches the origin.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/GetFilePane.fxml")));
				guiController = loader.getController();

				guiController.getFileDownloadBox().setVisible(false);
				guiController.getFileSelectBox().setVisible(false);

				guiController.setStatusText("");

				// Back and continue end the current wait with PREVOUS or NEXT, which RunOperation
				// then reads from operationResult.
				guiController.getBackButton().setOnAction(e -> {
					signalEnd(OperationOutcome.PREVOUS);
				});
				guiController.getContinueButton().setOnAction(e -> {
					signalEnd(OperationOutcome.NEXT);
				});
			} catch (IOException e) {
				// getGuiPane declares no checked exception, so a load failure is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}
}
