/*
 * Generates an RSA key pair, signs a message and checks that signature with the same Signature
 * object, then encrypts the message with the public key and decrypts it with the private key,
 * printing each result.
 */
import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.Signature;

/**
 * The iaik.me library in short: makes an RSA key pair, signs and verifies with SHA256withRSA, then
 * encrypts and decrypts with RSA/ECB/PKCS1Padding.
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit modulus, no algorithm parameters, and a null random for the default source of
		// random data.
		generator.initialize(2048, null, null);
		CryptoBag keyPair = generator.generateKeyPair();
		// The pair is a type 1 bag: slot 0 holds the public key, slot 1 the private key.
		PublicKey publicKey = (PublicKey) keyPair.getCryptoBag(0);
		PrivateKey privateKey = (PrivateKey) keyPair.getCryptoBag(1);
		// getKeyLength is the bit length of slot 2, the modulus n; slot 3 holds the public
		// exponent e.
		System.out.println("key pair: " + publicKey.getKeyLength() + "-bit modulus, public exponent "
				+ publicKey.getBigInteger(3));

		byte[] message = "Hello from iaik.me".getBytes("UTF-8");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey, null);
		signature.update(message);
		byte[] signed = signature.sign();
		// initVerify re-arms the same object, so the message must be fed again before verify.
		signature.initVerify(publicKey);
		signature.update(message);
		System.out.println("SHA256withRSA signature: " + signed.length + " bytes, verifies: " + signature.verify(signed));

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encrypted = cipher.doFinal(message);
		// The same Cipher is reused: init in decrypt mode with the private key reverses the
		// encryption.
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		System.out.println("RSA/ECB/PKCS1Padding: " + encrypted.length + " bytes encrypted, decrypted: "
				+ new String(cipher.doFinal(encrypted), "UTF-8"));
	}
}
