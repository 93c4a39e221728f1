/*
 * Finds connected smart cards for the wizard and, when none is found, asks the user on the JavaFX
 * thread whether to retry, go on without cards or quit. RunOperation runs detection on its own
 * thread and does UI work through runFXandWait, reading the user's choice back from
 * operationResult after signalEnd stores it. Found cards go into wizardSettings under
 * "detectedCards".
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.smartcard.DetectedCard;
import rs.garvilio.apr.nexu.smartcard.SmartcardDetector;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

/**
 * Detects connected smart card <br>
 * Includes a dialog with "Detect again" button
 *
 */
public class DetectCardOperation extends WizardOperation<Void> {

	private SmartcardDetector detector;


	/**
	 * Constructor.
	 */
	public DetectCardOperation() {
		detector = new SmartcardDetector();
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.carddetect.title"));
	}

	@Override
	public void initialOperation() {
	}

	/**
	 * Detects cards, asking the user to retry, continue or quit when none is found.
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception {
		// Loops while the alert's answer is "retry"; a non-empty detection returns NEXT straight
		// away, so the loop condition is only reached after an alert has been answered.
		do {
			runFXandWait(() -> {
				getWorkingProperty().setValue(true);
				signalEnd(null);
			});
			List<DetectedCard> detectedList = detector.detectCards();

			if (!detectedList.isEmpty()) {
				// Cards are stored only when the list is non-empty, so a later step that finds
				// "detectedCards" sees at least one card.
				wizardSettings.put("detectedCards", detectedList);
				return OperationOutcome.NEXT;
			} else {
				runFXandWait(() -> {
					getWorkingProperty().setValue(false);
					Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.initModality(Modality.WINDOW_MODAL);
					alert.initOwner(this.getGuiPane().getScene().getWindow());
					alert.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.title"));
					alert.setHeaderText(GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.header"));
					alert.setContentText(
							GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.content"));

					ButtonType buttonTypeRetry = new ButtonType(
							GlobalRBundle.getBundle().getString("wizard.operation.alert.tryagain"));
					ButtonType buttonTypeContinue = new ButtonType(
							GlobalRBundle.getBundle().getString("wizard.operation.alert.continue"));
					ButtonType buttonTypeCancel = new ButtonType(
							GlobalRBundle.getBundle().getString("wizard.operation.alert.quit"));
					alert.getButtonTypes().setAll(buttonTypeRetry, buttonTypeContinue, buttonTypeCancel);
					alert.setWidth(300);
					Optional<ButtonType> result = alert.showAndWait();
					// Closing the alert without a button gives an empty Optional, whose get()
					// throws, so that case counts as quitting.
					String ret = "";
					try {
						if (result.get() == buttonTypeRetry) {
							ret = "retry";
						} else if (result.get() == buttonTypeContinue) {
							ret = "continue";
						} else if (result.get() == buttonTypeCancel) {
							ret = "cancel";
						}
					} catch (NoSuchElementException e) { // if here - canceled
						ret = "cancel";
					}
					signalEnd(ret);
				});
			}
		} while (((String) operationResult).equals("retry"));

		// Continue gives NEXT even though no "detectedCards" entry was stored; quit or a closed
		// alert gives CANCEL.
		if (((String) operationResult).equals("continue"))
			return OperationOutcome.NEXT;
		return OperationOutcome.CANCEL;
	}

	@Override
	public Pane getGuiPane() {
		// The pane is created empty on first use and reused after that.
		if (guiPane == null) {
			guiPane = new Pane();
		}
		return guiPane;
	}

}
