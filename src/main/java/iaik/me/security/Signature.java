package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.util.Hashtable;

/**
 * Signature
 */
public abstract class Signature {

	private static final String RSA_SIGNATURE_CLASS = "iaik.me.security.rsa.RSASignature";
	private static final String RSA_PSS_SIGNATURE_CLASS = "iaik.me.security.rsa.RSAPssSignature";
    private static final String DSA_SIGNATURE_CLASS = "iaik.me.security.dsa.DSASignature";


	/**
	 * The message digest to use.
	 */
	protected MessageDigest md;


	/**
	 * The name of this signature algorithm.
	 */
	private String algorithmName;


	/**
	 * <p>initVerify.</p>
	 *
	 * @param key a {@link iaik.me.security.PublicKey} object.
	 * @throws iaik.me.security.CryptoException if any.
	 */
	public abstract void initVerify(PublicKey key) throws CryptoException;


	/**
	 * <p>verify.</p>
	 *
	 * @param sig an array of byte.
	 * @return a boolean.
	 * @throws iaik.me.security.CryptoException if any.
	 */
	public abstract boolean verify(byte[] sig) throws CryptoException;

	
	/**
	 * A source of random data, if needed.
	 */
	protected SecureRandom random;



	/**
	 * Initializes this signature for signing.
	 *
	 * @param key      the private key
	 * @param random   a source of random data
	 * @throws iaik.me.security.CryptoException if any.
	 */
	public abstract void initSign(PrivateKey key, SecureRandom random) throws CryptoException;


	/**
	 * Feeds a part of the given array into the message digest.
	 */
	public void update(byte[] data, int offset, int length) throws CryptoException {
		md.update(data, offset, length);
	}


	/**
	 * <p>update.</p>
	 *
	 * @param data an array of byte.
	 * @throws iaik.me.security.CryptoException if any.
	 */
	public final void update(byte[] data) throws CryptoException {
		// Always covers the whole array; a null array throws NullPointerException here before the
		// digest is reached.
		update(data, 0, data.length);
	}

	/**
	 * <p>sign.</p>
	 *
	 * @return an array of byte.
	 * @throws iaik.me.security.CryptoException if any.
	 */
	public abstract byte[] sign() throws CryptoException;


	// Configuration facility


	/**
	 * Registry for algorithm -> implementation mapping.
	 */
	private static Hashtable implementations;


	/**
	 * Parameters for an algorithms signature, if needed.
	 */
	protected Object params_;


	/**
	 * Sets signature parameters.
	 *
	 * @param  params the parameters (algorithm-dependent)
	 */
	public void setParams(Object params) {
		this.params_ = params;
	}


	/**
	 * Registers a signature implementation class.
	 *
	 * @param  algorithm          the algorithm name
	 * @param  implementationName the class implementing the signature
	 */
	public static void register(String algorithm, String implementationName) {
		// A later call with the same name replaces the earlier class, so applications can override
		// a built-in implementation.
		implementations.put(algorithm, implementationName);
	}


	/**
	 * Registers the default algorithms (builtin implementations).
	 */
	private static void registerDefaults() {
		// Recreates the table, so this drops any earlier registrations; it runs once from the
		// static initializer.
		implementations = new Hashtable(16);
		register("MD2withRSA",    RSA_SIGNATURE_CLASS);
		register("MD5withRSA",    RSA_SIGNATURE_CLASS);
		register("SHA1withRSA",   RSA_SIGNATURE_CLASS);
		register("SHA224withRSA", RSA_SIGNATURE_CLASS);
		register("SHA256withRSA", RSA_SIGNATURE_CLASS);
		register("RIPEMD160withRSA", RSA_SIGNATURE_CLASS);
		register("SHA1withDSA",   DSA_SIGNATURE_CLASS);
		register("DSA",           DSA_SIGNATURE_CLASS);
		register("RawDSA",        DSA_SIGNATURE_CLASS);

		// All PSS names share one class, which must take its hash and MGF1 settings from the name
		// or from setParams.
		register("SHA1withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("SHA1withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("SHA224withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("SHA256withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("MD2withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("MD5withRSAandMGF1", RSA_PSS_SIGNATURE_CLASS);
		register("RSASSA-PSS", RSA_PSS_SIGNATURE_CLASS);
	}


	// Creation method


	/**
	 * Returns a Signature object that implements the specified signature algorithm.
	 *
	 * @param  algorithm std or oid
	 * @return           a signature instance
	 * @throws           CryptoException if the algorithm is not available
	 */
	public static Signature getInstance(String algorithm) throws CryptoException {
		// Accepts either a name or an OID string, both mapped to the name used as the registry
		// key. An unregistered name yields a null class name, which is passed to loadClass
		// unchecked.
		algorithm = ASN1.getName(algorithm);

		String className = (String)implementations.get(algorithm);
		Class c = Util.loadClass(className);
		if (c == null)
			throw new CryptoException("Signature algorithm " + algorithm + " not available!");
		try {
			// Implementations are created reflectively, so each registered class needs a public
			// no-argument constructor; every failure, including a class of the wrong type, becomes
			// a CryptoException carrying the exception text.
			Signature result = (Signature)c.newInstance();
			result.algorithmName = algorithm;
			return result;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}


	/**
	 * Returns the name of this signature algorithm.
	 */
	public final String getAlgorithm() {
		return algorithmName;
	}

	static {
		registerDefaults();
	}

	/** Constructor for subclasses */
	protected Signature() { }

}
