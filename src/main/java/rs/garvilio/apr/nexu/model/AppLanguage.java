/*
 * Maps each supported UI language to a locale-style tag and turns a tag back into its constant,
 * falling back to Unknown.
 */
package rs.garvilio.apr.nexu.model;

public enum AppLanguage {

    Srpski_Latinica("sr-Latn-RS"),
    Srpski_Cirilica("sr-RS"),
    Engleski("en"),
    Unknown("unknown"),
    ;

    private String name;

    private AppLanguage(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Compares the exact tag text, case-sensitive; a null name throws NullPointerException, and
     * any unmatched tag yields Unknown.
     */
    public static AppLanguage fromName(String name) {
        if (name.equals(Srpski_Cirilica.toString())) {
            return Srpski_Cirilica;
        } else if (name.equals(Srpski_Latinica.toString())) {
            return Srpski_Latinica;
        } else if (name.equals(Engleski.toString())) {
            return Engleski;
        } else {
            return Unknown;
        }
    }

}
