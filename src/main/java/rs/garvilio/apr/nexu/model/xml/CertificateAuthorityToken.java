/*
 * Binds one certificate-authority element through JAXB field access, so every field, including the
 * package-private tokenPlatforms, maps to XML in the propOrder sequence. It is the entry type
 * listed by CertificateAuthorityTokenDB, and each platform entry is a TokenConnectionInfo tree
 * holding PKCS#11 library paths and slots.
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

@XmlRootElement(name = "certificate-authority")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificate-authority", propOrder = {"id","alias","knownATRs","tokenPlatforms"})
public class CertificateAuthorityToken {

    @XmlElement(name = "CA_ID")
    private SerbianCertificationAuthority id;

    // Unannotated, so field access binds it to a child element named alias.
    private String alias;

    // Wrapped list: each ATR is an atr child inside known-atrs and is kept as a raw string.
    @XmlElementWrapper(name = "known-atrs")
    @XmlElement(name = "atr")
    private List<String> knownATRs;

    @XmlElementWrapper(name = "platforms")
    @XmlElement(name = "platform")
    List<TokenConnectionInfo> tokenPlatforms;

    public SerbianCertificationAuthority getId() {
        return id;
    }

    public void setId(SerbianCertificationAuthority id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<String> getKnownATRs() {
        return knownATRs;
    }

    public void setKnownATRs(List<String> knownATRs) {
        this.knownATRs = knownATRs;
    }

    public List<TokenConnectionInfo> getTokenPlatforms() {
        return tokenPlatforms;
    }

    public void setTokenPlatforms(List<TokenConnectionInfo> tokenPlatforms) {
        this.tokenPlatforms = tokenPlatforms;
    }
}
