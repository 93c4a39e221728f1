package rs.garvilio.apr.nexu.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Processor architecture derived from the JVM's os.arch; the CA database's arch attribute names
 * it by the same text as the constants.
 */
@XmlType(name = "osArch")
@XmlEnum
public enum OSArch {

    @XmlEnumValue("X86")
    X86,

    @XmlEnumValue("AMD64")
    AMD64,

    @XmlEnumValue("AARCH64")
    AARCH64,

    @XmlEnumValue("UNKNOWN")
    UNKNOWN;

    /**
     * Case-insensitive: x86, i386 to i686 give X86; amd64 and x86_64 give AMD64; aarch64 and arm64
     * give AARCH64; anything else, and null, gives UNKNOWN.
     */
    public static OSArch forOSArch(String osArch) {
        if (osArch == null) {
            return UNKNOWN;
        }
        // Trimming and Locale.ROOT give the same result in every default locale; in Turkish, a
        // plain toLowerCase turns "I386" into a dotless-i text that would not match.
        String arch = osArch.trim().toLowerCase(java.util.Locale.ROOT);
        // matches needs the whole text, so i386 to i686 pass but i786 and i386x do not.
        if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return X86;
        } else if (arch.equals("amd64") || arch.equals("x86_64")) {
            return AMD64;
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            return AARCH64;
        } else {
            return UNKNOWN;
        }
    }

}
