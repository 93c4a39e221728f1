package iaik.me.security;

/**
 * Signals a failure in one of the library's cryptographic services, for example an unknown
 * algorithm, a wrong key or bad padding.
 */
public class CryptoException extends Exception {

	/**
	 * @param message what went wrong
	 */
	public CryptoException(String message) {
		// The message is the only detail; no cause is kept.
		super(message);
	}
}
