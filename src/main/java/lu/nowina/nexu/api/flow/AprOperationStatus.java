/*
 * Names how the signing wizard and its document download, sign, save and upload steps can fail;
 * NexUApp's error answer sends a status's code as the JSON "status" and falls back to its label
 * when the failure has no exception message.
 */
package lu.nowina.nexu.api.flow;

/**
 * The statuses the signature wizard and its document transfers end with.
 */
public enum AprOperationStatus implements OperationStatus {

	SIGNATURE_WIZARD_EXCEPTION("signature_wizard_exception", "The signature wizard failed."),
	DOCUMENT_DOWNLOAD_FAIL("document_download_fail", "The server refused the document download."),
	DOCUMENT_DOWNLOAD_EXCEPTION("document_download_exception", "The document could not be downloaded."),
	DOCUMENT_UPLOAD_FAIL("document_upload_fail", "The server refused the signed document upload."),
	DOCUMENT_UPLOAD_EXCEPTION("document_upload_exception", "The signed document could not be uploaded."),
	DOCUMENT_SIGN_EXCEPTION("document_sign_exception", "The document could not be signed."),
	DOCUMENT_SAVE_EXCEPTION("document_save_exception", "The signed document could not be saved.");

	/**
	 * Callers see this text in the error JSON, so changing a code changes what HTTP clients
	 * receive.
	 */
	private final String code;

	private final String label;

	private AprOperationStatus(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
