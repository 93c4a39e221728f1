/*
 * Contract for checking a key entry and recording its validity.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;

public interface QualifiedCertificateValidator {
	public void validateKey(ValidatedKeyEntry key);
}
