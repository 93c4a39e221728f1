/*
 * JavaFX controller for the signing pane. It sets localized Back and Continue labels from
 * GlobalRBundle and exposes both buttons for the signing step to wire. The status label switches
 * between normal and error styling by adding or removing the "status-error" style class.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class SignDocumentPaneController implements Initializable {

    @FXML Label statusLabel;
    @FXML Button continueButton;
    @FXML Button backButton;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
        backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));
        
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public Button getBackButton() {
        return backButton;
    }
    
    public void setStatusText(String status) {
        statusLabel.getStyleClass().remove("status-error");
        statusLabel.setText(status);
    }
    
    public void setErrorStatus(String status) {
        // The check keeps the class from being added twice, so the single remove in setStatusText
        // always clears the error style.
        if (!statusLabel.getStyleClass().contains("status-error")) {
            statusLabel.getStyleClass().add("status-error");
        }
        
        statusLabel.setText(status);
    }
}
