package iaik.me.ocsp;

import iaik.me.asn1.ASN1;
import iaik.me.security.CryptoException;

import java.io.IOException;
import java.io.InputStream;

public class OCSPResponse {
	private ASN1 response;
	private String responseType;
	private int responseStatus;
	InputStream input;
	
	public static final int UNAUTHORIZED = 6;
	public static final int SIG_REQUEIRED = 5;
	public static final int TRY_LATER = 3;
	public static final int INTERNAL_ERROR = 2;
	public static final int MALFORMED_REQUEST = 1;
	public static final int SUCCESSFULL = 0;

	static {
		// Registers a readable name for the basic response OID with ASN1.
		ASN1.register(BasicOCSPResponse.OID, "id-pkix-ocsp-basic");
	}
	
	public String getResponseType() {
		// no parsing required, already done in constructor
		return responseType;
	}
	
	public int getResponseStatus() {
		// no parsing required, already done in constructor
		return responseStatus;
	}

	public ASN1 getResponse() {
		return response;
	}

	private void parse() throws CryptoException, IOException {
		ASN1 x = new ASN1(input);
		// Element 0 is the response status. Its values correspond to the status constants above.
		responseStatus = x.getElementAt(0).gvBigInteger().intValue();
		// only, if request was successfull, a responseBody element is contained.
		if (responseStatus == OCSPResponse.SUCCESSFULL) {
			ASN1 responseBody = x.getElementAt(1).gvASN1();
			// we're interested in the responseBytes:
			responseType = responseBody.getElementAt(0).gvString();
			if (responseType.equals(BasicOCSPResponse.OID)) {
				// the response type is not checked
			}
			// responseBytes holds the real response as an octet string, and its content is decoded
			// here. For the basic type, pass it to BasicOCSPResponse.
			response = new ASN1(responseBody.getElementAt(1).gvByteArray());
		}
	}	
	
	public OCSPResponse(InputStream input) throws CryptoException, IOException {
		this.input = input;
		// -1 marks a status that was never read from the stream.
		responseStatus = -1;
		responseType = "";
		response = null;
		parse();
	}
}
