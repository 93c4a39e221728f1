package rs.garvilio.apr.nexu.smartcard;

import java.util.HexFormat;

/**
 * A card found by SmartcardDetector; its ATR bytes become the hex text the CA database's
 * known-atrs use.
 */
public class DetectedCard extends lu.nowina.nexu.api.DetectedCard {

	public DetectedCard(byte[] atr) {
		// Upper case with no separators: the ATR bytes 3B 8F give "3B8F".
		super(HexFormat.of().withUpperCase().formatHex(atr));
	}

}
