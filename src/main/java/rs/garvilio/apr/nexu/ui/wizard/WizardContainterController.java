/*
 * FXML controller of the wizard window: the flow places each step's pane in the center of the
 * border pane, shows the step's title, and ties the progress indicator to that step's working
 * flag.
 */
package rs.garvilio.apr.nexu.ui.wizard;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class WizardContainterController implements Initializable {

    @FXML
    BorderPane wizardGuiContainer;

    @FXML
    Label titleLabel;

    @FXML
    ProgressIndicator progresIndicator;

    public WizardContainterController() { }

    public void initialize(URL url, ResourceBundle resourceBundle) {
    }

    /**
     * An incoming pane takes the outgoing pane's current width and height as its preferred size;
     * the first pane keeps its own.
     */
    public void setOperationPane(Pane newPane) {
        Pane oldPane = (Pane)wizardGuiContainer.getCenter();
        if(oldPane != null) {
            newPane.setPrefSize(oldPane.getWidth(), oldPane.getHeight());
            wizardGuiContainer.setCenter(null);
            oldPane = null;
        }
        wizardGuiContainer.setCenter(newPane);
        wizardGuiContainer.requestLayout();
        newPane.requestLayout();
    }

    /**
     * Visibility follows only the current step's working flag.
     */
    public void rebindOperationWorking(BooleanProperty workingProp) {
        progresIndicator.visibleProperty().unbind();
        progresIndicator.visibleProperty().bind(workingProp);
    }

    public void setTitleText(String newTitle) {
        titleLabel.setText(newTitle);
    }

    public ProgressIndicator getProgresIndicator() {
        return progresIndicator;
    }

}
