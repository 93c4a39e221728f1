package iaik.me.utils;

/**
 * Splits a string at a single delimiter character, for example "RSA/ECB/PKCS1Padding" at '/';
 * empty tokens between two delimiters are skipped.
 */
public class SimpleStringTokenizer {

	private final String text;
	private final char delimiter;
	private int pos;

	public SimpleStringTokenizer(String text, char delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		// Leading delimiters are skipped here, so text made only of delimiters, like "//", has no
		// tokens.
		skipDelimiters();
	}

	private void skipDelimiters() {
		while (pos < text.length() && text.charAt(pos) == delimiter) {
			pos++;
		}
	}

	public boolean hasMoreTokens() {
		return pos < text.length();
	}

	/**
	 * @return the next token, or null when there is none
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			return null;
		}
		int end = text.indexOf(delimiter, pos);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(pos, end);
		pos = end;
		// Passing every following delimiter is what drops empty tokens: "a//b" gives "a" and then
		// "b".
		skipDelimiters();
		return token;
	}
}
