package rs.garvilio.apr.nexu.smartcard.validation;

/**
 * Unchecked failure of one certificate check, carrying the texts shown for it: the result, the
 * check that failed and the reason.
 */
public class QualifiedCertifivateValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String result;
	private final String operation;
	private final String reason;

	public QualifiedCertifivateValidationException(String result, String operation, String reason) {
		// The message joins the three: result "FAILED", check "OCSP" and reason "revoked" give
		// "FAILED [OCSP]: revoked".
		super(result + " [" + operation + "]: " + reason);
		this.result = result;
		this.operation = operation;
		this.reason = reason;
	}

	public String getResult() {
		return result;
	}

	public String getOperation() {
		return operation;
	}

	public String getReason() {
		return reason;
	}
}
