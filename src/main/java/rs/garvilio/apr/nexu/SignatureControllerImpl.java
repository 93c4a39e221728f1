/*
 * Builds and runs the document-signing wizard and prepares the data it is built from.
 * initTokenConnections fills the token type list from the CA database, initValidationContext fills
 * the per-CA validation contexts from the trust datastore, and setupDataLoaders creates the OCSP
 * and CRL sources. buildDocumentSignatureWizard passes these fields to the wizard operations as
 * they stand, so they should be filled first; otherwise the sources are null. signDocumentWizard
 * is synchronized, so one controller runs one wizard at a time. It turns the wizard outcome and
 * the wizard's shared settings map into a response, a thrown exception or null.
 */
package rs.garvilio.apr.nexu;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.Protocol;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyDao;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.x509.CertificateSourceType;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.EnvironmentInfo;
import lu.nowina.nexu.api.OS;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.api.SignatureController;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityToken;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TokenConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TrustEntity;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.ui.operations.DetectCardOperation;
import rs.garvilio.apr.nexu.ui.operations.FileSaveOperation;
import rs.garvilio.apr.nexu.ui.operations.GetCertificateOperation;
import rs.garvilio.apr.nexu.ui.operations.GetFileOperation;
import rs.garvilio.apr.nexu.ui.operations.SignDocumentOperation;
import rs.garvilio.apr.nexu.ui.operations.TokenTypeSelectOperation;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperationFlow;

public class SignatureControllerImpl implements SignatureController {

	private static final Logger logger = LoggerFactory.getLogger(SignatureControllerImpl.class);

	private Double caDatabaseVersion;

	private List<TokenTypeDescriptor> tokenTypeList;

	private Double trustStoreVersion;
	
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;
	
	private OCSPSource ocspSource;
	
	private CRLSource crlSource;
	
	private RemoteDocumentSignatureServiceImpl signingService;
	
	/**
	 * Package-private; it becomes true only when initTokenConnections sees Windows, and is passed
	 * on to the token type selection step.
	 */
	boolean mscapiAvailable = false;
	
	private AprUserSettings userSettingsDB;
	
	private AppConfig appConfig;
	

	public SignatureControllerImpl(AppConfig appConfig, AprUserSettings userSettings) {
		super();
		this.tokenTypeList = new ArrayList<TokenTypeDescriptor>();
		this.validationContextMap = new HashMap<>();
		this.userSettingsDB = userSettings;
		this.appConfig = appConfig;
	}
	

	@Override
	public void setupDataLoaders() {
		
		logger.debug("Building online revocation data sources...");
		
		CommonsDataLoader webDataLoader = new CommonsDataLoader();
		OCSPDataLoader webOCSPLoader = new OCSPDataLoader();
		
		// Without a config, both loaders get no proxy preference manager; with one, the CRL and
		// OCSP loaders share a single manager backed by the config.
		if (appConfig!=null) {
			ProxyPreferenceManager proxyManager = new ProxyPreferenceManager();
			ProxyDao proxyDAO = new AppConfigProxyDao(this.appConfig);
			proxyManager.setProxyDao(proxyDAO);			
			webDataLoader.setProxyPreferenceManager(proxyManager);
			webOCSPLoader.setProxyPreferenceManager(proxyManager);
		}
		
		// CRL downloads prefer plain HTTP distribution points.
		crlSource = new OnlineCRLSource(webDataLoader);
		((OnlineCRLSource)crlSource).setPreferredProtocol(Protocol.HTTP);
		
		ocspSource = new OnlineOCSPSource();
		((OnlineOCSPSource)ocspSource).setDataLoader(webOCSPLoader);
		
		logger.debug("^ Build Finished....");
		
	}
	
	
	public void initTokenConnections(CertificateAuthorityTokenDB caDatabase,
										EnvironmentInfo platform) {	
		logger.debug("Constructing token connections for detected platform.");
		caDatabaseVersion = caDatabase.getVersion();		
		// Recomputed on every call from the detected OS.
		mscapiAvailable = platform.getOs() == OS.WINDOWS;		
		
		// Entries are appended to tokenTypeList, which is never cleared here, so a second call
		// adds a second full set.
		for (CertificateAuthorityToken caToken:caDatabase.getCertificateAuthorities()) {
			
			TokenTypeDescriptor newToken = new TokenTypeDescriptor(caToken.getId(), caToken.getAlias());
			List<Pkcs11ConnectionInfo> tokenConnections = new ArrayList<>();
			
			newToken.setKnownATRs(caToken.getKnownATRs());
			// Starts with an empty list, so a token with no matching platform ends up with an
			// empty connection list rather than null.
			newToken.setPkcs11TokenConnections(tokenConnections);
			
			// Setting up PKCS11 connections
			if (platform.getOs()!=OS.NOT_RECOGNIZED) {
										
				// Find the platform we need
				TokenConnectionInfo tokenConnection = null;
				// The first platform entry whose family equals the OS wins; later entries of the
				// same family are ignored.
				for (TokenConnectionInfo nextTokenInfo:caToken.getTokenPlatforms()) {
					if (nextTokenInfo.getFamily()==platform.getOs()) {
						tokenConnection = nextTokenInfo;
						break;
					}
				}
				
				// If we have found some platform
				if (tokenConnection!=null) {				
					TokenConnectionInfo specificToken = null;
									
					// Check for possible specific system, replace
					if (tokenConnection.getSpecificPlatformList()!=null) {
						for (TokenConnectionInfo nextSpecificToken:
							tokenConnection.getSpecificPlatformList()) {
							// The match ignores case, so an entry named "windows 10" matches an OS
							// name of "Windows 10".
							if (nextSpecificToken.getName().equalsIgnoreCase
							(platform.getOsName())) {
								logger.trace("Reading [{}] settings for OS '{}'", 
												newToken.getId(), platform.getOsName());
								specificToken = nextSpecificToken;
								break;
							}
						}
					}
					
					// If there is no more specific OS found use the main
					if (specificToken == null) {
						logger.trace("No speciffic OS settings found for [{}] "
								+ "reading platform settings '{}'", 
								newToken.getId(), platform.getOs());
						specificToken = tokenConnection;
					}
					
					// Replace the entire token connection list
					if (specificToken.getPkcs11ConnectionList()!=null) {
						newToken.setPkcs11TokenConnections(
								specificToken.getPkcs11ConnectionList());								
					}
						
				} else {
					logger.debug("Unsupported platform for tokens of ca [{}]", newToken.getId());
				}
			} else {
				logger.debug("Platform not known, adding empty token connection");
			}
			
			// The check avoids building the pretty string when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("Adding New Token Connection: \n{}",
						newToken.toPrettyString());
			}
			tokenTypeList.add(newToken);				
		}
		
	}	
	
	public void initValidationContext(ValidationDatastore validationDatastore) {

		//Version 		
		trustStoreVersion = validationDatastore.getVersion();
		
		for (TrustEntity nextEntity:validationDatastore.getTrustEntityList()) {
			
			//Policies
			List<String> nextPolicyList;							
			// A missing policy list becomes an empty list, so the context never holds null
			// policies.
			if (nextEntity.getPolicyList()!=null) {
				nextPolicyList = nextEntity.getPolicyList();
			} else {
				nextPolicyList = new ArrayList<>();
			}
			 
			//Validation Pool
			List<CertificateToken> nextValidationPool = new ArrayList<>();
			// i counts every entry, including failed ones, because it is incremented in finally;
			// if the third string fails, the log says "no. 2".
			int i = 0;
			
			if (nextEntity.getX509CertificateList()!=null) {
				for(String nextX509:nextEntity.getX509CertificateList()) {
					try {
						// A certificate that fails to parse or returns null is logged and skipped;
						// the other certificates and the entity itself are still processed.
						CertificateToken ca = DSSUtils.loadCertificateFromBase64EncodedString(nextX509);
						if (ca!=null) {
							// Loaded certificates are tagged as trusted-list sources before they
							// join the validation pool.
							ca.addSourceType(CertificateSourceType.TRUSTED_LIST);
							nextValidationPool.add(ca);
						} else {	
							logger.error("Error couldn't parse trusted certificate no. {}"
									+ " for CA [{}]", i, nextEntity.getId());
						}						
					} catch(Exception e) {						
						logger.error("Error while parsing trusted certificate no. {}"
								+ " for CA [{}]", i, nextEntity.getId());
					} finally {
						i++;
					}
				}
			}
			
			//Exclusion Data (empty)
			Map<String, Object> exData = new HashMap<>();
			
			ValidationContextModel newContext = new ValidationContextModel
								(nextPolicyList, nextValidationPool, exData);			
			// Contexts are keyed by entity id, so a later entity with the same id replaces the
			// earlier one.
			validationContextMap.put(nextEntity.getId(), newContext);
			
		}
	}
	

	@Override
	public synchronized AprSignatureResponse signDocumentWizard(AprSignatureRequest 
			signatureRequest) throws Exception {
		
		// A fresh wizard with its own settings map is built on every call.
		WizardOperationFlow<?> signatureWizard = buildDocumentSignatureWizard(signatureRequest);
		WizardOperationFlow.WizardOutcome outcome = signatureWizard.runWizard();
		// The wizard's token is closed on every outcome, so the next wizard checks its PIN again.
		SignatureTokenConnection token = (SignatureTokenConnection) signatureWizard.getSettings().get("signatureToken");
		// The token is null when the wizard stored none under "signatureToken".
		if (token != null) {
			token.close();
		}
		
		// On success, the signed document and upload response are read from the settings map;
		// either is null if it was never stored.
		if (outcome == WizardOperationFlow.WizardOutcome.SUCCESS) {
			AprSignatureResponse wizardResponse = new AprSignatureResponse();
			wizardResponse.setSignedDocument((DSSDocument)
					signatureWizard.getSettings().get("signedDocument"));
			wizardResponse.setUploadResponse((RestOperationResponse)
					signatureWizard.getSettings().get("uploadResponse"));
			return wizardResponse;			
		} else if (outcome == WizardOperationFlow.WizardOutcome.EXCEPTION) {
			Object exc = signatureWizard.getSettings().get("exception");
			if (exc!=null) {
				// The object stored under "exception" is rethrown unchanged.
				throw (Exception) exc;
			} else {
				// With no stored exception, the caller still gets a KDPException carrying the
				// wizard-exception status.
				throw new KDPException(AprOperationStatus.SIGNATURE_WIZARD_EXCEPTION, "Nepoznata greska");
			}
		} else if (outcome == WizardOperationFlow.WizardOutcome.CANCEL) {
			// A cancelled wizard returns null, so callers must tell null apart from a response.
			return null;
		} else {
			// Any other outcome trips the assertion only when assertions are enabled; otherwise
			// null is returned, the same as on cancel.
			assert false;
			return null;
		}
		
	}
	
	private WizardOperationFlow<?> buildDocumentSignatureWizard(
			AprSignatureRequest signatureRequest) {		
		WizardOperationFlow<Void> signatureWizard = 		
				new WizardOperationFlow<Void>();
		
		signatureWizard.setTitle(GlobalRBundle.getBundle().getString("wizard.signature.title"));
		// The request goes into the shared settings map, the same map signDocumentWizard later
		// reads by key.
		signatureWizard.getSettings().put("signatureRequest", signatureRequest);
		// Operations are added in order: card detection, file, token type, certificate, signing,
		// saving.
		signatureWizard.addOperation(new DetectCardOperation());
		signatureWizard.addOperation(new GetFileOperation(appConfig));		
		signatureWizard.addOperation(new TokenTypeSelectOperation(
				tokenTypeList, userSettingsDB, mscapiAvailable));		
		signatureWizard.addOperation(new GetCertificateOperation(
				validationContextMap, ocspSource, crlSource));
		signatureWizard.addOperation(new SignDocumentOperation(
				getSigningService(), !signatureRequest.getDocumentOrigin().equals("local")));		
		signatureWizard.addOperation(new FileSaveOperation(appConfig));
		
		return signatureWizard;		
	}

	
	public RemoteDocumentSignatureServiceImpl getSigningService() {		

		// The service is created once on the first call and reused; its XAdES and PAdES services
		// share one certificate verifier.
		if (signingService == null) {
			logger.debug("Creating signature service...");
			this.signingService = new RemoteDocumentSignatureServiceImpl();
			CertificateVerifier certificateVerifier = new CommonCertificateVerifier(true);
			this.signingService.setXadesService(new XAdESService(certificateVerifier));
			this.signingService.setPadesService(new PAdESService(certificateVerifier));
			logger.debug("... signature service created.");
		}
		return this.signingService;		
		
	}	


	@Override
	public Double getCaDatabaseVersion() {
		return caDatabaseVersion;
	}


	public void setCaDatabaseVersion(Double caDatabaseVersion) {
		this.caDatabaseVersion = caDatabaseVersion;
	}


	@Override
	public Double getTrustStoreVersion() {
		return trustStoreVersion;
	}


	/**
	 * The live map is returned, not a copy, so changes through it reach wizards built afterwards.
	 */
	public Map<SerbianCertificationAuthority, ValidationContextModel> getValidationContextMap() {
		return validationContextMap;
	}
	

}
