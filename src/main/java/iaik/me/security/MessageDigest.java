package iaik.me.security;

import iaik.me.asn1.ASN1;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A message digest (SHA-1, SHA-224, SHA-256, MD5, MD2, RIPEMD-160) handing on to
 * java.security.MessageDigest; RIPEMD-160 comes from the BouncyCastle provider.
 */
public class MessageDigest {

	private static java.security.Provider bouncyCastle;

	private final java.security.MessageDigest md;

	/** the library's name of the algorithm, e.g. "SHA1" */
	private final String name;

	private byte[][] digestInfo;

	private MessageDigest(String name, java.security.MessageDigest md) {
		this.name = name;
		this.md = md;
	}

	/**
	 * @param algorithm a name ("SHA", "SHA1", "SHA224", "SHA256", "MD5", "MD2", "RIPEMD160") or
	 *                  the digest's OID
	 * @throws CryptoException if the algorithm is not available
	 */
	public static MessageDigest getInstance(String algorithm) throws CryptoException {
		// A digest OID becomes its registered name; names pass through unchanged.
		String name = ASN1.getName(algorithm);
		try {
			// "SHA" and "SHA1" both mean SHA-1. The name is kept as given, and getObjectId maps
			// both to the same OID for the DigestInfo.
			if ("SHA".equals(name) || "SHA1".equals(name)) {
				return new MessageDigest(name, java.security.MessageDigest.getInstance("SHA-1"));
			} else if ("SHA224".equals(name)) {
				return new MessageDigest(name, java.security.MessageDigest.getInstance("SHA-224"));
			} else if ("SHA256".equals(name)) {
				return new MessageDigest(name, java.security.MessageDigest.getInstance("SHA-256"));
			} else if ("MD5".equals(name) || "MD2".equals(name)) {
				// The platform knows MD5 and MD2 by the library's own names.
				return new MessageDigest(name, java.security.MessageDigest.getInstance(name));
			} else if ("RIPEMD160".equals(name)) {
				// The BouncyCastle provider is passed directly, not installed in the platform's
				// provider list.
				return new MessageDigest(name, java.security.MessageDigest.getInstance(name, bouncyCastle()));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Digest algorithm " + name + " not available: " + e.getMessage());
		}
		// An unknown name falls through to here.
		throw new CryptoException("Digest algorithm " + name + " not available!");
	}

	/**
	 * The provider is made once, on the first RIPEMD-160 request; synchronized so concurrent first
	 * calls share one instance.
	 */
	private static synchronized java.security.Provider bouncyCastle() {
		if (bouncyCastle == null) {
			bouncyCastle = new BouncyCastleProvider();
		}
		return bouncyCastle;
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	public void reset() {
		md.reset();
	}

	/**
	 * Completes the hash and resets the digest.
	 */
	public byte[] digest() {
		return md.digest();
	}

	/**
	 * Hashes data as a last update, then completes the hash and resets the digest.
	 */
	public byte[] digest(byte[] data) {
		return md.digest(data);
	}

	/**
	 * Completes the hash into out at offset and resets the digest.
	 *
	 * @return the number of bytes written, the digest length
	 */
	public int digest(byte[] out, int offset) {
		try {
			// An output array too short from offset becomes an IllegalArgumentException.
			return md.digest(out, offset, md.getDigestLength());
		} catch (DigestException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public int getDigestLength() {
		return md.getDigestLength();
	}

	/**
	 * The DER encodings of a DigestInfo up to the digest value (SEQUENCE { AlgorithmIdentifier,
	 * OCTET STRING header }), so that prefix followed by the digest is the whole DigestInfo. The
	 * first has NULL parameters, which signatures use; for the SHA family and RIPEMD-160 a second
	 * one omits the parameters, which verifiers must accept as well.
	 */
	public byte[][] getEncodedDigestInfo() {
		// The prefixes are cached, and every call returns the same arrays, so callers must not
		// change them.
		if (digestInfo == null) {
			Vector prefixes = new Vector(2);
			prefixes.addElement(digestInfoPrefix(ASN1.makeAlgorithmId(name, null)));
			// MD2 and MD5 get only the form with NULL parameters.
			if (!name.startsWith("MD")) {
				ASN1 noParams = ASN1.makeSequence(1);
				// ASN.1 OBJECT IDENTIFIER
				noParams.addElement(new ASN1(6, ASN1.getObjectId(name)));
				prefixes.addElement(digestInfoPrefix(noParams));
			}
			byte[][] result = new byte[prefixes.size()][];
			prefixes.copyInto(result);
			digestInfo = result;
		}
		return digestInfo;
	}

	/**
	 * A zero digest of the right length is encoded, then its last len bytes are cut off. The
	 * header depends only on the length, so any digest fits. For SHA-256 the DigestInfo is 51
	 * bytes and the prefix 19.
	 */
	private byte[] digestInfoPrefix(ASN1 algorithmId) {
		int len = md.getDigestLength();
		ASN1 info = ASN1.makeSequence(2);
		info.addElement(algorithmId);
		info.addElement(new ASN1(ASN1.OCTET_STRING, new byte[len]));
		byte[] encoded = info.getEncoded();
		byte[] prefix = new byte[encoded.length - len];
		System.arraycopy(encoded, 0, prefix, 0, prefix.length);
		return prefix;
	}
}
