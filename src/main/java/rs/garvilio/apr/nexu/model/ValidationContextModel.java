/*
 * Bundles inputs for certificate validation: a list of certificate policy strings, a pool of
 * certificate tokens, and a free-form map of extra data keyed by name. The no-argument constructor
 * starts all three as empty mutable collections, while the other constructor stores the given
 * collections as they are.
 */
package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.x509.CertificateToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationContextModel {
    
    private List<String> certificatePolicies;
    private List<CertificateToken> validationPool;
    private Map<String, Object> extensionData;
    
    
    public ValidationContextModel() {
        this.certificatePolicies = new ArrayList<String>();
        this.validationPool = new ArrayList<CertificateToken>();
        this.extensionData = new HashMap<String, Object>();
    }
    
    /**
     * Keeps references to the caller's collections, so later changes by either side are shared,
     * and null arguments stay null rather than becoming the empty defaults.
     */
    public ValidationContextModel(List<String> certificatePolicies, List<CertificateToken> validationPool,
            Map<String, Object> extensionData) {
        super();
        this.certificatePolicies = certificatePolicies;
        this.validationPool = validationPool;
        this.extensionData = extensionData;
    }
    public List<String> getCertificatePolicies() {
        return certificatePolicies;
    }
    public void setCertificatePolicies(List<String> certificatePolicies) {
        this.certificatePolicies = certificatePolicies;
    }
    public List<CertificateToken> getValidationPool() {
        return validationPool;
    }
    public void setValidationPool(List<CertificateToken> validationPool) {
        this.validationPool = validationPool;
    }
    /**
     * Values are untyped, so readers must cast each one according to what was stored under its
     * key.
     */
    public Map<String, Object> getExtensionData() {
        return extensionData;
    }
    public void setExtensionData(Map<String, Object> extensionData) {
        this.extensionData = extensionData;
    }
    

}
