/*
 * Binds one trusted-entity element of the validation data: the authority it belongs to, its
 * certificate chain and its policy identifiers. ValidationDatastore holds the list of these
 * entries.
 */
package rs.garvilio.apr.nexu.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;

@XmlRootElement(name = "trusted-entity")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"id","x509CertificateList","policyList"})
public class TrustEntity {

    // Same SerbianCertificationAuthority type as CertificateAuthorityToken's id, but read from an
    // entity-id element instead of CA_ID.
    @XmlElement(name = "entity-id")
    private SerbianCertificationAuthority id;


    // Each X509Certificate child inside trust-chain is kept as an unparsed string, and turning it
    // into a certificate is left to callers.
    @XmlElementWrapper(name = "trust-chain")
    @XmlElement(name = "X509Certificate")
    private List<String> x509CertificateList;

    // Each oid child of policy-identifiers is likewise kept as a plain string.
    @XmlElementWrapper(name = "policy-identifiers")
    @XmlElement(name = "oid")
    private List<String> policyList;

    public SerbianCertificationAuthority getId() {
        return id;
    }

    public void setId(SerbianCertificationAuthority id) {
        this.id = id;
    }

    public List<String> getX509CertificateList() {
        return x509CertificateList;
    }

    public void setX509CertificateList(List<String> x509CertificateList) {
        this.x509CertificateList = x509CertificateList;
    }

    public List<String> getPolicyList() {
        return policyList;
    }

    public void setPolicyList(List<String> policyList) {
        this.policyList = policyList;
    }
}
