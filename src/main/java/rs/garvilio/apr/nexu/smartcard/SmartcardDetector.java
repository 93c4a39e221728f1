package rs.garvilio.apr.nexu.smartcard;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the cards present in the PC/SC readers.
 */
public class SmartcardDetector {

	private static final Logger logger = LoggerFactory.getLogger(SmartcardDetector.class);

	/**
	 * One entry per reader with a card, in reader order. No reader or no PC/SC service gives an
	 * empty list, and a card that cannot be read is left out; this never throws.
	 */
	public List<DetectedCard> detectCards() {
		List<DetectedCard> detectedCards = new ArrayList<DetectedCard>();
		try {
			// Only readers holding a card are listed, so empty readers give no entry.
			List<CardTerminal> terminals = TerminalFactory.getDefault().terminals()
					.list(CardTerminals.State.CARD_PRESENT);
			for (CardTerminal terminal : terminals) {
				try {
					// "*" accepts any protocol the card offers.
					Card card = terminal.connect("*");
					try {
						detectedCards.add(new DetectedCard(card.getATR().getBytes()));
					} finally {
						// disconnect(false) leaves the card unreset, and the finally releases it
						// even when reading the ATR fails.
						card.disconnect(false);
					}
				} catch (CardException | RuntimeException e) {
					logger.warn("Cannot read the card in reader '{}': {}", terminal.getName(), e.getMessage());
				}
			}
		} catch (CardException | RuntimeException e) {
			logger.debug("No smart card readers available: {}", e.getMessage());
		}
		logger.debug("Detected cards: {}", detectedCards);
		return detectedCards;
	}

}
