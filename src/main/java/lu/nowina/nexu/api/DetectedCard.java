package lu.nowina.nexu.api;

/**
 * A card found in a reader, known by its ATR as upper-case hex text without separators.
 */
public class DetectedCard {

	private final String atr;

	public DetectedCard(String atr) {
		// Stored as given, with no check of its format.
		this.atr = atr;
	}

	public String getAtr() {
		return atr;
	}

	@Override
	public String toString() {
		return "ATR: " + atr;
	}

}
