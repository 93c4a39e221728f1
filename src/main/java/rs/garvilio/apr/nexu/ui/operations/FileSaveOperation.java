/*
 * Stores the signed document from wizardSettings either in a local file the user picks or by
 * uploading it to the URL in the signature request, depending on the request's document
 * destination. RunOperation does dialogs and status updates on the JavaFX thread through
 * runFXandWait and takes back each result through signalEnd and operationResult. guiController is
 * set only by getGuiPane, so that must load the pane, and the pane must sit in a scene, before
 * RunOperation runs. A destination other than "local" or "remote" skips both branches and the step
 * simply returns NEXT.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.FileUploadTask;

/**
 * Wizard step that stores the signed document: it is either saved to a file
 * chosen by the user, or uploaded to the server, based on the setting in the
 * request.
 *
 */
public class FileSaveOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(FileSaveOperation.class);
	
	FileSavePaneController guiController;

	/**
	 * NexU Application config (needed for upload).
	 */
	private AppConfig appConfig;

	/**
	 * Constructor.
	 */
	public FileSaveOperation(AppConfig appConfig) {
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.title"));
		this.appConfig = appConfig;
	}

	/**
	 * Performes the operation - saves the signed file locally or uploads it to
	 * the REST server.
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception {

		// Both entries are cast and used without null checks, so earlier wizard steps must have
		// stored them.
		AprSignatureRequest signatureRequest = (AprSignatureRequest) wizardSettings.get("signatureRequest");
		DSSDocument signedDocument = (DSSDocument) wizardSettings.get("signedDocument");

		if (signatureRequest.getDocumentDestination().equals("local")) {
				
			runFXandWait(() -> {
				guiController.showSaveFileBox();
				guiController.getContinueButton().setVisible(true);
				guiController.setStatusText(
					GlobalRBundle.getBundle().getString("wizard.operation.savefile.title"));

				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(
					GlobalRBundle.getBundle().getString("wizard.operation.savefile.savedialog.title"));
				fileChooser.setInitialFileName(signedDocument.getName());
				File chosenFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());
				
				// A null file means the save dialog was dismissed; OK on the confirmation accepts
				// not saving, any other answer reopens the dialog, so the loop ends only with a
				// chosen file or a confirmed cancel.
				while (chosenFile == null) {
					Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.setTitle(GlobalRBundle.getBundle().getString(
						"wizard.operation.savefile.confirmationpopup.title"));
					alert.setHeaderText(GlobalRBundle.getBundle().getString(
						"wizard.operation.savefile.confirmationpopup.header"));
					alert.setContentText(GlobalRBundle.getBundle().getString(
						"wizard.operation.savefile.confirmationpopup.content"));
					Optional<ButtonType> result = alert.showAndWait();
					if (result.get() == ButtonType.OK) {
						break;
					}
					chosenFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());
				}

				if (chosenFile != null) {
					guiController.enableOpenInBrowser(true);
					guiController.getSavedToPathLabel().setText(chosenFile.getAbsolutePath());
				} else {
					guiController.enableOpenInBrowser(false);
					guiController.getSavedToPathLabel().setText("canceled");
				}
				// The chosen file, or null for a cancelled save, is handed back to the worker
				// thread through operationResult.
				signalEnd(chosenFile);
			});
			
			File destinationFile = (File) operationResult;
			// A cancelled save only shows an error status; the step still returns NEXT.
			if (destinationFile == null){
				runFXandWait(() -> guiController.setErrorStatus(
					GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.canceledsave")));
				
			}else{
				FileOutputStream fos = null;
				InputStream in = null;
				try {
					// FileOutputStream creates or overwrites the chosen file; any failure while
					// opening or copying becomes a KDPException with DOCUMENT_SAVE_EXCEPTION and
					// the underlying message appended.
					fos = new FileOutputStream(destinationFile);
					in = signedDocument.openStream();
					IOUtils.copy(in, fos);
				} catch (Exception e) {
					throw new KDPException(AprOperationStatus.DOCUMENT_SAVE_EXCEPTION, 
						GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.filesave") 
						+ e.getMessage(), e);
				} finally {
					// Both streams are closed, also when the copy fails.
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(fos);
				}
				runFXandWait(() -> guiController.setStatusText(
					GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.saved")));
			}
			
		} else if (signatureRequest.getDocumentDestination().equals("remote")) {
			// This block ends without calling signalEnd itself; the value read back from
			// operationResult comes from the task handler below.
			runFXandWait(() -> {
				guiController.getUploadProgressBar().setVisible(true);
				guiController.getContinueButton().setVisible(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString(
					"wizard.operation.savefile.status.uploading"));

				FileUploadTask uploadTask = new FileUploadTask(
					signatureRequest.getDocumentDestinationURL(), signedDocument, appConfig);

				// The upload runs on its own thread, and its result is read in the task's own handlers,
				// which run on the FX thread once it has ended, so that thread is not held meanwhile.
				new Thread(uploadTask).start();
				// On success get() returns the server response; on failure get() throws an
				// ExecutionException whose cause is the task's exception.
				uploadTask.setOnSucceeded(event -> {
					RestOperationResponse uploadResponse;
					try {
						uploadResponse = uploadTask.get();
						if (uploadTask.getException() != null){
							if (uploadTask.getException() instanceof KDPException)
								signalEnd(uploadTask.getException());
							else
								throw uploadTask.getException();
						}
						signalEnd(uploadResponse);
					} catch (Throwable e) {
						logger.error("Error while uploading signed document.", e);
						Throwable toThrow = e;
						if (e instanceof ExecutionException){
							toThrow = e.getCause();
							// A KDPException cause (the server's refusal) is passed back as it is.
							if (toThrow instanceof KDPException){
								signalEnd(toThrow);
								return;
							}
						}
						// Any other error is wrapped with DOCUMENT_UPLOAD_EXCEPTION and the root
						// cause message, so a refused connection, for example, shows the upload
						// error text followed by that cause's class name and message.
						signalEnd(new KDPException(AprOperationStatus.DOCUMENT_UPLOAD_EXCEPTION, 
							GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.upload") +
							ExceptionUtils.getRootCauseMessage(toThrow),
							toThrow));
						return;
					} finally {
						// The progress bar is set to full whether the upload worked or not.
						guiController.getUploadProgressBar().setProgress(1);
					}
				});
				// Failure reuses the success handler, so both outcomes go through the same get()
				// and error mapping.
				uploadTask.setOnFailed(uploadTask.getOnSucceeded());
			});
			
			// An exception signalled by the handler is rethrown on the worker thread; a response
			// is stored as "uploadResponse" for later steps.
			if (operationResult instanceof Exception){
				throw (Exception)operationResult;
			}else if (operationResult instanceof RestOperationResponse){
				wizardSettings.put("uploadResponse", operationResult);
			}
		}
		return OperationOutcome.NEXT;
	}

	@Override
	public Pane getGuiPane() {
		
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				// Loading fails fast with a RuntimeException if the FXML resource cannot be read.
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/FileSavePane.fxml")));
				guiController = loader.getController();
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}
}
