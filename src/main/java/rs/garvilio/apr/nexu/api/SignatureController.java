/*
 * Signing services; SignDocumentFlow treats a null result from signDocumentWizard as a user
 * cancel.
 */
package rs.garvilio.apr.nexu.api;

public interface SignatureController{

	AprSignatureResponse signDocumentWizard(AprSignatureRequest signRequest) throws Exception;
	
	Double getCaDatabaseVersion();
	
	Double getTrustStoreVersion();

	void setupDataLoaders();
}
