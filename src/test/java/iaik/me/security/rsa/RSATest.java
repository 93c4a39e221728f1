/*
 * Checks the library's RSA key generation, ciphers and signatures against the JDK. A 1024-bit pair
 * from the library's generator and a 1025-bit pair built from java.math primes are made once in
 * keys() and shared by every test. Each key bag is turned into JDK keys by reading its numbers by
 * index, so the JDK's KeyFactory also checks the bag layout. Ciphertexts and signatures cross both
 * ways, library to JDK and JDK to library, while raw NoPadding calls through the JDK build or
 * inspect padded blocks directly. One seeded Random feeds the primes and every message, so the
 * data a test sees depends on which tests ran before it.
 */
package iaik.me.security.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.Signature;

/**
 * RSA key pairs, encryption and signatures (PKCS#1 and PSS) of the library, checked against the JDK's
 * KeyFactory, Cipher and Signature.
 */
class RSATest {

	/**
	 * Fixed seed, so the hand-built primes and the test messages repeat from run to run when the
	 * tests run in the same order.
	 */
	private static final Random RANDOM = new Random(2024);
	/**
	 * Generated pair shared by the tests; jdkPub and jdkPriv hold the same numbers as JDK key
	 * objects.
	 */
	private static PublicKey pub;
	private static PrivateKey priv;
	private static java.security.PublicKey jdkPub;
	private static java.security.PrivateKey jdkPriv;
	/** a key as made elsewhere: p of 480 bits below q of 545, and a modulus of 8n+1 bits (1025) */
	private static PublicKey pub2;
	private static PrivateKey priv2;

	@BeforeAll
	static void keys() throws Exception {
		// A null exponent lets the generator choose e; entry 0 of the returned bag is the public
		// key and entry 1 the private key.
		CryptoBag pair = generate("RSA", 1024, null);
		pub = (PublicKey) pair.getCryptoBag(0);
		priv = (PrivateKey) pair.getCryptoBag(1);
		jdkPub = jdkPublic(pub);
		jdkPriv = jdkPrivate(priv);
		java.math.BigInteger p, q, e = java.math.BigInteger.valueOf(65537), one = java.math.BigInteger.ONE;
		// A product of a 480-bit and a 545-bit prime has 1024 or 1025 bits, so the primes are
		// redrawn until it has 1025, the 8n+1 case.
		do {
			p = java.math.BigInteger.probablePrime(480, RANDOM);
			q = java.math.BigInteger.probablePrime(545, RANDOM);
		} while (p.multiply(q).bitLength() != 1025);
		// d is the inverse of e modulo (p-1)(q-1), the same relation the key-pair test checks for
		// generated keys.
		java.math.BigInteger d = e.modInverse(p.subtract(one).multiply(q.subtract(one)));
		// Converted through their byte form, in the order the private key takes them: n, e, d, p,
		// q, d mod (p-1), d mod (q-1) and q^-1 mod p.
		BigInteger[] v = Stream.of(p.multiply(q), e, d, p, q, d.mod(p.subtract(one)), d.mod(q.subtract(one)), q.modInverse(p))
				.map(x -> new BigInteger(x.toByteArray())).toArray(BigInteger[]::new);
		priv2 = PrivateKey.makeRSAPrivateKey(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
		pub2 = PublicKey.makeRSAPublicKey(v[0], v[1]);
	}

	/**
	 * Builds a pair of the given modulus size; a null exponent leaves the choice to the generator,
	 * and the third initialize argument is always null here.
	 */
	private static CryptoBag generate(String algorithm, int bits, BigInteger e) throws CryptoException {
		KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
		g.initialize(bits, e, null);
		return g.generateKeyPair();
	}

	private static java.math.BigInteger j(BigInteger v) {
		return new java.math.BigInteger(v.toByteArray());
	}

	private static java.security.PublicKey jdkPublic(CryptoBag k) throws Exception {
		// Entries 2 and 3 of a key bag are the modulus and the public exponent; private bags hold
		// n and e at the same indices.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(j(k.getBigInteger(2)), j(k.getBigInteger(3))));
	}

	private static java.security.PrivateKey jdkPrivate(CryptoBag k) throws Exception {
		// Entries 2 to 9 map in order onto the eight RSAPrivateCrtKeySpec arguments: modulus,
		// public and private exponent, p, q, both CRT exponents and the CRT coefficient.
		java.math.BigInteger[] v = new java.math.BigInteger[8];
		for (int i = 0; i < 8; i++) {
			v[i] = j(k.getBigInteger(2 + i));
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] lib(String transformation, int mode, CryptoBag key, Object params, byte[] in) throws CryptoException {
		// A fresh Cipher for each call, so no state carries over between operations; params may be
		// null, and the last init argument is always null here.
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, key, params, null);
		return c.doFinal(in);
	}

	/** the JDK's Cipher; its mode numbers are the library's */
	private static byte[] jdk(String transformation, int mode, java.security.Key key, OAEPParameterSpec spec, byte[] in) throws Exception {
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
		c.init(mode, key, spec);
		return c.doFinal(in);
	}

	/** a tampered ciphertext whose block is surely malformed: the block doubled (00 02 turns 00 04) */
	private static byte[] doubled(byte[] c) throws Exception {
		// Raw decryption gives the padded block, whose first byte is 0 for both PKCS#1 and OAEP,
		// so its value lies far below the 1024-bit modulus; doubling it therefore still leaves a
		// value that can be re-encrypted.
		byte[] block = jdk("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE, jdkPriv, null, c);
		return jdk("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, jdkPub, null, new java.math.BigInteger(1, block).shiftLeft(1).toByteArray());
	}

	/**
	 * Each call uses a fresh Signature. A CryptoException from verify counts as a rejection, but
	 * one thrown by setParams or initVerify still fails the test.
	 */
	private static boolean verifies(String algorithm, Object params, PublicKey pub, byte[] message, byte[] signature) throws CryptoException {
		Signature s = Signature.getInstance(algorithm);
		s.setParams(params);
		s.initVerify(pub);
		s.update(message);
		try {
			return s.verify(signature);
		} catch (CryptoException e) {
			return false;
		}
	}

	@ParameterizedTest
	@CsvSource({ "RSA, 1024, 65537", "RSA, 2048, 3", "RSAES-OAEP, 1024, 0", "RSA, 512, 0" })
	void keyPairsAreConsistentAndTheJdkUsesThem(String algorithm, int bits, int exponent) throws Exception {
		// An exponent column of 0 passes no exponent, so only the agreement of the chosen e
		// between the two bags is checked.
		CryptoBag pair = generate(algorithm, bits, exponent == 0 ? null : BigInteger.valueOf(exponent));
		CryptoBag pk = pair.getCryptoBag(0), sk = pair.getCryptoBag(1);
		// The two algorithm names give different bag type codes: 3 and 4 for RSA, 12 and 13 for
		// RSAES-OAEP.
		assertEquals(algorithm.equals("RSA") ? 3 : 12, pk.getType());
		assertEquals(algorithm.equals("RSA") ? 4 : 13, sk.getType());
		// Private entries 2 to 9 hold n, e, d, p, q, d mod (p-1), d mod (q-1) and q^-1 mod p, as
		// the assertions below confirm one by one.
		java.math.BigInteger n = j(sk.getBigInteger(2)), e = j(sk.getBigInteger(3)), d = j(sk.getBigInteger(4));
		java.math.BigInteger p = j(sk.getBigInteger(5)), q = j(sk.getBigInteger(6)), one = java.math.BigInteger.ONE;
		// The modulus must have exactly the requested size, for example 512 bits for the last row
		// and not 511.
		assertEquals(bits, n.bitLength());
		assertEquals(n, j(pk.getBigInteger(2)));
		assertEquals(exponent == 0 ? e : java.math.BigInteger.valueOf(exponent), j(pk.getBigInteger(3)));
		assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
		assertEquals(n, p.multiply(q));
		// e·d ≡ 1 modulo (p-1)(q-1), so decryption undoes encryption.
		assertEquals(one, e.multiply(d).mod(p.subtract(one).multiply(q.subtract(one))));
		assertEquals(d.mod(p.subtract(one)), j(sk.getBigInteger(7)));
		assertEquals(d.mod(q.subtract(one)), j(sk.getBigInteger(8)));
		assertEquals(one, q.multiply(j(sk.getBigInteger(9))).mod(p));
		byte[] m = bytes(20);
		// A JDK PKCS#1 round trip with keys rebuilt from the bags shows that the JDK's KeyFactory
		// accepts every generated number.
		byte[] c = jdk("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, jdkPublic(pk), null, m);
		assertArrayEquals(m, jdk("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, jdkPrivate(sk), null, c));
	}

	@ParameterizedTest
	@ValueSource(strings = { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEP", "RSA/ECB/OAEP SHA256", "RSA/ECB/NoPadding" })
	void encryptionRoundTripsAndInteroperatesWithTheJdk(String name) throws Exception {
		// A suffix after the space selects SHA-256 OAEP with a label; the part before it is the
		// library's transformation name.
		String transformation = name.split(" ")[0];
		OAEPParams params = null;
		OAEPParameterSpec spec = null;
		// The library's plain OAEP name means SHA-1 with MGF1 on the JDK side; the other names are
		// spelled the same in both.
		String jdkName = transformation.equals("RSA/ECB/OAEP") ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : transformation;
		if (name.endsWith("SHA256")) {
			byte[] label = "label".getBytes();
			// Both sides get the same hash, MGF1 hash and label, so either side can decrypt the
			// other's blocks.
			params = new OAEPParams();
			params.setHashAlgorithm("SHA256");
			params.setPSouceData(label);
			spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(label));
			jdkName = "RSA/ECB/OAEPPadding";
		}
		int leadingZeroBlocks = 0;
		// OAEP blocks whose masked seed starts with a zero byte (1 in 256) take a path of their own:
		// go on until two of them were decrypted
		for (int i = 0; i < 60 || (transformation.endsWith("OAEP") && leadingZeroBlocks < 2 && i < 5000); i++) {
			byte[] m = transformation.endsWith("NoPadding") ? bytes(128) : bytes(1 + RANDOM.nextInt(40));
			// Clearing the top bit keeps a 128-byte NoPadding message below 2^1023, and so below
			// any 1024-bit modulus; for padded names it only changes the data.
			m[0] &= 0x7F;
			byte[] c = lib(transformation, Cipher.ENCRYPT_MODE, pub, params, m);
			// The ciphertext always has the modulus length of 128 bytes, even when its integer has
			// leading zero bytes.
			assertEquals(128, c.length, "ciphertext length");
			assertArrayEquals(m, lib(transformation, Cipher.DECRYPT_MODE, priv, params, c));
			assertArrayEquals(m, jdk(jdkName, Cipher.DECRYPT_MODE, jdkPriv, spec, c));
			c = jdk(jdkName, Cipher.ENCRYPT_MODE, jdkPub, spec, m);
			// JDK blocks carry fresh random padding, so the library's decoder meets padding that
			// it did not produce itself.
			assertArrayEquals(m, lib(transformation, Cipher.DECRYPT_MODE, priv, params, c), "decrypting the JDK's block " + i);
			// Byte 0 of a raw OAEP block is the zero header, so byte 1 is the first byte of the
			// masked seed.
			if (transformation.endsWith("OAEP") && jdk("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE, jdkPriv, null, c)[1] == 0) {
				leadingZeroBlocks++;
			}
		}
	}

	@Test
	void paddingChecksRefuseMalformedBlocks() throws Exception {
		byte[] m = "sixteen byte msg".getBytes();
		// PKCS#1 blocks type 2: 00 02 PS 00 M, with at least 8 non-zero PS bytes
		byte[][] bad = new byte[5][];
		// Each block is 00 02, then 110 bytes of 0x5A at indices 2 to 111, then the message at 112
		// to 127; with no zero separator, all five start out malformed.
		for (int i = 0; i < bad.length; i++) {
			bad[i] = new byte[128];
			Arrays.fill(bad[i], 2, 112, (byte) 0x5A);
			bad[i][1] = 2;
			System.arraycopy(m, 0, bad[i], 112, 16);
		}
		bad[0][1] = 1; // wrong block type
		bad[1][0] = 0x01; // no leading zero byte
		bad[3][5] = 0; // padding only 3 bytes long
		bad[4][9] = 0; // padding 7 bytes long, one short
		byte[] good = bad[2].clone();
		good[111] = 0; // bad[2] has no zero byte after the padding
		// NoPadding encryption of a hand-built block decrypts back to exactly that block, so only
		// the library's unpadding is under test.
		byte[] c = jdk("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, jdkPub, null, good);
		assertArrayEquals(m, lib("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, priv, null, c));
		for (byte[] block : bad) {
			byte[] cb = jdk("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, jdkPub, null, block);
			assertThrows(CryptoException.class, () -> lib("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, priv, null, cb));
		}
		// A ciphertext one byte short of the 128-byte modulus length is refused.
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, priv, null, Arrays.copyOf(c, 127)));
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, priv, null, doubled(c)));
		// A PKCS#1 type 2 block carries at most 128 - 11 = 117 bytes, so 118 is one too many.
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, pub, null, new byte[118]));
		// OAEP: the longest message (k - 2hLen - 2 bytes), tampered ciphertext, another label, message too long
		byte[] longest = bytes(128 - 42);
		assertArrayEquals(longest, jdk("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", Cipher.DECRYPT_MODE, jdkPriv, null,
				lib("RSA/ECB/OAEP", Cipher.ENCRYPT_MODE, pub, null, longest)));
		byte[] o = lib("RSA/ECB/OAEP", Cipher.ENCRYPT_MODE, pub, null, m);
		// Doubling shifts the masked seed and the data block, so OAEP decoding must fail.
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/OAEP", Cipher.DECRYPT_MODE, priv, null, doubled(o)));
		OAEPParams labelled = new OAEPParams();
		labelled.setPSouceData(new byte[] { 1 });
		// A one-byte label differs from the one used for encryption, where none was given, so the
		// label hash check fails.
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/OAEP", Cipher.DECRYPT_MODE, priv, labelled, o));
		// 87 bytes is one over the 86-byte OAEP limit.
		assertThrows(CryptoException.class, () -> lib("RSA/ECB/OAEP", Cipher.ENCRYPT_MODE, pub, null, new byte[128 - 41]));
	}

	@ParameterizedTest
	@ValueSource(strings = { "SHA256withRSA", "SHA1withRSA", "SHA224withRSA", "MD5withRSA", "MD2withRSA", "RIPEMD160withRSA" })
	void pkcs1SignaturesInteroperateWithTheJdk(String algorithm) throws Exception {
		// RIPEMD160withRSA comes from the Bouncy Castle provider passed in; the other names come
		// from the JDK's installed providers.
		java.security.Signature jdk = algorithm.startsWith("RIPEMD")
				? java.security.Signature.getInstance(algorithm, new BouncyCastleProvider())
				: java.security.Signature.getInstance(algorithm);
		checkSignatures(algorithm, null, jdk, pub, priv);
		// The hand-built 1025-bit pair gives 129-byte signatures and goes through the same checks
		// as the 1024-bit pair.
		checkSignatures(algorithm, null, jdk, pub2, priv2);
	}

	@ParameterizedTest
	@CsvSource({ "SHA1withRSAandMGF1, , SHA-1", "SHA256withRSAandMGF1, , SHA-256", "SHA224withRSAandMGF1, , SHA-224",
			"RSASSA-PSS, SHA256, SHA-256", "RSASSA-PSS, SHA1, SHA-1" })
	void pssSignaturesInteroperateWithTheJdk(String algorithm, String hash, String jdkHash) throws Exception {
		// An empty hash column arrives as null; the hash is then in the algorithm name and no
		// PssParams are given.
		PssParams params = null;
		if (hash != null) {
			params = new PssParams();
			params.setHashFunc(hash);
			params.setMaskGenFunc("MGF1");
		}
		java.security.Signature jdk = java.security.Signature.getInstance("RSASSA-PSS");
		// The JDK side is fixed at a 20-byte salt and trailer field 1, settings the library's
		// signatures must match for verification to work both ways.
		jdk.setParameter(new PSSParameterSpec(jdkHash, "MGF1", new MGF1ParameterSpec(jdkHash), 20, 1));
		checkSignatures(algorithm, params, jdk, pub, priv);
		checkSignatures(algorithm, params, jdk, pub2, priv2);
	}

	private static void checkSignatures(String algorithm, Object params, java.security.Signature jdk, PublicKey pub, PrivateKey priv) throws Exception {
		// JDK keys are built from the keys passed in rather than from the shared fields, so both
		// sides use the same pair.
		java.security.PublicKey jdkPub = jdkPublic(pub);
		java.security.PrivateKey jdkPriv = jdkPrivate(priv);
		for (int i = 0; i < 5; i++) {
			// Message lengths run from 0 to 299, so an empty message can occur.
			byte[] message = bytes(RANDOM.nextInt(300));
			Signature s = Signature.getInstance(algorithm);
			s.setParams(params);
			s.initSign(priv, null);
			s.update(message);
			byte[] signature = s.sign();
			// The same JDK Signature is reinitialised each round, first for verifying and then for
			// signing.
			jdk.initVerify(jdkPub);
			jdk.update(message);
			assertTrue(jdk.verify(signature), "the JDK verifies");
			jdk.initSign(jdkPriv);
			jdk.update(message);
			byte[] jdkSignature = jdk.sign();
			assertTrue(verifies(algorithm, params, pub, message, jdkSignature), "verifies the JDK's");
			assertTrue(verifies(algorithm, params, pub, message, signature), "verifies its own");
			byte[] changed = message.clone();
			// An empty message has no byte to flip, so one zero byte is used instead; flipped to
			// 1, it differs from the empty input that was signed.
			changed = changed.length == 0 ? new byte[1] : changed;
			changed[changed.length / 2] ^= 1;
			assertFalse(verifies(algorithm, params, pub, changed, signature), "changed message");
			// The signature is altered only after its own verification, so the earlier checks saw
			// it intact.
			signature[RANDOM.nextInt(signature.length)] ^= 0x10;
			assertFalse(verifies(algorithm, params, pub, message, signature), "changed signature");
		}
	}

	@Test
	void parametersParseFromAsn1() throws Exception {
		// OAEP: the JDK's encoding of SHA-256, MGF1 with SHA-256 and a label, and NULL for the defaults
		byte[] label = { 7, 8, 9 };
		// The JDK's DER encoding of full OAEP parameters is the input, so the library's parser is
		// checked against another encoder.
		AlgorithmParameters ap = AlgorithmParameters.getInstance("OAEP");
		ap.init(new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(label)));
		OAEPParams oaep = new OAEPParams(new ASN1(ap.getEncoded()));
		// Hash names come back in the library's spelling, without the hyphen the JDK uses.
		assertEquals("SHA256", oaep.gethHashAlgorithm());
		assertEquals("MGF1", oaep.getMGA());
		assertEquals("SHA256", oaep.getMGFDigest());
		assertArrayEquals(label, oaep.getPSourceParams());
		// 05 00 is a DER NULL, which the parser takes as all defaults; encoding those defaults
		// gives the same two bytes back.
		OAEPParams defaults = new OAEPParams(new ASN1(new byte[] { 5, 0 }));
		assertTrue(defaults.isDefault());
		assertEquals("SHA1", defaults.gethHashAlgorithm());
		assertArrayEquals(new byte[] { 5, 0 }, defaults.getEncoded());
		// PSS: its own encoding parses back; the salt must be 20 bytes; unknown fields are refused
		PssParams pss = new PssParams();
		pss.setHashFunc("SHA256");
		pss.setMaskGenFunc("MGF1");
		// A round trip through the library's own encoding.
		PssParams parsed = new PssParams(new ByteArrayInputStream(pss.getEncoded()));
		assertEquals("SHA256", parsed.getHashFunc());
		assertEquals("MGF1", parsed.getMaskGenFunc());
		// For field 2, a value of 20 must parse; for field 4, a value of 1 is built but not
		// parsed; each field holding 32 must then be refused.
		for (int field : new int[] { 2, 4 }) {
			ASN1 seq = ASN1.makeSequence(1);
			seq.addElement(new ASN1(Integer.MIN_VALUE + field, BigInteger.valueOf(field == 2 ? 20 : 1)));
			if (field == 2) {
				assertEquals(20, new PssParams(new ByteArrayInputStream(seq.getEncoded())).getSaltLength());
			}
			seq = ASN1.makeSequence(1);
			seq.addElement(new ASN1(Integer.MIN_VALUE + field, BigInteger.valueOf(32)));
			byte[] encoded = seq.getEncoded();
			assertThrows(CryptoException.class, () -> new PssParams(new ByteArrayInputStream(encoded)));
		}
	}

	@Test
	void unknownAlgorithmsAndWrongSettingsAreRefused() throws Exception {
		// An unknown algorithm, a non-RSA cipher, CBC mode and PKCS5 padding are each refused at
		// getInstance.
		for (String t : new String[] { "Foo/ECB/PKCS1Padding", "AES/CBC/PKCS5Padding", "RSA/CBC/PKCS1Padding", "RSA/ECB/PKCS5Padding" }) {
			assertThrows(CryptoException.class, () -> Cipher.getInstance(t), t);
		}
		for (String s : new String[] { "SHA512withRSA", "SHA1withDSA", "withRSA" }) {
			// The refusal may come from getInstance or from initSign; either one satisfies the
			// check.
			assertThrows(CryptoException.class, () -> Signature.getInstance(s).initSign(priv, null), s);
		}
		assertThrows(CryptoException.class, () -> KeyPairGenerator.getInstance("DSA"));
		// An exponent given as a String rather than a BigInteger is refused.
		assertThrows(CryptoException.class, () -> KeyPairGenerator.getInstance("RSA").initialize(1024, "3", null));
		// a PSS name without a hash needs PssParams
		assertThrows(CryptoException.class, () -> Signature.getInstance("RSASSA-PSS").initSign(priv, null));
		assertEquals("SHA256withRSA", Signature.getInstance("1.2.840.113549.1.1.11").getAlgorithm()); // OIDs name too
		// A bag of type 5, none of the key codes 3, 4, 12 or 13 seen above, is refused as a cipher
		// key.
		assertThrows(CryptoException.class, () -> Cipher.getInstance("RSA").init(Cipher.ENCRYPT_MODE, new CryptoBag(5)));
	}
}
