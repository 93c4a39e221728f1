/*
 * Runs a list of wizard steps in one window, one after another, with a settings map that every
 * step shares. runWizard shows the stage, then for each step inserts its pane and calls
 * RunOperation, moving forward, back or out by the returned outcome, and it closes the stage
 * whatever the result. Each FX change goes through runFXandWait, which blocks the caller until the
 * posted runnable signals, so runWizard must not run on the JavaFX application thread. Errors end
 * in an EXCEPTION outcome with a KDPException stored under "exception" in the settings, and a
 * confirmed window close ends in CANCEL.
 */
package rs.garvilio.apr.nexu.ui.wizard;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.ui.operations.UserCancelException;
import rs.garvilio.apr.nexu.util.WizardIterator;

public class WizardOperationFlow<R> extends GuiOperation {

    public enum WizardOutcome {SUCCESS, EXCEPTION, CANCEL};

    private static final Logger logger = LoggerFactory.getLogger(WizardOperationFlow.class);

    /**
     * Used as the stage title, so setTitle must come before runWizard to change it.
     */
    private String title = "WizardFlow";

    private WizardContainterController wizardGuiController;

    /**
     * Steps in the order addOperation received them.
     */
    private List<WizardOperation<?>> operationList;
    private WizardOperation<?> currentOperation;

    private Map<String, Object> settings = new HashMap<String, Object>();

    private Stage stage;

    public WizardOperationFlow() {
        operationList = new ArrayList<WizardOperation<?>>();
    }

    /**
     * Returns SUCCESS when the last step returns NEXT, CANCEL on a CANCEL outcome or a
     * UserCancelException, and EXCEPTION otherwise.
     */
    public WizardOutcome runWizard() {

        try {
            loadAndShowGUI();

            WizardIterator<WizardOperation<?>> iterator = new WizardIterator<WizardOperation<?>>(operationList.listIterator());
            currentOperation = iterator.next();
            try {
                while(true) {
                    logger.debug("Executing operation \"{}\"", currentOperation.getTitle());
                    insertOperationPane();
                    WizardOperation.OperationOutcome result = currentOperation.RunOperation();
                    logger.debug("Operation result is: " + result);
                    if (result == WizardOperation.OperationOutcome.NEXT) {
                        // NEXT on the last step ends the loop, which yields SUCCESS.
                        if (iterator.hasNext()) {
                            currentOperation = iterator.next();
                        } else {
                            break;
                        }
                    } else if (result == WizardOperation.OperationOutcome.PREVOUS) {
                        currentOperation = iterator.previous();
                    } else if (result == WizardOperation.OperationOutcome.CANCEL) {
                        logger.debug("User canceled wizard.");
                        return WizardOutcome.CANCEL;
                    } else {
                        assert false;
                    }
                }
            } catch (Exception ex) {
                // Errors other than KDP and cancel exceptions are wrapped, with the failing step's
                // title appended in brackets to the message.
                if ((ex instanceof KDPException) || (ex instanceof UserCancelException)) {
                    throw ex;
                } else {
                    throw new KDPException(AprOperationStatus.SIGNATURE_WIZARD_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.exception.message") + "[" + currentOperation.getTitle() + "]", ex);
                }
            }
        } catch (UserCancelException uc) {
            logger.debug("User forced wizard cancel.");
            return WizardOutcome.CANCEL;
        } catch (KDPException kdpe) {
            logger.error("KDP error fired during wizard execution.");
            settings.put("exception", kdpe);
            return WizardOutcome.EXCEPTION;
        } catch (Exception e) {
            logger.error("Error during wizard execution.", e);
            settings.put("exception", new KDPException(AprOperationStatus.SIGNATURE_WIZARD_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.exception.message"), e));
            return WizardOutcome.EXCEPTION;
        } finally {
            // Runs on every outcome, including the early returns; a failure here is only logged
            // and does not change the outcome.
            try {
                closeGUI();
            } catch (Exception e) {
                logger.error("Error while closing wizard gui.", e);
            }
        }

        return WizardOutcome.SUCCESS;

    }

    private void loadAndShowGUI() throws Exception{
        logger.debug("Creating wizard stage");
        // Blocks until the stage is shown; on a creation error signalEnd still runs in finally so
        // the caller is not left waiting, and the error is thrown here, so the wizard ends with it.
        Exception[] creationError = new Exception[1];
        runFXandWait(() -> {
            try {
                stage = new Stage();
                stage.getIcons().add(new Image("/images/icon.png"));
                stage.setTitle(getTitle());

                // The close request is always consumed, so the window stays open; on Yes the
                // current step is signalled with a UserCancelException, which its pending wait
                // rethrows, ending the wizard with CANCEL.
                stage.setOnCloseRequest(windowEvent -> {
                    windowEvent.consume();
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.initModality(Modality.WINDOW_MODAL);
                        alert.initOwner(stage);
                        alert.setTitle(GlobalRBundle.getBundle().getString("alert.confirmation.title"));
                        alert.setHeaderText(GlobalRBundle.getBundle().getString("wizard.signature.close.confirmation.header"));
                        ButtonType buttonTypeOk = new ButtonType(GlobalRBundle.getBundle().getString("button.yes.label"), ButtonBar.ButtonData.OK_DONE);
                        ButtonType buttonTypeCancel = new ButtonType(GlobalRBundle.getBundle().getString("button.no.label"), ButtonBar.ButtonData.CANCEL_CLOSE);
                        alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.get() == buttonTypeOk) {
                            currentOperation.signalEnd(new UserCancelException("User Cancel"));
                        }
                });

                URL location = getClass().getResource("/fxml/apr/WizardContainer.fxml");
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(location);

                BorderPane wizardGuiContainer = loader.load();
                wizardGuiController = loader.getController();
                Scene scene = new Scene(wizardGuiContainer);
                stage.setScene(scene);

                // Removing before adding leaves the style class on the container exactly once.
                wizardGuiContainer.getStyleClass().remove("wizard-container");
                wizardGuiContainer.getStyleClass().add("wizard-container");

                stage.show();
                stage.toFront();
                stage.requestFocus();
            } catch (Exception e) {
                logger.error("Error during wizard window creation.", e);
                creationError[0] = e;
                return;
            } finally {
                signalEnd(null);
            }
        });
        if (creationError[0] != null) {
            throw creationError[0];
        }
    }

    /**
     * Hides the stage if one was shown; signalEnd in finally releases the waiting thread even if
     * hiding fails.
     */
    private void closeGUI() throws InterruptedException {
        logger.debug("Closing wizard stage.");
        runFXandWait(() -> {
            try {
                if(stage != null) {
                    stage.hide();
                    stage = null;
                }
            } catch (Exception e) {
                logger.error("Error during wizard destruction.", e);
                return;
            } finally {
                signalEnd(null);
            }

        });
    }

    /**
     * The step's getGuiPane is first called here and may load its pane lazily; errors are logged
     * and swallowed, so RunOperation still runs.
     */
    private void insertOperationPane() throws InterruptedException {
        runFXandWait(() -> {
            try {
                wizardGuiController.setOperationPane(currentOperation.getGuiPane());
                wizardGuiController.setTitleText(currentOperation.getTitle());
                wizardGuiController.rebindOperationWorking(currentOperation.getWorkingProperty());
            } catch (Exception e) {
                logger.error("Error while setting operation gui.", e);
                return;
            } finally {
                signalEnd(null);
            }
        });
    }

    /**
     * Each step receives the same settings map; call this before runWizard, in the order the steps
     * should run.
     */
    public void addOperation(WizardOperation<?> operation) {
        operation.setWizardSettings(settings);
        operationList.add(operation);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * After runWizard this holds the values the steps stored and, on EXCEPTION, the KDPException
     * under "exception".
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

}
