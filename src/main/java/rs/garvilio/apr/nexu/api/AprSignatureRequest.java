/*
 * Describes one signing job: where the document comes from, its name and bytes, where the signed
 * result goes, an error redirect URL and the signature parameters. Origin and destination are free
 * strings that are meant to hold the constants declared here, but no setter checks them. toString
 * gives a summary for logs that shows only the length of the data and nests the parameter block.
 */
package rs.garvilio.apr.nexu.api;

public class AprSignatureRequest{

	/**
	 * Values for documentOrigin.
	 */
	public static final String FILE_ORIGIN_IN_REQUEST 	= "request";
	public static final String FILE_ORIGIN_REMOTE_FILE 	= "remote";
	public static final String FILE_ORIGIN_LOCAL_FILE 	= "local";
	
	/**
	 * Values for documentDestination; RESULT_UPLOAD_FILE and RESULT_AS_LOCAL_FILE have the same
	 * strings as the remote and local origin constants, so a value on its own does not show
	 * whether it names an origin or a destination.
	 */
	public static final String RESULT_IN_RESPONSE 		= "response";
	public static final String RESULT_UPLOAD_FILE 		= "remote";
	public static final String RESULT_AS_LOCAL_FILE 	= "local";
	
	private String 	documentOrigin;
	private String 	documentOriginURL;
	private String	documentName;
	private byte []	documentData;
	private String	documentDestination;
	private String	documentDestinationURL;
	/**
	 * A boxed Boolean, so a request that never set it holds null, which is not the same as false.
	 */
	private Boolean attachResponse;
	private String 	errorRedirectURL;

	private AprSignatureParameters signatureParameters;

	public String getDocumentOrigin() {
		return documentOrigin;
	}

	public void setDocumentOrigin(String documentOrigin) {
		this.documentOrigin = documentOrigin;
	}
	
	public String getDocumentOriginURL() {
		return documentOriginURL;
	}

	public void setDocumentOriginURL(String documentOriginURL) {
		this.documentOriginURL = documentOriginURL;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * Returns the stored array itself, not a copy, so any change the caller makes shows in this
	 * request; the setter likewise keeps the array it is given.
	 */
	public byte[] getDocumentData() {
		return documentData;
	}

	public void setDocumentData(byte[] documentData) {
		this.documentData = documentData;
	}

	public String getDocumentDestination() {
		return documentDestination;
	}

	public void setDocumentDestination(String documentDestination) {
		this.documentDestination = documentDestination;
	}
	
	public String getDocumentDestinationURL() {
		return documentDestinationURL;
	}

	public void setDocumentDestinationURL(String documentDestinationURL) {
		this.documentDestinationURL = documentDestinationURL;
	}

	public AprSignatureParameters getSignatureParameters() {
		return signatureParameters;
	}

	public void setSignatureParameters(AprSignatureParameters signatureParameters) {
		this.signatureParameters = signatureParameters;
	}

	public Boolean getAttachResponse() {
		return attachResponse;
	}

	public void setAttachResponse(Boolean attachResponse) {
		this.attachResponse = attachResponse;
	}

	public String getErrorRedirectURL() {
		return errorRedirectURL;
	}

	public void setErrorRedirectURL(String errorRedirectURL) {
		this.errorRedirectURL = errorRedirectURL;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("\n--- Signature Request ---\n");
		sb.append("\tOrigin: \t\t[")
			.append(this.documentOrigin);
		sb.append("]\n\tOrigin URL: \t\t[")
			.append(this.documentOriginURL);
		sb.append("]\n\tName: \t\t\t")
			.append(this.documentName);
		
		// Only the byte count is printed, never the content; a null array prints a marker instead.
		if(this.documentData != null)
			sb.append("\n\tData: \n\t\t\t\t\t[")
				.append(this.documentData.length)
				.append("] bytes");
		else
			sb.append("\n\tData: \t\t\t[~no data~]");
		sb.append("\n\tDestination: \t\t[")
			.append(this.documentDestination);
		sb.append("]\n\tDestination URL: \t[")
			.append(this.documentDestinationURL);
		sb.append("]\n\tErr Redirect URL: \t[")
			.append(this.errorRedirectURL)
			.append(']');
		
		// Null parameters get a marker line; otherwise the nested block from
		// AprSignatureParameters.toString is appended.
		if(this.signatureParameters != null)
			sb.append("\n").append(this.signatureParameters.toString());
		else
			sb.append("\n\tSignature Parameters: \t[~empty~]");
		
		sb.append("\n------------------------");
		return sb.toString();
	}
}
