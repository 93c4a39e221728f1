/*
 * Holds an RSA, RSA-OAEP, DSA or DH public key as a CryptoBag whose type code (3, 12, 5 or 8) says
 * which slots are filled. Slots 2 and 3 hold the RSA modulus and exponent, slot 23 the OAEP
 * parameters, slots 11/12 the DSA value and parameters, and slots 17/18 the DH value and
 * parameters. The static factories fill these slots from raw values, the ASN1 constructor fills
 * them by parsing, and getASN1 writes them back as an algorithm identifier followed by a BIT
 * STRING of key material.
 */
package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.security.rsa.OAEPParams;

import java.io.IOException;

public class PublicKey extends CryptoBag {
	/**
	 * Set only by parseEncoding, so it stays null for keys built through the static factories.
	 */
	private String algorithm;

	public static PublicKey makeRSAPublicKey(BigInteger n, BigInteger e) {
		PublicKey result = new PublicKey(3);
		result.put(2, n);
		result.put(3, e);
		return result;
	}

	public static PublicKey makeRSAOAEPPublicKey(BigInteger n, BigInteger e, Object oaepParams) {
		PublicKey result = new PublicKey(12);
		result.put(2, n);
		result.put(3, e);
		// A null value here is allowed; getASN1 then writes the algorithm identifier without
		// parameters.
		result.put(23, oaepParams);
		return result;
	}

	public static PublicKey makeDSAPublicKey(BigInteger y, CryptoBag parameters) {
		// Type 7 marks DSA parameters, the same check parseEncoding applies when decoding.
		if (parameters.getType() != 7)
			throw new RuntimeException("Parameters must be DSA parameters!");

		PublicKey result = new PublicKey(5);
		result.put(11, y);
		result.put(12, parameters);
		return result;
	}

	public static PublicKey makeDHPublicKey(BigInteger y, CryptoBag parameters) {
		if (parameters.getType() != 10)
			throw new RuntimeException("Parameters must be DH parameters!");

		PublicKey result = new PublicKey(8);
		result.put(17, y);
		result.put(18, parameters);
		return result;
	}

	public PublicKey(ASN1 encoding) throws IOException {
		parseEncoding(encoding);
	}

	public ASN1 getASN1() {
		// Two elements are added in order: the algorithm identifier, then the BIT STRING.
		ASN1 result = ASN1.makeSequence(2);

		ASN1 paramSeq = null;

		switch (getType()) {
			case 3:
				result.addElement(ASN1.makeAlgorithmId(ASN1.getObjectId("RSA"), null));
				paramSeq = ASN1.makeSequence(2);
				// modulus and public exponent as INTEGERs
				paramSeq.addElement(new ASN1(ASN1.INTEGER, getBigInteger(2)));
				paramSeq.addElement(new ASN1(ASN1.INTEGER, getBigInteger(3)));
				break;
			case 12:
				OAEPParams oaepParams = getOAEP(23);

				// parameters that the encoding left out stay out
				result.addElement(oaepParams == null ? new ASN1(ASN1.SEQUENCE, new ASN1(6, "RSAES-OAEP"))
					: ASN1.makeAlgorithmId(ASN1.getObjectId("RSAES-OAEP"), oaepParams.getASN1()));
				paramSeq = ASN1.makeSequence(2);
				paramSeq.addElement(new ASN1(ASN1.INTEGER, getBigInteger(2)));
				paramSeq.addElement(new ASN1(ASN1.INTEGER, getBigInteger(3)));
				break;
			case 5:
				// For DSA the parameter bag encodes the whole algorithm identifier, and the key
				// material is just y as a bare INTEGER rather than a sequence.
				result.addElement(getCryptoBag(12).getASN1());
				paramSeq = new ASN1(ASN1.INTEGER, getBigInteger(11));
				break;
			case 8:
				result.addElement(getCryptoBag(18).getASN1());
				paramSeq = new ASN1(ASN1.INTEGER, getBigInteger(17));
				break;
			default:
				// Reached when the type code is none of 3, 12, 5 or 8.
				throw new RuntimeException();
		}

		// the key material is wrapped in a BIT STRING
		result.addElement(new ASN1(ASN1.BIT_STRING,
			paramSeq.getEncoded()));

		return result;
	}

	private void parseEncoding(ASN1 encoding) throws IOException {
		if (encoding.getType() != ASN1.SEQUENCE) {
			throw new IOException("Not a PublicKeyInfo!");
		}

		// Element 0 is the algorithm identifier; its resolved name picks the branch below.
		algorithm = encoding.getElementAt(0).gvAlgorithm();

		byte[] pk = encoding.getElementAt(1).gvByteArray();

		// The BIT STRING content is itself DER, so it is parsed again to reach the integers.
		ASN1 pkAsn = new ASN1(pk);

		String algName = ASN1.getName(algorithm);
		if (algName.equals("RSA")) {
			setType(3);
			put(2, pkAsn.getElementAt(0).gvBigInteger());
			put(3, pkAsn.getElementAt(1).gvBigInteger());
		} else if (algName.equals("DSA")) {
			setType(5);
			put(11, pkAsn.gvBigInteger());

			// The parameters come from the whole algorithm identifier element, mirroring how
			// getASN1 writes getCryptoBag(12).getASN1() in that position.
			CryptoBag p = new CryptoBag(encoding.getElementAt(0));
			if (p.getType() != 7) {
				throw new IOException("Invalid ASN.1 algorithm parameters, not DSA");
			}

			put(12, p);
		} else if (algName.equals("DH")) {
			setType(8);
			put(17, pkAsn.gvBigInteger());

			CryptoBag p = new CryptoBag(encoding.getElementAt(0));
			if (p.getType() != 10) {
				throw new IOException("Invalid ASN.1 algorithm parameters, not DH");
			}

			put(18, p);
		} else if (algName.equals("RSAES-OAEP")) {
			setType(12);

			// The OAEP parameters are optional; when absent, slot 23 holds null and getASN1 leaves
			// them out again.
			ASN1 paramsASN1 = encoding.getElementAt(0).getElementAt(1);
			OAEPParams oaepParams = paramsASN1 != null ? new OAEPParams(paramsASN1) : null;
			put(23, oaepParams);

			put(2, pkAsn.getElementAt(0).gvBigInteger());
			put(3, pkAsn.getElementAt(1).gvBigInteger());
		} else {
			throw new IOException("Unknown public key algorithm " + algorithm);
		}
	}

	/**
	 * Used only by the factories, which then fill the slots for the given type code.
	 */
	private PublicKey(int type) {
		super(type);
	}
}
