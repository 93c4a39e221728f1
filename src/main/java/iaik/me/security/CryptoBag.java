package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.security.rsa.OAEPParams;

import java.io.IOException;

/**
 * A typed bag of numbered slots that carries keys, parameters and IVs between the library's
 * classes.
 * <p>
 * Types: 1 key pair (slot 0 the PublicKey, slot 1 the PrivateKey), 2 IV (slot 1 its bytes), 3 RSA
 * public key, 4 RSA private key, 5 DSA public key, 7 DSA parameters, 8 DH public key, 10 DH
 * parameters, 12 RSA-OAEP public key, 13 RSA-OAEP private key.
 * <p>
 * Slots: RSA 2 n, 3 e, 4 d, 5 p, 6 q, 7 dP, 8 dQ, 9 qInv, 23 OAEP parameters; DSA 11 y, 12
 * parameters, 13 p, 14 q, 15 g; DH 17 y, 18 parameters, 19 p, 20 g, 21 private value length
 * (optional).
 */
public class CryptoBag {

	private int type;

	/**
	 * Slots 0 to 23 cover every number in the slot list; a higher slot throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final Object[] slots = new Object[24];

	protected CryptoBag() {
	}

	public CryptoBag(int type) {
		this.type = type;
	}

	/**
	 * Reads DSA (type 7) or DH (type 10) parameters from their AlgorithmIdentifier; for any other
	 * algorithm the bag keeps type 0.
	 */
	public CryptoBag(ASN1 algorithmIdentifier) throws IOException {
		String name = ASN1.getName(algorithmIdentifier.gvAlgorithm());
		ASN1 params = algorithmIdentifier.getElementAt(1);
		// Parameters are read only from a SEQUENCE; a NULL or absent second element leaves the
		// slots empty.
		boolean hasParams = params != null && params.getType() == ASN1.SEQUENCE;
		if (name.equals("DSA")) {
			type = 7;
			if (hasParams) {
				// DSA parameters come in the order p, q, g.
				put(13, params.getElementAt(0).gvBigInteger());
				put(14, params.getElementAt(1).gvBigInteger());
				put(15, params.getElementAt(2).gvBigInteger());
			}
		} else if (name.equals("DH")) {
			type = 10;
			if (hasParams) {
				put(19, params.getElementAt(0).gvBigInteger());
				put(20, params.getElementAt(1).gvBigInteger());
				// The third DH value, the private value length, is optional.
				if (params.getSize() > 2) {
					put(21, params.getElementAt(2).gvBigInteger());
				}
			}
		}
	}

	public static CryptoBag makeIV(byte[] iv) {
		CryptoBag result = new CryptoBag(2);
		result.put(1, iv);
		return result;
	}

	public static CryptoBag makeKeyPair(PublicKey publicKey, PrivateKey privateKey) {
		CryptoBag result = new CryptoBag(1);
		result.put(0, publicKey);
		result.put(1, privateKey);
		return result;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void put(int slot, Object value) {
		slots[slot] = value;
	}

	public BigInteger getBigInteger(int slot) {
		return (BigInteger) slots[slot];
	}

	public byte[] getByteArray(int slot) {
		return (byte[]) slots[slot];
	}

	public CryptoBag getCryptoBag(int slot) {
		return (CryptoBag) slots[slot];
	}

	public OAEPParams getOAEP(int slot) {
		return (OAEPParams) slots[slot];
	}

	/**
	 * @return the bit length of an RSA key's modulus
	 */
	public int getKeyLength() {
		// Slot 2 holds the RSA modulus.
		return getBigInteger(2).bitLength();
	}

	/**
	 * @return DSA or DH parameters as their AlgorithmIdentifier
	 */
	public ASN1 getASN1() {
		ASN1 params = ASN1.makeSequence(3);
		if (type == 7) {
			// DSA without p is written with NULL parameters.
			if (getBigInteger(13) == null) {
				return ASN1.makeAlgorithmId("DSA", null);
			}
			params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(13)));
			params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(14)));
			params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(15)));
			return ASN1.makeAlgorithmId("DSA", params);
		} else if (type == 10) {
			params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(19)));
			params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(20)));
			if (getBigInteger(21) != null) {
				params.addElement(new ASN1(ASN1.INTEGER, getBigInteger(21)));
			}
			return ASN1.makeAlgorithmId("DH", params);
		}
		throw new RuntimeException("No ASN.1 form for a bag of type " + type);
	}

	/**
	 * @return for a public key the key's own bits, the content of the BIT STRING in its
	 *         SubjectPublicKeyInfo (what an OCSP CertID's issuerKeyHash is taken over); otherwise
	 *         the DER of getASN1
	 */
	public byte[] getEncoded() {
		ASN1 asn1 = getASN1();
		// These are the public key types. Element 1 is the key's BIT STRING, and gvByteArray drops
		// its leading unused-bits byte.
		if (type == 3 || type == 5 || type == 8 || type == 12) {
			try {
				return asn1.getElementAt(1).gvByteArray();
			} catch (IOException e) {
				// getEncoded declares no checked exception, so the IOException is rethrown
				// unchecked.
				throw new RuntimeException(e.getMessage());
			}
		}
		return asn1.getEncoded();
	}
}
