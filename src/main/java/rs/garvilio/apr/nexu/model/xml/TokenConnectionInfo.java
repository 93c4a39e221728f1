/*
 * Recursive platform node: the family and name attributes qualify the platform, pkcs11 children
 * give connection entries, and a specific-platforms wrapper nests further nodes of the same type.
 * One authority's platforms therefore form a tree whose top-level nodes sit in
 * CertificateAuthorityToken's platforms list.
 */
package rs.garvilio.apr.nexu.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lu.nowina.nexu.api.OS;

@XmlRootElement(name = "platform")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"pkcs11ConnectionList", "specificPlatformList"})
public class TokenConnectionInfo {

    // Both attributes are optional and either may stay null.
    @XmlAttribute(required = false)
    private OS family;

    @XmlAttribute(required = false)
    private String name;

    // No wrapper here, so each Pkcs11ConnectionInfo appears as a pkcs11 element directly under
    // platform.
    @XmlElement(name = "pkcs11")
    private List<Pkcs11ConnectionInfo> pkcs11ConnectionList;

    // The inner elements reuse the name platform, so this same class reads every nesting level.
    @XmlElementWrapper(name = "specific-platforms")
    @XmlElement(name = "platform")
    private List<TokenConnectionInfo> specificPlatformList;



    public OS getFamily() {
        return family;
    }

    public void setFamily(OS family) {
        this.family = family;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Pkcs11ConnectionInfo> getPkcs11ConnectionList() {
        return pkcs11ConnectionList;
    }

    public void setPkcs11ConnectionList(List<Pkcs11ConnectionInfo> pkcs11ConnectionList) {
        this.pkcs11ConnectionList = pkcs11ConnectionList;
    }

    public List<TokenConnectionInfo> getSpecificPlatformList() {
        return specificPlatformList;
    }

    public void setSpecificPlatformList(List<TokenConnectionInfo> specificPlatformList) {
        this.specificPlatformList = specificPlatformList;
    }
}
