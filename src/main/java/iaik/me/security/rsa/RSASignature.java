/*
 * Signs and verifies with PKCS#1 v1.5 RSA. The digest is named by the algorithm string, and the
 * digest bytes are framed by a DigestInfo prefix before the padded RSA operation. `initSign` or
 * `initVerify` must run first, since they resolve `md` and set up `cipher`.
 */
package iaik.me.security.rsa;

import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.security.Signature;
import iaik.me.utils.CryptoUtils;

public class RSASignature extends Signature {

	private Cipher cipher;

	public RSASignature() throws CryptoException {
	}

	public boolean verify(byte[] sig) throws CryptoException {
		// Finishing the digest first also resets `md` for the next message, even when decryption
		// fails below.
		byte[] digest = md.digest();
		byte[] asn1encoded;
		try {
			asn1encoded = cipher.doFinal(sig);
		} catch (CryptoException e) {
			// a signature that does not unpad (such as one checked with another key) does not verify
			return false;
		}

		byte[][] digestInfoEncoding = md.getEncodedDigestInfo();

		// A match needs the recovered block to be exactly one known prefix followed by the freshly
		// computed digest.
		for (int i = 0; i < digestInfoEncoding.length; i++)
		{
			if (asn1encoded.length - digest.length != digestInfoEncoding[i].length)
				continue;

			if (!CryptoUtils.equalsBlock(digestInfoEncoding[i], 0, asn1encoded,
					0, digestInfoEncoding[i].length))
				continue;

			if (CryptoUtils.equalsBlock(asn1encoded,
					digestInfoEncoding[i].length, digest, 0, digest.length))
				return true;
		}

		return false;
	}

	public byte[] sign() throws CryptoException {
		byte[] digest = md.digest();
		// use the first DigestInfo encoding
		byte[] asn1encoded = new byte[md.getEncodedDigestInfo()[0].length + digest.length];

		System.arraycopy(md.getEncodedDigestInfo()[0], 0, asn1encoded, 0, md.getEncodedDigestInfo()[0].length);
		System.arraycopy(digest, 0, asn1encoded, md.getEncodedDigestInfo()[0].length, digest.length);

		return cipher.doFinal(asn1encoded);
	}

	public void initVerify(PublicKey key) throws CryptoException {
		resolveDigest();
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
	}

	public void initSign(PrivateKey key, SecureRandom rng) throws CryptoException {
		resolveDigest();
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
	}

	private void resolveDigest() throws CryptoException {
		if (md != null)
			return;
		String algo = getAlgorithm();
		if (algo.endsWith("withRSA")) {
			// Drops the seven characters of "withRSA", so "SHA256withRSA" becomes "SHA256"; an
			// already set `md` is kept.
			algo = algo.substring(0, algo.length() - 7);
			md = MessageDigest.getInstance(algo);
		} else
			throw new CryptoException("Invalid RSA signature algorithm: " + algo);
	}
}
