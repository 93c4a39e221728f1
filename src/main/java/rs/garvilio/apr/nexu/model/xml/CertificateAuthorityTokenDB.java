/*
 * Root of the CADatabase document: a version number followed by the certificate-authorities list,
 * each entry read into a CertificateAuthorityToken.
 */
package rs.garvilio.apr.nexu.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "CADatabase")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"version", "certificateAuthorities"})
public class CertificateAuthorityTokenDB {


    // Boxed Double, so a document without a version element leaves this null rather than 0.0, and
    // callers must allow for that.
    @XmlElement(name = "version", required = true)
    private Double version;

    // The certificate-authorities wrapper holds one certificate-authority child per entry, kept in
    // document order.
    @XmlElementWrapper(name = "certificate-authorities", required = true)
    @XmlElement(name = "certificate-authority", required = true)
    private List<CertificateAuthorityToken> certificateAuthorities;


    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }


    public List<CertificateAuthorityToken> getCertificateAuthorities() {
        return certificateAuthorities;
    }

    public void setCertificateAuthorities(List<CertificateAuthorityToken> certificateAuthorities) {
        this.certificateAuthorities = certificateAuthorities;
    }
}
