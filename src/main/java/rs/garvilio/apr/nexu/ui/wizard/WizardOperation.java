/*
 * Base class for one wizard step: it holds the step's pane, title, working flag and the settings
 * map that all steps share, and subclasses implement RunOperation to drive their pane and report
 * where the wizard goes next.
 */
package rs.garvilio.apr.nexu.ui.wizard;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;

public abstract class WizardOperation<R> extends GuiOperation {

    public enum OperationOutcome {NEXT, PREVOUS, CANCEL};

    protected Pane guiPane = null;
    private String title;
    /**
     * Set by the flow's addOperation; steps pass results such as the signature token to later
     * steps through it.
     */
    protected Map<String, Object> wizardSettings;
    private BooleanProperty workingProperty = new SimpleBooleanProperty();

    public WizardOperation() {}

    public void initialOperation() {

    }

    public abstract OperationOutcome RunOperation() throws Exception;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Pane getGuiPane() {
        return guiPane;
    }

    public void setGuiPane(Pane guiPane) {
        this.guiPane = guiPane;
    }

    public void setWizardSettings(Map<String, Object> wizardSettings) {
        this.wizardSettings = wizardSettings;
    }

    public BooleanProperty getWorkingProperty() {
        return workingProperty;
    }

}
