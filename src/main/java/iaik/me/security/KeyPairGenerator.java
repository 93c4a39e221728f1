package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.util.Hashtable;

/**
 * Base of the key pair generators, with a registry from algorithm names to implementing classes.
 */
public abstract class KeyPairGenerator {

	private static final String RSA_KEY_PAIR_GENERATOR_CLASS = "iaik.me.security.rsa.RSAKeyPairGenerator";

	/**
	 * Registry for algorithm -> implementation mapping.
	 */
	private static Hashtable implementations;

	/**
	 * The name of the algorithm whose keys this generator makes.
	 */
	private String algorithmName;

	static {
		implementations = new Hashtable(4);
		implementations.put("RSA", RSA_KEY_PAIR_GENERATOR_CLASS);
		implementations.put("RSAES-OAEP", RSA_KEY_PAIR_GENERATOR_CLASS);
	}

	/**
	 * @param algorithm a name ("RSA", "RSAES-OAEP") or OID
	 * @throws CryptoException if no generator for the algorithm is available
	 */
	public static KeyPairGenerator getInstance(String algorithm) throws CryptoException {
		// An OID is mapped to its name so that either form finds the registry entry. "RSAES-OAEP"
		// shares the RSA generator class.
		algorithm = ASN1.getName(algorithm);
		Class c = Util.loadClass((String) implementations.get(algorithm));
		// A null class is reported as a generator that is not available.
		if (c == null)
			throw new CryptoException("Key pair generator " + algorithm + " not available!");
		try {
			// This needs a public no-argument constructor. Any reflection failure becomes a
			// CryptoException with that failure's text.
			KeyPairGenerator result = (KeyPairGenerator) c.newInstance();
			// getAlgorithm returns the registered name, even when the caller passed an OID.
			result.algorithmName = algorithm;
			return result;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * Returns the name of the algorithm.
	 */
	public final String getAlgorithm() {
		return algorithmName;
	}

	/**
	 * @param keySize the key size in bits
	 * @param params  algorithm parameters, or null
	 * @param random  a source of random data, or null for the default
	 */
	public abstract void initialize(int keySize, Object params, SecureRandom random) throws CryptoException;

	/**
	 * @return a key pair: a CryptoBag of type 1 with the PublicKey in slot 0 and the PrivateKey in
	 *         slot 1
	 */
	public abstract CryptoBag generateKeyPair();

	/** Constructor for subclasses */
	protected KeyPairGenerator() { }
}
