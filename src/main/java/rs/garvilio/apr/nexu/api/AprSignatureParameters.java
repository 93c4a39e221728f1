/*
 * Holds four signature settings as plain strings and renders them as an indented block for logs;
 * AprSignatureRequest.toString nests that block in its own output.
 */
package rs.garvilio.apr.nexu.api;

public class AprSignatureParameters{

	/**
	 * All four fields start null, and no setter checks the value it is given.
	 */
	private String signatureFormat;
	private String packaging;
	private String level;
	private String digestAlgo;

	public String getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public String getPackaging() {
		return packaging;
	}

	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDigestAlgo() {
		return digestAlgo;
	}

	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}
	
	@Override
	public String toString() {
		// A null field prints as the text "null", since StringBuilder.append writes that for a
		// null String.
		StringBuilder sb = new StringBuilder("\n--- Signature Parameters ---\n");
		sb.append("\tFomrat: \t")
			.append(this.signatureFormat);
		sb.append("\n\tPackaging: \t")
			.append(this.packaging);
		sb.append("\n\tLevel: \t")
			.append(this.level);
		sb.append("\n\tDig.A.: \t")
			.append(this.digestAlgo);
		
		sb.append("\n------------------------");
		return sb.toString();
	}
}
