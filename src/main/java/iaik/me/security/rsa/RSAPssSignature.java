package iaik.me.security.rsa;

import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.security.Signature;
import iaik.me.utils.CryptoUtils;

public class RSAPssSignature extends Signature {

	/**
	 * Fixed 20-byte salt for both signing and verifying.
	 */
	final int saltLength = 20;
	final byte[] zeroPrefix = new byte[8];
	private int modulusBits;

	private Cipher cipher;

	public boolean verify(byte[] sig) throws CryptoException {
		byte[] hash = md.digest();
		MessageDigest emsaDigest = resolveDigest();
		byte[] calcSig = cipher.doFinal(sig);
		// with a modulus of 8n+1 bits, emLen is one less than the RSA output's length
		byte[] em = new byte[(modulusBits + 6) / 8];
		System.arraycopy(calcSig, calcSig.length - em.length, em, 0, em.length);
		return emsaPssVerify(em, hash, saltLength, emsaDigest);
	}

	public byte[] sign() throws CryptoException {
		byte[] digest = md.digest();
		return cipher.doFinal(emsaPssEncode(digest, saltLength, md));
	}

	private boolean emsaPssVerify(final byte[] em, final byte[] mHash, final int sLen, MessageDigest digest) throws CryptoException {
		// emBits is one below the modulus size; for 2048 bits emLen is 256, and with a 20-byte
		// hash dbLen is 235 and PS_len is 214.
		int emBits = modulusBits - 1;
		int emLen = (emBits + 7) / 8;
		int hLen = digest.getDigestLength();
		int dbLen = (emLen - hLen - 1);
		int PS_len = dbLen - sLen - 1;
		// The top 8*emLen - emBits bits (one bit in the example) must already be zero before
		// unmasking.
		if ((em[0] & (0xFF << (8 - (8 * emLen - emBits))) & 0xFF) != 0) {
			throw new CryptoException("Invalid signature. " +
									  "Leftmost 8emLen - emBits not " +
									  "all zero.");
		}
		/* o Let dbMask = MGF(H, emLen - hLen - 1).
		 * o Let DB = maskedDB \xor dbMask. */
		MGF.mgf1(em, 0, dbLen, em, dbLen, hLen, digest);
		
		/* o Set the leftmost 8emLen - emBits bits of the leftmost octet in
		 *  maskedDB to zero. */
		em[0] &= 0xFF >>> (8 * emLen - emBits);

		/* o Check that the padding string PS consists of zero octets. */
		int i;
		for (i = 0; i < PS_len; i++)
			if (em[i] != 0)
				throw new CryptoException("Bad PSS padding: wrong leading " +
										  "zeroes!");

		// i equals PS_len here, where DB must hold the 0x01 separator.
		if (em[i] != 0x01 ||
				em[em.length - 1] != ((byte)0xbc))
			throw new CryptoException("Bad PSS padding: no 0x01 or 0xbc!");

		/* o Let salt be the last sLen octets of DB. */
		byte[] salt = new byte[sLen];
		System.arraycopy(em, dbLen - sLen, salt, 0, sLen);

		/* o Let
		 *  H' = HASH(00 || 00 || 00 || 00 || 00 || 00 || 00 || 00 || Hash).
		 * o Evaluate whether (H == H') */
		digest.reset();
		digest.update(zeroPrefix);
		digest.update(mHash);
		byte[] hash = digest.digest(salt);
		return CryptoUtils.equalsBlock(hash, 0, em, dbLen, hLen);
	}

	private byte[] emsaPssEncode(final byte[] mHash, final int sLen,
								 MessageDigest digest) throws CryptoException
	{
		int emBits = modulusBits - 1;
		int emLen = (emBits + 7) / 8;
		byte[] em = new byte[emLen];
		int hLen;
		byte[] salt;
		int PS_len;

		/* o trailer field 0xbc */
		em[em.length - 1] = (byte)0xbc;

		hLen = digest.getDigestLength();
		/* o Generate a random octet string salt of length sLen; if sLen = 0,
		 *  then salt is the empty string. */
		salt = new byte[sLen];
		SecureRandom sRand = SecureRandom.getDefault();
		sRand.nextBytes(salt);

		/* o Let
		 *   M' = (00 00 00 00 00 00 00 00 || mHash || salt);
		 *   M' is an octet string of length 8 + hLen + sLen with eight
		 *   initial zero octets. */
		/* o Let H = Hash(M'), an octet string of length hLen. */
		digest.update(em, 0, 8);
		digest.update(mHash);
		digest.update(salt);
		digest.digest(em, emLen - hLen - 1);

		/* o Generate an octet string PS consisting of emLen - sLen - hLen - 2
		 *  zero octets. The length of PS may be 0. */
		PS_len = emLen - sLen - hLen - 2;
		CryptoUtils.zeroBlock(em, 0, PS_len);
		em[PS_len] = 0x01;
		System.arraycopy(salt, 0, em, PS_len + 1, sLen);

		/* o Let dbMask = MGF(H, emLen - hLen - 1). */
		MGF.mgf1(em, 0, emLen - hLen - 1, em, emLen - hLen - 1, digest.getDigestLength(), digest);
		/* o Let maskedDB = DB \xor dbMask. */

		/* clear the leftmost 8emLen - emBits bits */
		em[0] &= (byte)(0xFF >>> (8 * emLen - emBits));

		return em;
	}

	public void initVerify(PublicKey key) throws CryptoException {
		// Mode 2 is used for verifying with the public key and mode 1 for signing; raw RSA,
		// because the PSS encoding is done in this class.
		cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		md = resolveDigest();
		modulusBits = key.getKeyLength();
	}

	public void initSign(PrivateKey key, SecureRandom rng) throws CryptoException {
		cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		md = resolveDigest();
		modulusBits = key.getKeyLength();
	}

	private MessageDigest resolveDigest() throws CryptoException {
		if (md != null)
			return md;
		String algo = getAlgorithm();
		if (algo.endsWith("withRSAandMGF1")) {
			// Example: "SHA256withRSAandMGF1" yields digest "SHA256".
			algo = algo.substring(0, algo.indexOf("with"));
			return MessageDigest.getInstance(algo);
		}
		// "RSASSA-PSS" takes the hash (also MGF1's) from setParams, SHA-1 when PssParams names none
		if (params_ instanceof PssParams)
			return MessageDigest.getInstance(((PssParams) params_).getHashFunc() != null ? ((PssParams) params_).getHashFunc() : "SHA1");
		throw new CryptoException("Invalid RSA signature algorithm: " + algo);
	}
}
