/*
 * Feeds SubjectPublicKeyInfo bytes made by the JDK, openssl and BouncyCastle to the library's
 * PublicKey, and through roundTrip requires each to re-encode identically. The values read back
 * through getBigInteger and getCryptoBag are compared with the JDK's view of the same key. An OAEP
 * key without parameters must still encrypt for the JDK to decrypt, and structures of other kinds
 * must be refused with IOException.
 */
package iaik.me.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.Test;

import iaik.me.asn1.ASN1;

/**
 * Public-key encoding: SubjectPublicKeyInfo structures made elsewhere parse into the key's values and encode back to
 * the same bytes.
 */
class PublicKeyTest {

	/** openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 (q 160 bits), then a key */
	private static final String DSA = "MIIBtjCCASsGByqGSM44BAEwggEeAoGBAMU9WZYoIom19rYlp+7F2MqmbBu853mGuFQ6chU/IxoSU+5AIi5XarN5M56nvhvENH+pl+xr"
			+ "Unq7+l6KQIg9KyM3PYhuqRA8twODxV2BrsS+2bEk8HuiffroHqQ+TXR8qZ5bO4dY+suYmrVIpXYKKALYLITuH9teS+GLrrIxzU9rAhUAw40Zky"
			+ "Cts9SZ519yTn4vs2JEuG8CgYAafJEtAURaKbQEl62WJBEq4KlT0v4EA0w16zEhk2uWP+YlfQIH9l88Cp+RwF9Z+ktJN1Jm7Modo3+Zdjf54DG0"
			+ "wHBq7nZKl6q1UEnbKO0hnkRdulPEXMQI5zYCTLwTlUQa7hiSHWvFYSaUV3k+6X+kRC/mqoJDvoik6HkLf0bKVQOBhAACgYArWWRMxMiCoyMbaP"
			+ "uWJc4f6w2o8Uyb793krgoFPzpn1qs2wZeTYfjuuXSf7hUMmeJoWa18huBqKHxFA0AGRfYiTFPuXwDO+2NzN6X8Wbf9YBu8SyrTZ3czBksXw/Nj"
			+ "1TmVOLyvIeC30XCMgmZTZZNYWjpZLnQkTY3jR8RPo7Ok+w==";

	/** openssl genpkey -genparam -algorithm DH -pkeyopt dh_paramgen_prime_len:512, then a key */
	private static final String DH = "MIGaMFMGCSqGSIb3DQEDATBGAkEAo8uZysCQAK8/sLQgZa5Bj7XSN0fMjxRsC7FUxbh7WYsE3E8XEjcOpcfmtnU/VmfzSjONTqpPaK2y"
			+ "nSKggDdX1wIBAgNDAAJAB6XbrQNN510eNOZgqIbUw4qexTRsIaZZVgc3WJRV4ci1hHiXG8Y+lU9L9MnpSj6CsbPCsmTy8xcjHyAX2YNfOg==";

	/**
	 * Converts back to java.math through two's-complement bytes so assertEquals can compare with
	 * the JDK's values.
	 */
	private static java.math.BigInteger j(BigInteger v) {
		return new java.math.BigInteger(v.toByteArray());
	}

	private static PublicKey roundTrip(byte[] spki) throws IOException {
		PublicKey key = new PublicKey(new ASN1(spki));
		// Byte-for-byte equality catches any field the library drops, reorders or encodes
		// differently.
		assertArrayEquals(spki, key.getASN1().getEncoded());
		return key;
	}

	@Test
	void foreignKeysParseAndEncodeToTheSameBytes() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair pair = g.generateKeyPair();
		RSAPublicKey rsa = (RSAPublicKey) pair.getPublic();
		PublicKey key = roundTrip(rsa.getEncoded());
		// For a JDK RSA key the library reports type 3, with the modulus and public exponent under
		// 2 and 3.
		assertEquals(3, key.getType());
		assertEquals(rsa.getModulus(), j(key.getBigInteger(2)));
		assertEquals(rsa.getPublicExponent(), j(key.getBigInteger(3)));

		byte[] der = Base64.getDecoder().decode(DSA);
		DSAPublicKey dsa = (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(der));
		key = roundTrip(der);
		assertEquals(5, key.getType());
		assertEquals(dsa.getY(), j(key.getBigInteger(11)));
		// The DSA domain parameters sit in a nested CryptoBag under 12, holding p, q and g under
		// 13, 14 and 15, while y is read from the key itself under 11.
		CryptoBag params = key.getCryptoBag(12);
		assertEquals(dsa.getParams().getP(), j(params.getBigInteger(13)));
		assertEquals(dsa.getParams().getQ(), j(params.getBigInteger(14)));
		assertEquals(dsa.getParams().getG(), j(params.getBigInteger(15)));

		der = Base64.getDecoder().decode(DH);
		DHPublicKey dh = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(der));
		key = roundTrip(der);
		// A DH key reports type 8, with y under 17 and p and g in the bag under 18.
		assertEquals(8, key.getType());
		assertEquals(dh.getY(), j(key.getBigInteger(17)));
		assertEquals(dh.getParams().getP(), j(key.getCryptoBag(18).getBigInteger(19)));
		assertEquals(dh.getParams().getG(), j(key.getCryptoBag(18).getBigInteger(20)));

		// RSAES-OAEP (openssl makes none): BouncyCastle puts the JDK's OAEP parameters around the RSA key
		AlgorithmParameters oaep = AlgorithmParameters.getInstance("OAEP");
		// SHA-256, MGF1 with SHA-256 and an explicit label differ from the OAEP defaults, so each
		// parameter must survive the round trip.
		oaep.init(new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(new byte[] { 1, 2 })));
		SubjectPublicKeyInfo bc = SubjectPublicKeyInfo.getInstance(rsa.getEncoded());
		// The same RSA key is kept and only the algorithm identifier changes, so the modulus read
		// back must still match.
		der = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,
				ASN1Primitive.fromByteArray(oaep.getEncoded())), bc.parsePublicKey()).getEncoded();
		key = roundTrip(der);
		assertEquals(12, key.getType());
		assertEquals(rsa.getModulus(), j(key.getBigInteger(2)));
		// The OAEP parameters under 23 name the hash as SHA256.
		assertEquals("SHA256", key.getOAEP(23).gethHashAlgorithm());

		// RSAES-OAEP without parameters: they stay out, and the key encrypts with the defaults
		key = roundTrip(new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP),
				bc.parsePublicKey()).getEncoded());
		// Cipher here is the library's own class from this package. It encrypts with the
		// parameterless OAEP key, and the JDK decrypts with SHA-1 and MGF1, so those must be the
		// defaults the library applies.
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEP");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(new byte[] { 1, 2, 3 }, jdk.doFinal(cipher.doFinal(new byte[] { 1, 2, 3 })));
	}

	@Test
	void otherStructuresAreRefused() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		byte[] ec = g.generateKeyPair().getPublic().getEncoded();
		// An EC key's SubjectPublicKeyInfo is refused with IOException.
		assertThrows(IOException.class, () -> new PublicKey(new ASN1(ec)));
		// A three-byte structure of another shape is refused the same way.
		assertThrows(IOException.class, () -> new PublicKey(new ASN1(new byte[] { 2, 1, 5 })));
	}
}
