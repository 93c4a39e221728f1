package rs.garvilio.apr.nexu.model;

/**
 * Operating system family derived from the JVM's os.name.
 */
public enum OSFamily {

    WINDOWS,
    LINUX,
    MACOSX,
    UNKNOWN;

    /**
     * Case-insensitive: names starting with "windows", containing "linux", or starting with "mac"
     * or "darwin"; anything else, and null, gives UNKNOWN.
     */
    public static OSFamily forOSName(String osName) {
        if (osName == null) {
            return UNKNOWN;
        }
        // Locale.ROOT keeps the lowercasing of "WINDOWS" the same in every locale.
        String name = osName.trim().toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.contains("linux")) {
            return LINUX;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MACOSX;
        } else {
            return UNKNOWN;
        }
    }

}
