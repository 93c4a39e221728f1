/*
 * Loads the private keys of the token held in wizardSettings, lists them, validates each one and
 * lets the user pick one for signing. RunOperation runs on a worker thread and passes every UI
 * change through runFXandWait; the back and continue handlers wired in getGuiPane supply the
 * PREVOUS and NEXT outcomes it then reads from operationResult. guiController is set only by
 * getGuiPane, so the pane must be loaded before RunOperation. A load failure is turned into a
 * readable message by assessErrorCause and leaves only the back button enabled.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.smartcard.validation.CommonCertificateValidator;
import rs.garvilio.apr.nexu.smartcard.validation.PostaCertificateValidator;
import rs.garvilio.apr.nexu.smartcard.validation.QualifiedCertificateValidator;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Gets the keys (certificates) of the connected token <br>
 * Then calls a certificate validator to list them validated and
 * expired </br>
 * Allows the user to select the key for signing
 *
 */
public class GetCertificateOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(GetCertificateOperation.class);
	
	private GetCertificatePaneController guiController;

	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;

	private OCSPSource ocspSource;
	private CRLSource crlSource;

	/**
	 * Constructor.
	 *
	 * @param validationContextMap
	 *            Validation contexts per certification authority.
	 * @param ocspSource
	 *            OCSP source used for validation.
	 * @param crlSource
	 *            CRL source used for validation.
	 */
	public GetCertificateOperation(Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap,
			OCSPSource ocspSource, CRLSource crlSource) {
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
		this.validationContextMap = validationContextMap;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.title"));
	}

	/**
	 * Loads the keys, constructs and executes a certificate validator. <br>
	 * Used for loading of keys in a separate thread.
	 *
	 */
	@Override
	public OperationOutcome RunOperation()
			throws Exception {
		
		// Before loading, the list is cleared and back, continue and the certificate pane are
		// turned off, so entries from an earlier run are gone.
		runFXandWait(() -> {
			getWorkingProperty().setValue(true);
			guiController.setCertificatePaneVisible(false);
			guiController.setBackEnabled(false);
			guiController.setContinueEnabled(false);
			guiController.resetCertificateList();
			guiController.setStatusText(
				GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.loadingcertificates"));
			signalEnd(null);
		});

		SignatureTokenConnection tokenConnection = (SignatureTokenConnection) wizardSettings.get("signatureToken");
		TokenTypeDescriptor tokenType = (TokenTypeDescriptor) wizardSettings.get("selectedTokenType");
		// Both the token type and the connection must have been stored by earlier steps; the token
		// type picks the validator below.
		if (tokenType == null) {
			throw new RuntimeException("Error, no token type selected.");
		}
		if (tokenConnection == null) {
			throw new RuntimeException("Error, token connection NULL");
		}

		logger.debug("Loading certificates...");
		List<DSSPrivateKeyEntry> keys = null;
		try {
			keys = tokenConnection.getKeys();
		} catch (Exception e) {
			logger.error("Error loading certificates.", e);
			// The message is built on the worker thread so the lambda only captures a final
			// string.
			String errorMsg = assessErrorCause(e);
			// No signalEnd here: the outcome read next comes from a button handler, and with only
			// back enabled PREVOUS is the expected value.
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setBackEnabled(true);
				guiController.setErrorStatus(
					GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.erroloading") + errorMsg);
			});
			
			if (operationResult == OperationOutcome.PREVOUS)
				return OperationOutcome.PREVOUS;
			assert false : "From loading error you can only go backwards, unexpected outcome: " + operationResult;
		}

		// Null or empty key lists take the nokeys branch, which shows an error and then reads the
		// button outcome the same way.
		if (keys != null && !keys.isEmpty()) {
			runFXandWait(() -> {
				guiController.setStatusText(
					GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.validating"));
				guiController.setCertificatePaneVisible(true);
				guiController.disableCertificateList(true);
				signalEnd(null);
			});
			// Keys are handled in two passes: all are added unvalidated first so the whole list
			// shows at once, then each is validated and re-added to refresh its entry; three keys
			// give three addCertificate calls followed by three validate and reAdd calls.
			List<ValidatedKeyEntry> preValidatedList = new ArrayList<>();
			QualifiedCertificateValidator validator;
			
			// POSTA tokens get the POSTA-specific validator; every other authority uses the common
			// one with the validation context stored under the token type's id.
			if (tokenType.getId() == SerbianCertificationAuthority.POSTA){
				validator =
					new PostaCertificateValidator(
						validationContextMap.get(SerbianCertificationAuthority.POSTA), ocspSource, crlSource);		
			} else {
				validator = new CommonCertificateValidator(
					validationContextMap.get(tokenType.getId()), ocspSource, crlSource);
			}
			
			if (keys != null) {
				for (DSSPrivateKeyEntry nextKey : keys) {
					ValidatedKeyEntry toValidate = new ValidatedKeyEntry(nextKey);
					preValidatedList.add(toValidate);
					runFXandWait(() -> {
						guiController.addCertificate(toValidate);					
						signalEnd(null);
					});
				}

				for (ValidatedKeyEntry nextKey : preValidatedList) {
					validator.validateKey(nextKey);
					runFXandWait(() -> {
						guiController.reAdd(nextKey);				
						signalEnd(null);
					});
				}
			}
			runFXandWait(() -> {
				getWorkingProperty().setValue(true);
				guiController.setBackEnabled(true);
				guiController.setContinueEnabled(false);
				// The status depends on whether validation left any valid entry in the list;
				// without one an error status is shown but the list is still enabled.
				if (guiController.hasValidInList()) {
					guiController.setStatusText(GlobalRBundle.getBundle()
							.getString("wizard.operation.keyload.status.selectcert"));
				} else {
					guiController.setErrorStatus(
						GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.novalid"));
				}
				guiController.disableCertificateList(false);
				getWorkingProperty().setValue(false);
			});
		} else {
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setBackEnabled(true);
				guiController.setErrorStatus(
					GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.nokeys"));
			});
		}
		
		// The last UI block above does not call signalEnd, so the outcome read here comes from the
		// back or continue handler.
		if (operationResult == OperationOutcome.PREVOUS)
			return OperationOutcome.PREVOUS;
		
		if (operationResult == OperationOutcome.NEXT) {
			ValidatedKeyEntry selectedKey = guiController.getSelectedKey();
			if (selectedKey == null) {
				throw new RuntimeException("Error, selected key null");
			} else {
				// The wrapped DSS private key entry, not the validation wrapper, is stored as
				// "selectedKey".
				wizardSettings.put("selectedKey", selectedKey.getPrivateKey());
				return OperationOutcome.NEXT;
			}
		}	
		
		assert false : "Unexpected get cert operation outcome: " + operationResult;
		return null;
	}


	@Override
	public Pane getGuiPane() {
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/GetCertificatePane.fxml")));
				guiController = loader.getController();
				guiController.getBackButton().setOnAction(event -> signalEnd(OperationOutcome.PREVOUS));
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}

	/**
	 * Builds a user-readable description of a key loading failure from its root cause.
	 */
	private String assessErrorCause(Throwable exception) {
		// Without a cause chain getRootCause gives null, so the exception itself is inspected.
		Throwable rootExc = ExceptionUtils.getRootCause(exception);
		rootExc = rootExc == null ? exception : rootExc;
		if (rootExc instanceof PKCS11Exception) {
			// PKCS#11 errors are matched by the return code name in their message; a code
			// containing CKR_PIN, such as CKR_PIN_INCORRECT, gives the PIN text followed by the
			// raw message in parentheses. Other PKCS11Exception codes fall through to the generic
			// form.
			if (rootExc.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
				return GlobalRBundle.getBundle().getString("exception.keyload.tokennotrecognized");
			}
			if (rootExc.getMessage().contains("CKR_PIN")) {
				return GlobalRBundle.getBundle().getString("exception.keyload.pinerror") + " (" + rootExc.getMessage()
						+ ")";
			}
		} else if (rootExc instanceof NoSuchAlgorithmException) {
			return GlobalRBundle.getBundle().getString("exception.keyload.notapkcs11");
		} else if (rootExc instanceof IOException) {
			return GlobalRBundle.getBundle().getString("exception.keyload.invalidlib");
		} else if (rootExc instanceof ProviderException && rootExc.getMessage() != null
				&& rootExc.getMessage().contains("slotListIndex")) {
			return GlobalRBundle.getBundle().getString("exception.keyload.badslot") + " (" + rootExc.getMessage() + ")";
		}
		// Any unmatched cause is shown as its class and message in parentheses.
		return "(" + rootExc.toString() + ")";
	}

}
