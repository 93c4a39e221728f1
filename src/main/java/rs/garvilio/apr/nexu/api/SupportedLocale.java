/*
 * Lists the UI languages with display names and locale tags, plus UNKNOWN with empty strings, and
 * converts to and from the constant names.
 */
package rs.garvilio.apr.nexu.api;

public enum SupportedLocale {

	ENGLISH("English", "en"),
	SERBIAN_LATIN("Srpski - Latinica", "sr-Latn-RS"),
	SERBIAN_CYRILLIC("Српски - Ћирилица", "sr-RS"),
	UNKNOWN("", "");
	
	private final String languageDisplayName;
	private final String localeTag;
	private SupportedLocale(String languageDisplayName, String localeTag) {
		this.languageDisplayName = languageDisplayName;
		this.localeTag = localeTag;
	}
	
	public String getLanguageDisplayName() {
		return this.languageDisplayName;
	}
	
	public String getLocaleTag() {
		return this.localeTag;
	}
	
	/**
	 * The match ignores case, so "english" gives ENGLISH; null or any unmatched text gives
	 * UNKNOWN.
	 */
	public static SupportedLocale forName(String name) {
		if(ENGLISH.name().equalsIgnoreCase(name))
			return ENGLISH;
		else if(SERBIAN_LATIN.name().equalsIgnoreCase(name))
			return SERBIAN_LATIN;
		else if(SERBIAN_CYRILLIC.name().equalsIgnoreCase(name))
			return SERBIAN_CYRILLIC;
		else
			return UNKNOWN;
	}
	
	/**
	 * UNKNOWN and null map to lowercase "unknown", which forName still reads back as UNKNOWN.
	 */
	public static String toName(SupportedLocale locale) {
		if(locale == ENGLISH)
			return ENGLISH.name();
		else if(locale == SERBIAN_LATIN)
			return SERBIAN_LATIN.name();
		else if(locale == SERBIAN_CYRILLIC)
			return SERBIAN_CYRILLIC.name();
		else
			return "unknown";
	}
	
	
	/**
	 * Returns the display name, not the constant name, so UNKNOWN prints as empty.
	 */
	@Override
	public String toString() {
		return this.languageDisplayName;
	}
}
