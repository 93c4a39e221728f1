/*
 * JavaFX controller for a pane where the user picks a local file to work on, with a second area
 * holding a progress bar. The Browse button opens a file chooser; choosing a file shows its
 * absolute path in selectedFileLabel and enables Continue, while cancelling disables Continue.
 * showFileSelectForm and showFileDownloadForm switch which of the two areas is visible. The status
 * label switches between normal and error styling through the "status-error" style class. The
 * getters hand the injected controls to outside code so it can wire handlers and read the chosen
 * path.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class GetFilePaneController implements Initializable {

    /**
     * Injected by FXMLLoader from fx:id attributes of the same names, so these are null until the
     * FXML has been loaded.
     */
    @FXML Label statusLabel;
    @FXML Label selectedFileLabel;
    @FXML Button continueButton;
    @FXML Button backButton;
    @FXML Button fileBrowseButton;
    @FXML ProgressBar fileDownloadProgressbar;
    @FXML VBox fileSelectBox;
    @FXML VBox fileDownloadBox;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // Button texts come from GlobalRBundle rather than the resources argument, so they follow
        // that shared bundle even when the loader was given none.
        fileBrowseButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.button.browse"));
        continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
        backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));
        
        fileBrowseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.browse.title"));

                // find out user previous directory if exists
                if (selectedFileLabel.getText() != null) {
                    // The label holds the last chosen absolute path, so its parent directory is
                    // reused as the starting folder; this is only done when that file still exists
                    // on disk.
                    File preselected = new File(selectedFileLabel.getText());
                    if (preselected != null && preselected.exists()) {
                        fileChooser.setInitialDirectory(preselected.getParentFile());
                    }
                }

                // The owner window is taken from fileSelectBox's scene, so this handler only works
                // once the pane is attached to a shown scene; the dialog returns null when the
                // user cancels.
                File documentFile = fileChooser.showOpenDialog(fileSelectBox.getScene().getWindow());
                if (documentFile != null) {
                    selectedFileLabel.setText(documentFile.getAbsolutePath());
                    continueButton.setDisable(false);
                }
                else {
                    // On cancel Continue is disabled even though the label may still show an
                    // earlier path.
                    continueButton.setDisable(true);
                }
            }
        });
        
    }

    public Label getStatusLabel() {
        return statusLabel;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getFileBrowseButton() {
        return fileBrowseButton;
    }

    public Label getSelectedFileLabel() {
        return selectedFileLabel;
    }

    public ProgressBar getFileDownloadProgressbar() {
        return fileDownloadProgressbar;
    }

    public VBox getFileSelectBox() {
        return fileSelectBox;
    }

    public VBox getFileDownloadBox() {
        return fileDownloadBox;
    }
    
    /**
     * Shows the file selection area with its Continue button and hides the progress area;
     * showFileDownloadForm below does the reverse.
     */
    public void showFileSelectForm() {
        fileSelectBox.setVisible(true);
        fileDownloadBox.setVisible(false);
        continueButton.setVisible(true);
    }
    
    public void showFileDownloadForm() {
        fileSelectBox.setVisible(false);
        fileDownloadBox.setVisible(true);
        continueButton.setVisible(false);
    }
    
    public void setStatusText(String status) {
        // Removing the class when it is absent changes nothing, so this is safe to call in either
        // state.
        statusLabel.getStyleClass().remove("status-error");
        statusLabel.setText(status);
    }
    
    public void setErrorStatus(String status) {
        // A style class list can hold the same class more than once, and remove in setStatusText
        // drops only one entry; checking first keeps a single entry so one removal fully clears
        // the error style.
        if (!statusLabel.getStyleClass().contains("status-error")) {
            statusLabel.getStyleClass().add("status-error");
        }
        
        statusLabel.setText(status);
    }
    
}
