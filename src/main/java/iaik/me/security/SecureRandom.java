package iaik.me.security;

/**
 * Source of cryptographically strong random data, handing on to the platform's
 * java.security.SecureRandom.
 */
public class SecureRandom {

	private static SecureRandom defaultRandom;

	private final java.security.SecureRandom random;

	private SecureRandom(java.security.SecureRandom random) {
		this.random = random;
	}

	/**
	 * @return the shared instance, created on first use
	 */
	public static synchronized SecureRandom getDefault() {
		// getDefault is synchronized, so two first callers cannot each create a generator; every
		// caller gets the same instance.
		if (defaultRandom == null) {
			defaultRandom = new SecureRandom(new java.security.SecureRandom());
		}
		return defaultRandom;
	}

	public void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	public int nextInt() {
		return random.nextInt();
	}

	/**
	 * Adds the seed to the generator's state; it never replaces the randomness already gathered.
	 */
	public void setSeed(byte[] seed) {
		random.setSeed(seed);
	}
}
