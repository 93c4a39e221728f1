/*
 * Names the two ways of reaching a signing token, written in XML as MSCAPI and PKCS11.
 */
package rs.garvilio.apr.nexu.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tokenAPI")
@XmlEnum
public enum TokenApi {
	
	@XmlEnumValue("MSCAPI")
	MSCAPI("MSCAPI"),
	
	@XmlEnumValue("PKCS11")
	PKCS_11("PKCS11");
    
    private final String value;

    private TokenApi(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the XML text, not the constant name, so "PKCS11" gives PKCS_11 while "PKCS_11"
     * throws IllegalArgumentException.
     */
    public static TokenApi fromValue(String v) {
        for (TokenApi c: TokenApi.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
