/*
 * Root of the validation-data document: a version number followed by the trusted-entities list of
 * TrustEntity entries.
 */
package rs.garvilio.apr.nexu.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "validation-data")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"version","trustEntityList"})
public class ValidationDatastore {

    // An unannotated boxed Double bound to a version element, which stays null when that element
    // is missing.
    private Double version;


    // Each trusted-entity child of the trusted-entities wrapper becomes one TrustEntity, in
    // document order.
    @XmlElementWrapper(name = "trusted-entities")
    @XmlElement(name = "trusted-entity")
    private List<TrustEntity> trustEntityList;

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public List<TrustEntity> getTrustEntityList() {
        return trustEntityList;
    }

    public void setTrustEntityList(List<TrustEntity> trustEntityList) {
        this.trustEntityList = trustEntityList;
    }
}
