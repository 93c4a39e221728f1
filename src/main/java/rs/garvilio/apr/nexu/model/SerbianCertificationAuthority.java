/*
 * Lists the certification authorities a token setting can belong to. For every constant the XML
 * text, set by XmlEnumValue, and the stored value both equal the constant's name.
 */
package rs.garvilio.apr.nexu.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CA_ID")
@XmlEnum
public enum SerbianCertificationAuthority {

    @XmlEnumValue("POSTA")
    POSTA("POSTA"),
    
    @XmlEnumValue("MUP")
    MUP("MUP"),
    
    @XmlEnumValue("PKS")
    PKS("PKS"),
    
    @XmlEnumValue("HALCOM")
    HALCOM("HALCOM"),
    
    @XmlEnumValue("ESS")
    ESS("ESS");
    
    private final String value;

    private SerbianCertificationAuthority(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact, case-sensitive text, so anything else, such as "posta", throws
     * IllegalArgumentException carrying the input.
     */
    public static SerbianCertificationAuthority fromValue(String v) {
        for (SerbianCertificationAuthority c: SerbianCertificationAuthority.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
