/*
 * Wizard step that has the user pick a token type and either a PKCS#11 library with a slot or the
 * MSCAPI store, and leaves the matching signature token connection in the shared wizard settings.
 * On its first run it pre-selects a token type whose known ATR matches a detected card, or else
 * the first type in the list. It then blocks the wizard thread until the load-certificates button
 * signals, checks the PKCS#11 input, and loops back with an error status on bad input. A
 * connection stored earlier under "signatureToken" is closed before it is replaced, and user
 * settings are saved before the step returns NEXT.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.smartcard.DetectedCard;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.ui.UIPasswordCallback;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

public class TokenTypeSelectOperation extends WizardOperation<Void>{

    private static final Logger logger = LoggerFactory.getLogger(TokenTypeSelectOperation.class);

    /**
     * Candidate token types, never null because the constructor rejects null, and searched in list
     * order for an ATR match.
     */
    private List<TokenTypeDescriptor> tokenTypes;
    /**
     * Null until the first run fills it; when the wizard comes back to this step, a non-null value
     * skips card matching and combo refilling.
     */
    private TokenTypeDescriptor selectedTokenType = null;

    private TokenTypePaneController guiController;
    /**
     * Passed to the pane controller to show or hide the MSCAPI option.
     */
    private boolean mscapiPlatformSupported;
    /**
     * The same object the pane controller receives; it is saved once a choice is accepted.
     */
    private AprUserSettings userSettingsDB;

    public TokenTypeSelectOperation(List<TokenTypeDescriptor> tokenTypes, AprUserSettings userSettings, boolean mscapiSupported) {
        if (tokenTypes == null) throw new IllegalArgumentException("Token type list can not be NULL");
        this.tokenTypes = tokenTypes;
        this.userSettingsDB = userSettings;
        this.mscapiPlatformSupported = mscapiSupported;
        setTitle(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.title"));
    }

    @Override
    public OperationOutcome RunOperation() throws Exception {

        // First run only: the pane is locked and the working flag raised while card ATRs are
        // matched, then the combo is filled and the pane unlocked.
        if (selectedTokenType == null) {
            runFXandWait(() -> {
                getGuiPane().setDisable(true);
                getWorkingProperty().setValue(true);
                signalEnd(null);
            });

            // Matching runs on the wizard thread, outside the posted FX runnables.
            selectedTokenType = findTokenForDetectedCard();

            runFXandWait(() -> {
                guiController.setComboBoxItems(tokenTypes);
                if (selectedTokenType != null) {
                    guiController.selectTokenType(selectedTokenType);
                } else {
                    // No card matched, so the first listed type becomes the default selection.
                    guiController.getTokenTypeCombo().getSelectionModel().selectFirst();
                    selectedTokenType = guiController.getTokenTypeCombo().getSelectionModel().getSelectedItem();
                }
                guiController.selectApi(false);

                getGuiPane().setDisable(false);
                getWorkingProperty().setValue(false);
                signalEnd(null);
            });
        }

        // Runs on every visit; on a return visit the load button handler last left the pane
        // disabled and working, so this unlocks it.
        runFXandWait(() -> {
            getGuiPane().setDisable(false);
            getWorkingProperty().setValue(false);
            signalEnd(null);
        });

        // Repeats until the input is usable; each rejected input unlocks the pane with an error
        // status and waits for the next button press.
        while (true) {
            // Blocks until the load certificates button signals the end
            runFXandWait(() -> {
            });
            // The user may have changed the combo, so the selection is read again after each
            // press.
            selectedTokenType = guiController.getSelectedToken();
            if (guiController.isPkcsSelected()) {
                String selectedPkcsLibPath = guiController.getPkcsLibPath();
                String selectedPkcsSlotText = guiController.getPkcsSlot();
                File pkcsLibFile = new File(selectedPkcsLibPath);
                // The library path must name an existing file, otherwise no token is built.
                if ((pkcsLibFile == null) || !(pkcsLibFile.exists())) {
                    runFXandWait(() -> {
                        getGuiPane().setDisable(false);
                        getWorkingProperty().setValue(false);
                        guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.badFile"));
                        signalEnd(null);
                    });
                    continue;
                }
                // isNumeric accepts digits only, so negative or signed slots are rejected, and a
                // number past the int range, which toInt gives as -1, is rejected before parseInt.
                if (StringUtils.isBlank(selectedPkcsSlotText) || !StringUtils.isNumeric(selectedPkcsSlotText)
                        || NumberUtils.toInt(selectedPkcsSlotText, -1) < 0) {
                    runFXandWait(() -> {
                        getGuiPane().setDisable(false);
                        getWorkingProperty().setValue(false);
                        guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.badSlot"));
                        signalEnd(null);
                    });
                    continue;
                }
                int selectedPkcsSlot = Integer.parseInt(selectedPkcsSlotText);

                // A token left by an earlier visit is closed and dropped before the new one is
                // stored.
                SignatureTokenConnection tokenC = (SignatureTokenConnection)wizardSettings.get("signatureToken");
                if (tokenC != null) {
                    tokenC.close();
                    wizardSettings.remove("signatureToken");
                }

                Pkcs11SignatureToken newToken = new Pkcs11SignatureToken(selectedPkcsLibPath, new UIPasswordCallback(), selectedPkcsSlot);
                // The chosen type is stored only once the input has passed, together with the new
                // token.
                wizardSettings.put("selectedTokenType", selectedTokenType);
                wizardSettings.put("signatureToken", newToken);
                break;
            } else {
                // An existing MSCAPI token is kept as is; any other stored token is closed and
                // replaced by a new MSCAPI token.
                if (!wizardSettings.containsKey("signatureToken")) {
                    wizardSettings.put("signatureToken", new MSCAPISignatureToken());
                } else {
                    SignatureTokenConnection tokenC = (SignatureTokenConnection)wizardSettings.get("signatureToken");
                    if ((tokenC == null) || !(tokenC instanceof MSCAPISignatureToken)) {
                        if (tokenC != null) {
                            tokenC.close();
                        }
                        wizardSettings.put("signatureToken", new MSCAPISignatureToken());
                    }
                }
                wizardSettings.put("selectedTokenType", selectedTokenType);
                break;
            }
        }

        logger.debug("Saving user settings.");
        userSettingsDB.save();

        return OperationOutcome.NEXT;
    }

    /**
     * Returns the first token type, in list order, that lists the ATR of a detected card, checking
     * cards in the order stored under "detectedCards"; it returns null when that entry is absent
     * or nothing matches. For example, with cards [A, B], T1 knowing B and T2 knowing A, card A is
     * checked first and T2 is returned. Elements must be DetectedCard instances, and ATRs are
     * compared exactly.
     */
    private TokenTypeDescriptor findTokenForDetectedCard() {
        List<?> detectedCards = (List<?>)wizardSettings.get("detectedCards");
        if (detectedCards != null) {
            for (Object nextCard : detectedCards) {
                String nextATR = ((DetectedCard)nextCard).getAtr();
                for (TokenTypeDescriptor nextTokenType : tokenTypes) {
                    List<String> knownATRList = nextTokenType.getKnownATRs();
                    for (String knownATR : knownATRList) {
                        if (nextATR.equals(knownATR)){
                            return nextTokenType;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads the pane from FXML on the first call and caches it; the flow's insertOperationPane
     * calls this before RunOperation, so guiController is set by the time it is used. The load
     * button handler locks the pane and calls signalEnd, which releases the empty wait in
     * RunOperation. A failed load surfaces as a RuntimeException.
     */
    @Override
    public Pane getGuiPane() {
        if (guiPane == null) {
            FXMLLoader loader = new FXMLLoader();
            try {
                setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/TokenTypeSelectionPane.fxml")));
                guiController = loader.getController();
                guiController.setUserSettingsDB(userSettingsDB);
                guiController.setMscapiVisible(mscapiPlatformSupported);
                guiController.getLoadCertificatesButton().setOnAction((event) -> {
                    getGuiPane().setDisable(true);
                    getWorkingProperty().setValue(true);
                    signalEnd(null);
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return guiPane;
    }
}
