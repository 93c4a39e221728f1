/*
 * Wizard step that signs a document with a key on a signature token and leaves the result for
 * later steps. It reads the shared wizardSettings map: "dssDocument" for the input, "selectedKey"
 * and "signatureToken" for the key, and an optional "signatureRequest" whose parameters override
 * the defaults, then stores the output under "signedDocument". RunOperation first checks that a
 * document exists and is XML or PDF, showing an error on the FX thread otherwise. It then builds
 * baseline-B signature parameters and runs three steps: get the data to sign from the service,
 * sign it on the token, and ask the service to embed the signature. getGuiPane must run before
 * RunOperation because it loads the pane and sets guiController.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.RemoteCertificate;
import eu.europa.esig.dss.RemoteDocument;
import eu.europa.esig.dss.RemoteSignatureParameters;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.signature.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureParameters;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

public class SignDocumentOperation extends WizardOperation<Void> {
    
    private static final Logger logger = LoggerFactory.getLogger(SignDocumentOperation.class);
    
    /**
     * Set only in getGuiPane; RunOperation dereferences it without a check.
     */
    private SignDocumentPaneController guiController;
    /**
     * When true, the Continue button is hidden, so the user cannot confirm this step manually.
     */
    private boolean autocomplete;
    RemoteDocumentSignatureServiceImpl signingService;
    
    public SignDocumentOperation(RemoteDocumentSignatureServiceImpl signingService, boolean doAutocomplete) {        
        
        super();
        
        // Rejected at construction so that RunOperation can call the service without a null check.
        if (signingService == null) {
            throw new RuntimeException("Error, signing service is null");
        }
        
        this.signingService = signingService;
        
        autocomplete = doAutocomplete;                
        
        this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.sign.title"));
    }

    
    @Override
    public OperationOutcome RunOperation() throws Exception {
        
        
        // fetch document object from settings
        DSSDocument dssDocument = (DSSDocument) wizardSettings.get("dssDocument");
        
        if (dssDocument == null) {
            // Shows the error and leaves only Back enabled, so going back is the only action the
            // user has.
            runFXandWait(() -> {
                guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.sign.error.nodocument"));
                guiController.getBackButton().setDisable(false);
                guiController.getContinueButton().setDisable(true);
            });            
            
            // The Back handler wired in getGuiPane passes PREVOUS to signalEnd; any other value of
            // operationResult at this point is treated as an invalid transition and throws.
            if (this.operationResult == OperationOutcome.PREVOUS) {
                return OperationOutcome.PREVOUS;
            }            
            
            throw new RuntimeException("Error, bad transition from gui no document error");
            
        }
        
        MimeType mime = dssDocument.getMimeType();
        
        // The MimeType constants are compared by reference, so only those exact instances pass;
        // everything after this assumes the type is XML or PDF.
        if (mime != MimeType.XML && mime != MimeType.PDF ) {
            runFXandWait(() -> {
                guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.sign.error.badmimetype") + mime.getMimeTypeString());
                guiController.getBackButton().setDisable(false);
                guiController.getContinueButton().setDisable(true);
            });
            
            
            if (this.operationResult == OperationOutcome.PREVOUS) {
                return OperationOutcome.PREVOUS;
            }
            
            throw new RuntimeException("Error, bad transition from gui bad mimetype error");
        }
        
        // show working indicator
        runFXandWait(() -> {
            // show proggress
            getWorkingProperty().setValue(true);        
            // update gui            
            guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.sign.status.signing"));        
            // Both navigation buttons are disabled while signing, so the user cannot leave the
            // step midway.
            guiController.getBackButton().setDisable(true);
            guiController.getContinueButton().setDisable(true);

            // Unlike the error blocks, this one ends the GUI interaction itself with a null
            // outcome instead of waiting for a button.
            signalEnd(null);            
        });
                
        
        // The try also covers the missing-token check below, so that RuntimeException is wrapped
        // in a KDPException by the catch like any other signing failure.
        try {
            
            DSSPrivateKeyEntry selectedKey = (DSSPrivateKeyEntry)wizardSettings.get("selectedKey");           

            SignatureTokenConnection token = (SignatureTokenConnection)wizardSettings.get("signatureToken");
            
            if (token==null) {
                throw new RuntimeException("Signature token connection cannot be found.");
            }
            

            RemoteDocument docToSign = new RemoteDocument(dssDocument);                                     
            
            //
            //  SIGN
            //

            // Preparing signature parameters

            logger.debug("Signing - building signature parameters");

            RemoteSignatureParameters parameters = new RemoteSignatureParameters();
            // These are defaults; a signature request read further down can replace the digest
            // algorithm, level and packaging.
            parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);

            // The mime check above lets only XML and PDF through, so XML gets XAdES baseline B and
            // PDF gets PAdES baseline B.
            if (mime == MimeType.XML) {
                parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
            }
            else {
                parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
            }

            // The signature is placed inside the signed document itself.
            parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);

            //specify the claimed signing date
            BLevelParameters bLevelParams = new BLevelParameters();
            // The claimed signing time is the local clock at this moment, not a time taken from a
            // timestamp service.
            bLevelParams.setSigningDate(new Date());
            parameters.setBLevelParams(bLevelParams);

            //specify signing certificate details

            parameters.setSigningCertificate(new RemoteCertificate(selectedKey.getCertificate().getEncoded())) ;

            // The encryption algorithm must match the key on the token, so it is taken from the
            // selected key and not fixed here.
            parameters.setEncryptionAlgorithm(selectedKey.getEncryptionAlgorithm());                        

            // apply override parameters from the signature request
            AprSignatureRequest sigRequest = (AprSignatureRequest)wizardSettings.get("signatureRequest");
            // Overrides are applied after the defaults so that values from the request take
            // precedence; the certificate chain set below is not affected.
            if (sigRequest != null) {
                overrideSignatureParameters(parameters, sigRequest.getSignatureParameters());
            }   
                        
            // expose ca chain 
            CertificateToken [] certificateChain = selectedKey.getCertificateChain();
            // The chain is only set when the key provides a non-empty one; otherwise the
            // parameters carry the signing certificate alone.
            if (certificateChain != null && certificateChain.length != 0) {
                List<RemoteCertificate> certificateChainList = new ArrayList<RemoteCertificate>();
                for (CertificateToken certificateToken : certificateChain) {
                    certificateChainList.add(new RemoteCertificate(certificateToken.getEncoded()));
                }                
                parameters.setCertificateChain(certificateChainList);
            }            
        
            logger.debug("Signing - building signing service");

            logger.debug("Signing - create data to sign");

            // Step one: the service computes the bytes to be signed from the document and the
            // final parameters.
            ToBeSigned dataToSign = signingService.getDataToSign(docToSign, parameters);

            logger.debug("Signing - signing document digest");

            // Step two: the token signs those bytes with the private key, using the digest
            // algorithm from the parameters, so an overridden digest is honoured here too.
            SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), selectedKey);

            // Step three: the service embeds the signature value into the document, and it must
            // receive the same parameters used in step one.
            DSSDocument signedDocument = signingService.signDocument(docToSign, parameters, signatureValue);

            // fix name in document
            if (signedDocument != null) {
                // The service output is renamed from the input name, so the signed file is clearly
                // marked as signed.
                fixDocumentName(signedDocument, docToSign.getName());
            }
            
            logger.debug("Signing - Document signed.");
            
            // Later wizard steps read the result from this key.
            wizardSettings.put("signedDocument", signedDocument);
                                    
            return OperationOutcome.NEXT;
        }
        catch (Exception e)        
        {
            logger.error("Error while signign document.", e);
            
            // The user-facing message is the localized text followed directly by the cause's
            // message, and the cause is kept for logging.
            throw new KDPException(AprOperationStatus.DOCUMENT_SIGN_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.sign.error.signing")+e.getMessage(), e);
        }
        
    }
    
    /**
     * Builds "<base>-potpisan<extension>" from the original name. For "ugovor.pdf" the last dot is
     * at index 6, giving "ugovor" plus "-potpisan" plus ".pdf", which is "ugovor-potpisan.pdf".
     * For "a.b.c" only the last dot counts, giving "a.b-potpisan.c". A name starting with its only
     * dot, such as ".env", has dotPosition 0, so it is kept whole with no extension:
     * ".env-potpisan". A null or empty name gives "dokument-potpisan".
     */
    private void fixDocumentName(DSSDocument signedDocument, String originalName) {
        StringBuffer finalName = new StringBuffer();
        String extension = "";
        boolean hasName = StringUtils.isNotEmpty(originalName);
        if (hasName) {
            int dotPosition = originalName.lastIndexOf('.');
            if (dotPosition > 0) {
                // has dot trim to dot and extract exstension
                finalName.append(originalName.substring(0, dotPosition));
                if (originalName.length() > dotPosition) {
                    extension = originalName.substring(dotPosition);
                }                
            }
            else {
                // no dot, use original as name 
                finalName.append(originalName);                
            }
        }
        else {
            // no original name, use default name
            finalName.append("dokument");
        }
        finalName.append("-potpisan");
        finalName.append(extension);
        
        signedDocument.setName(finalName.toString());
    }
    
    /**
     * Each field is only overridden when the request gives a non-empty string; empty or null
     * fields keep the value already set.
     */
    private void overrideSignatureParameters(RemoteSignatureParameters parameters, AprSignatureParameters signatureParameters)
    {
        if (signatureParameters == null) {
            return;
        }
        
        // override signature level        
        String levelStr = signatureParameters.getLevel();
        if (levelStr != null && !levelStr.isEmpty()) {
            // The level string is resolved with SignatureLevel.valueByName; any error from the
            // lookup propagates to the catch in RunOperation and is reported as a signing failure.
            SignatureLevel sigLevel = SignatureLevel.valueByName(levelStr);
            parameters.setSignatureLevel(sigLevel);
        }
                
        // override signature package        
        String packageStr = signatureParameters.getPackaging();
        if (packageStr != null && !packageStr.isEmpty()) {
            // Enum.valueOf needs the exact constant name, such as "ENVELOPED"; any other text
            // throws IllegalArgumentException, which ends up as a KDPException.
            SignaturePackaging sigPackaging = SignaturePackaging.valueOf(packageStr);
            parameters.setSignaturePackaging(sigPackaging);
        }
        
        // override digest algo
        String digalgStr = signatureParameters.getDigestAlgo();
        if (digalgStr != null && !digalgStr.isEmpty()) {
            // DigestAlgorithm.forName maps the request's algorithm name to the enum value used
            // both by the service and by token.sign.
            DigestAlgorithm sigDigestAlg = DigestAlgorithm.forName(digalgStr);
            parameters.setDigestAlgorithm(sigDigestAlg);
        }                        
    }

    /**
     * Loads the pane only on the first call and caches it in guiPane; later calls return the same
     * instance and do not rewire handlers.
     */
    @Override
    public Pane getGuiPane() {       
        
        if (guiPane == null) {
            FXMLLoader loader = new FXMLLoader();  
                       
            try {
                // The controller is only available from the loader after load has returned, which
                // is why it is fetched on the next step.
                this.setGuiPane(loader.load(this.getClass().getResourceAsStream("/fxml/apr/SignDocumentPane.fxml")));

                // store gui controller               
                guiController = loader.getController();        
                
                // Autocomplete mode hides Continue, while Back stays wired below.
                guiController.getContinueButton().setVisible(!autocomplete);                                
                        
                // subscribe to button events
                guiController.getBackButton().setOnAction(x -> signalEnd(OperationOutcome.PREVOUS));
                // The button handlers only signal the outcome through signalEnd; they do not move
                // the wizard themselves.
                guiController.getContinueButton().setOnAction(x -> signalEnd(OperationOutcome.NEXT));
            }
            catch (IOException e){
                // A missing or broken FXML resource is turned into an unchecked exception, so
                // callers of getGuiPane do not have to declare IOException.
                throw new RuntimeException(e);
            }                      
        }
        
        return guiPane;
    }    
}
