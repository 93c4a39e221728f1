/*
 * Wraps a signing key entry together with the outcome of validating it: a three-state valid flag
 * and three text fields describing a failed result.
 */
package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

public class ValidatedKeyEntry {

    private DSSPrivateKeyEntry privateKey;
    /**
     * Null means not yet validated, as distinct from true or false; the field is package-private,
     * so same-package code can set it directly.
     */
    Boolean valid = null;
    String invalidResult;
    String invalidCondition;
    String invalidReason;
    
    public ValidatedKeyEntry(DSSPrivateKeyEntry key) {
        this.privateKey = key;
        this.valid = null;
    }
    
    public DSSPrivateKeyEntry getPrivateKey() {
        return this.privateKey;
    }

    public Boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }
    
    /**
     * Uses the certificate's short subject name as the text form; the key and its certificate must
     * be non-null.
     */
    public String toString() {
        return this.privateKey.getCertificate().getSubjectShortName();
    }
    
    public String getInvalidResult() {
        return invalidResult;
    }

    public void setInvalidResult(String invalidResult) {
        this.invalidResult = invalidResult;
    }

    public String getInvalidCondition() {
        return invalidCondition;
    }

    public void setInvalidCondition(String invalidCondition) {
        this.invalidCondition = invalidCondition;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public void setInvalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }
}
