/*
 * Result of a signing job: the signed DSS document and a REST operation response. Each is set on
 * its own and stays null until set.
 */
package rs.garvilio.apr.nexu.api;

import eu.europa.esig.dss.DSSDocument;

public class AprSignatureResponse {

	private DSSDocument signedDocument;
	private RestOperationResponse uploadResponse;

	public DSSDocument getSignedDocument() {
		return signedDocument;
	}

	public void setSignedDocument(DSSDocument signedDocument) {
		this.signedDocument = signedDocument;
	}

	public RestOperationResponse getUploadResponse() {
		return uploadResponse;
	}

	public void setUploadResponse(RestOperationResponse uploadResponse) {
		this.uploadResponse = uploadResponse;
	}
}
