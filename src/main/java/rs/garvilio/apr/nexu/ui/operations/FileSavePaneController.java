/*
 * Controller for the save step's FXML pane: initialize fills localized labels and hides the
 * progress bar, the saved-file box and the continue button until the operation shows them. The
 * open button opens the folder of the path shown in savedToPathLabel and stays disabled until
 * enableOpenInBrowser(true). Status text switches between normal and error styling through the
 * "status-error" style class.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class FileSavePaneController implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(FileSavePaneController.class);

	@FXML
	Label statusLabel;

	@FXML
	Button continueButton;

	@FXML
	ProgressBar uploadProgressBar;

	@FXML
	Pane savedFileBox;

	@FXML
	Label savedToLabel;

	@FXML
	Label savedToPathLabel;

	@FXML
	Button openInBrowserButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		savedToLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.label.savedto"));
		continueButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.button.continue"));
		openInBrowserButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.button.open"));
		uploadProgressBar.setVisible(false);
		savedFileBox.setVisible(false);
		continueButton.setVisible(false);
		// Without Desktop support the button is hidden instead, since opening a folder needs
		// java.awt.Desktop.
		if (Desktop.isDesktopSupported()) {
			openInBrowserButton.setDisable(true);
			openInBrowserButton.setOnAction(event -> {
				// The path comes from the label text, so a label such as "canceled" names no
				// existing file and the click does nothing.
				File savedFile = new File(savedToPathLabel.getText());
				if (savedFile == null || !savedFile.exists()) {
					return;
				}
				try {
					Desktop desktop = java.awt.Desktop.getDesktop();
					// The parent directory is opened, not the file itself.
					desktop.open(savedFile.getParentFile());
				} catch (Exception e) {
					logger.error(
							"Error while trying to open file location in default file browser: " + e.getMessage(), e);
				}
			});
		} else {
			// Java Desktop not supported
			openInBrowserButton.setVisible(false);
		}

	}

	public void setStatusText(String status) {
		// Removes one occurrence of the error class; setErrorStatus adds it at most once, so one
		// removal clears it.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

	public Button getContinueButton() {
		return continueButton;
	}

	public ProgressBar getUploadProgressBar() {
		return uploadProgressBar;
	}

	public void showSaveFileBox() {
		savedFileBox.setVisible(true);
		continueButton.setVisible(true);
	}

	public Label getSavedToPathLabel() {
		return savedToPathLabel;
	}

	public void enableOpenInBrowser(boolean enable) {
		openInBrowserButton.setDisable(!enable);
	}

}
