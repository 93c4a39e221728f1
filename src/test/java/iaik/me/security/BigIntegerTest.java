/*
 * Compares the library's own BigInteger with java.math.BigInteger. value draws operands, lib
 * carries them over through two's-complement bytes, and same demands that a result agrees in hex
 * text, compareTo, equals and bytes. The first test runs the arithmetic, bit and modular
 * operations on seeded random pairs; the second checks parsing, printing and byte forms, then the
 * exceptions and edge results for invalid or boundary input.
 */
package iaik.me.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The library's big numbers against java.math.BigInteger on random values of many lengths and
 * both signs, with carries across words (values near powers of two) and zero.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a wrong gcd or inverse may never return
class BigIntegerTest {

	private static final java.math.BigInteger J1 = java.math.BigInteger.ONE;

	/** a random value: up to 300 bits, sometimes 2^k or 2^k - 1, sometimes zero, either sign */
	private static java.math.BigInteger value(Random r) {
		// bits is 0 to 299; case 0 gives 2^bits, case 1 gives 2^bits - 1, which is 0 when bits is
		// 0, and the other three of five cases a random value below 2^bits.
		int bits = r.nextInt(300);
		java.math.BigInteger v;
		switch (r.nextInt(5)) {
			case 0: v = J1.shiftLeft(bits); break;
			case 1: v = J1.shiftLeft(bits).subtract(J1); break;
			default: v = new java.math.BigInteger(bits, r);
		}
		return r.nextBoolean() ? v.negate() : v;
	}

	private static BigInteger lib(java.math.BigInteger v) {
		return new BigInteger(v.toByteArray());
	}

	private static void same(java.math.BigInteger expected, BigInteger actual, String what) {
		assertEquals(expected.toString(16), actual.toString(16), what);
		assertEquals(0, actual.compareTo(lib(expected)), what);
		assertEquals(lib(expected), actual, what);
		// two's complement; a negative -2^(8k-1) keeps one more 0xFF byte than the JDK's
		assertEquals(expected, new java.math.BigInteger(actual.toByteArray()), what);
		// For example -128: the JDK gives the single byte 0x80 and the library 0xFF 0x80, so byte
		// arrays are compared only for values of zero and up.
		if (expected.signum() >= 0) {
			assertArrayEquals(expected.toByteArray(), actual.toByteArray(), what);
		}
	}

	@Test
	void arithmeticMatchesTheJdk() {
		// A fixed seed makes every run draw the same 2000 pairs, so a failure can be reproduced.
		Random r = new Random(4711);
		for (int i = 0; i < 2000; i++) {
			java.math.BigInteger a = value(r), b = value(r);
			BigInteger x = lib(a), y = lib(b);
			String in = a.toString(16) + ", " + b.toString(16);
			same(a.add(b), x.add(y), "add " + in);
			same(a.subtract(b), x.subtract(y), "subtract " + in);
			same(a.multiply(b), x.multiply(y), "multiply " + in);
			same(a.negate(), x.negate(), "negate " + in);
			same(a.max(b), x.max(y), "max " + in);
			assertEquals(a.compareTo(b), x.compareTo(y), "compare " + in);
			// Equality is checked against a fresh copy of b, so values are compared rather than
			// the same object.
			assertEquals(a.equals(b), x.equals(lib(b)), "equals " + in);
			if (b.signum() != 0) {
				java.math.BigInteger[] qr = a.divideAndRemainder(b);
				same(qr[0], x.divide(y), "divide " + in);
				same(qr[1], x.divideAndRemainder(y)[1], "remainder " + in);
			}
			// Checks that no call above changed x or y in place.
			same(a, x, "operands unchanged " + in);
			same(b, y, "operands unchanged " + in);
			// as documented, bit operations work on the magnitude; longValue and intValue keep the sign
			java.math.BigInteger m = a.abs();
			BigInteger xm = lib(m);
			int n = r.nextInt(100);
			assertEquals(m.bitLength(), x.bitLength(), "bitLength " + in);
			assertEquals(m.bitCount(), x.bitCount(), "bitCount " + in);
			assertEquals(m.getLowestSetBit(), x.getLowestSetBit(), "lowestSetBit " + in);
			assertEquals(m.testBit(n), x.testBit(n), "testBit " + n + " " + in);
			assertEquals(a.signum(), x.signum(), "signum " + in);
			same(m, x.abs(), "abs " + in);
			// The library shifts the magnitude and keeps the sign, unlike the JDK's floor shift:
			// for a = -5 and n = 1 the expected value is -(5 >> 1) = -2, while the JDK's -5 >> 1
			// is -3.
			same(m.shiftLeft(n).multiply(java.math.BigInteger.valueOf(a.signum())), x.shiftLeft(n), "shiftLeft " + n + " " + in);
			same(m.shiftRight(n).multiply(java.math.BigInteger.valueOf(a.signum())), x.shiftRight(n), "shiftRight " + n + " " + in);
			same(m.setBit(n), xm.setBit(n), "setBit " + n + " " + in);
			assertEquals(a.longValue(), x.longValue(), "longValue " + in);
			assertEquals(a.intValue(), x.intValue(), "intValue " + in);
			// modular operations (odd modulus: Montgomery form) and gcd on values of either sign
			java.math.BigInteger p = b.abs().setBit(0), e = value(r).abs();
			BigInteger mod = lib(p);
			same(a.mod(p), x.mod(mod), "mod " + in);
			same(a.modPow(e, p), x.modPow(lib(e), mod), "modPow " + e.toString(16) + " " + in);
			same(a.gcd(b), x.gcd(y), "gcd " + in);
			// An inverse is asked for only when one exists, that is p above 1 and m coprime to it.
			if (p.compareTo(J1) > 0 && m.gcd(p).equals(J1)) {
				same(m.modInverse(p), xm.modInverse(mod), "modInverse " + in);
			}
		}
	}

	@Test
	void bytesAndTextConvertLikeTheJdk() {
		Random r = new Random(815);
		for (int i = 0; i < 500; i++) {
			java.math.BigInteger a = value(r);
			// The radix covers the JDK's whole range, 2 to 36.
			int radix = 2 + r.nextInt(35);
			BigInteger x = new BigInteger(a.toString(radix), radix);
			same(a, x, "text " + a.toString(16) + " radix " + radix);
			assertEquals(a.toString(radix), x.toString(radix));
			assertEquals(a.toString(), x.toString());
			byte[] magnitude = a.abs().toByteArray();
			same(a, new BigInteger(a.signum(), magnitude), "sign and magnitude " + a.toString(16));
			// Drops the JDK's leading zero sign byte, for example 255 gives 00 FF and becomes FF;
			// toByteArray(false) must give that unsigned form, and no bytes at all for zero.
			byte[] unsigned = magnitude.length > 1 && magnitude[0] == 0 ? java.util.Arrays.copyOfRange(magnitude, 1, magnitude.length) : magnitude;
			assertArrayEquals(a.signum() == 0 ? new byte[0] : unsigned, lib(a.abs()).toByteArray(false));
			same(java.math.BigInteger.valueOf(a.longValue()), BigInteger.valueOf(a.longValue()), "valueOf " + a.longValue());
		}
		// rules: empty or malformed input, bad signum, division by zero, no inverse, even modulus
		assertThrows(NumberFormatException.class, () -> new BigInteger(new byte[0]));
		assertThrows(NumberFormatException.class, () -> new BigInteger("12x4", 10));
		assertThrows(NumberFormatException.class, () -> new BigInteger("", 16));
		assertThrows(NumberFormatException.class, () -> new BigInteger("1", 37));
		// The signum must be -1, 0 or 1, and 0 is allowed only with a zero magnitude.
		assertThrows(NumberFormatException.class, () -> new BigInteger(2, new byte[] {1}));
		assertThrows(NumberFormatException.class, () -> new BigInteger(0, new byte[] {1}));
		assertThrows(ArithmeticException.class, () -> BigInteger.valueOf(5).divide(BigInteger.ZERO));
		// gcd(6, 9) = 3, so there is no inverse; below, zero and -14, which is 0 mod 7, have none
		// either.
		assertThrows(ArithmeticException.class, () -> BigInteger.valueOf(6).modInverse(BigInteger.valueOf(9)));
		assertThrows(ArithmeticException.class, () -> BigInteger.ZERO.modInverse(BigInteger.valueOf(3)));
		assertThrows(ArithmeticException.class, () -> BigInteger.valueOf(-14).modInverse(BigInteger.valueOf(7)));
		// -3 * 2 = -6, which is 1 mod 7, so the inverse of a negative value comes out between 0
		// and 6.
		assertEquals(BigInteger.TWO, BigInteger.valueOf(-3).modInverse(BigInteger.valueOf(7)));
		assertEquals(new BigInteger("4fbf67", 16), new BigInteger("1a50197c3", 16).modInverse(new BigInteger("13bb273", 16)));
		// Modulo 1 every value is 0, so the inverse is 0 rather than an exception.
		assertEquals(BigInteger.ZERO, BigInteger.valueOf(5).modInverse(BigInteger.ONE));
		// The modulus 10 is even, which modPow refuses.
		assertThrows(ArithmeticException.class, () -> BigInteger.valueOf(6).modPow(BigInteger.TWO, BigInteger.valueOf(10)));
	}
}
