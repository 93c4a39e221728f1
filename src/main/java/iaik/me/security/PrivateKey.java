package iaik.me.security;

/**
 * A private key: a CryptoBag of type 4 (RSA) or 13 (RSA-OAEP) holding n, e, d and the CRT values
 * in slots 2 to 9, and for OAEP its parameters in slot 23.
 */
public class PrivateKey extends CryptoBag {

	public static PrivateKey makeRSAPrivateKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		PrivateKey result = new PrivateKey(4);
		result.put(2, n);
		result.put(3, e);
		result.put(4, d);
		result.put(5, p);
		result.put(6, q);
		result.put(7, dP);
		result.put(8, dQ);
		result.put(9, qInv);
		return result;
	}

	public static PrivateKey makeRSAOAEPPrivateKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv, Object oaepParams) {
		PrivateKey result = makeRSAPrivateKey(n, e, d, p, q, dP, dQ, qInv);
		// The OAEP key is the RSA key with its type changed afterwards, so slots 2 to 9 always
		// hold exactly what makeRSAPrivateKey puts there.
		result.setType(13);
		result.put(23, oaepParams);
		return result;
	}

	private PrivateKey(int type) {
		super(type);
	}
}
