/*
 * Generates RSA key pairs from two large probable primes. Each prime is built by `generatePrime`,
 * which checks candidates with `isProbablePrime`: trial division by small odd primes
 * (`hasSmallFactor`), then Miller-Rabin rounds (`passesMillerRabin`). `generateKeyPair` sizes both
 * primes from `keySize` and rejects pairs whose difference is too short. It then picks or checks
 * the public exponent and derives the CRT values. An `initialize` overload sets `keySize`,
 * `publicExponent`, `random` and optionally `oaepParams`; it is meant to run first, and the
 * algorithm name then decides between plain RSA and RSA-OAEP keys.
 */
package iaik.me.security.rsa;

import iaik.me.security.BigInteger;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.utils.SysUtil;

import java.util.Random;

public class RSAKeyPairGenerator extends KeyPairGenerator {

    private final static BigInteger ZERO = BigInteger.valueOf(0);
    private final static BigInteger ONE = BigInteger.valueOf(1);
    private final static BigInteger TWO = BigInteger.valueOf(2);

    /**
     * Only a starting point when no exponent was supplied; it is raised by 2 until it is coprime
     * with (p-1)(q-1).
     */
    private final static BigInteger defaultPublicExponent = BigInteger.valueOf(65537);

    private int keySize;
    /**
     * Null means `generateKeyPair` chooses the exponent itself.
     */
    private BigInteger publicExponent;
    private SecureRandom random;
    private OAEPParams oaepParams;

    /**
     * Setting bit 0 makes the start odd, so stepping by 2 visits only odd values; an odd n is
     * returned unchanged if already probably prime.
     */
    private static BigInteger nextPrime(BigInteger n) {
        BigInteger result = n.setBit(0);
        while (!isProbablePrime(result))
            result = result.add(TWO);
        return result;
    }

    private static boolean passesMillerRabin(BigInteger candidate) {
        int millerRabinRounds;
        int bits = candidate.bitLength();
        BigInteger one, two, candidateMinusOne, rangeFactor, range, s, r;
        int S, R;
        int t;
        BigInteger a, y;
        byte[] rn;
        Random rand;

        // Fewer rounds are run as the candidate grows, for example 3 rounds for a 1024-bit
        // candidate and 2 above 1250 bits.
        if (bits <= 500) {
            if (bits <= 100)
                millerRabinRounds = 27;
            else if (bits <= 150)
                millerRabinRounds = 18;
            else if (bits <= 200)
                millerRabinRounds = 15;
            else if (bits <= 250)
                millerRabinRounds = 12;
            else if (bits <= 300)
                millerRabinRounds = 9;
            else if (bits <= 350)
                millerRabinRounds = 8;
            else if (bits <= 400)
                millerRabinRounds = 7;
            else
                millerRabinRounds = 6;
        } else {
            if (bits <= 600)
                millerRabinRounds = 5;
            else if (bits <= 800)
                millerRabinRounds = 4;
            else if (bits <= 1250)
                millerRabinRounds = 3;
            else
                millerRabinRounds = 2;
        }
        t = millerRabinRounds;

        one = BigInteger.valueOf(1);
        two = BigInteger.valueOf(2);
        candidateMinusOne = candidate.subtract(one);
        s = candidateMinusOne;
        // Writes candidate-1 as 2^S·r with r odd; for candidate 13, 12 = 4·3 gives S = 2 and r =
        // 3.
        S = s.getLowestSetBit();
        r = s.shiftRight(S);
        R = bits;

        rangeFactor = BigInteger.valueOf(4);
        range = candidate.subtract(rangeFactor);

        rn = new byte[20];

        // populate byte array with random data
        rand = new Random();
        SysUtil.nextBytes(rand, rn);

        // set up csprng with the seed
        SecureRandom secureRandom = SecureRandom.getDefault();
        secureRandom.setSeed(rn);

        for (;;) {
            a = new BigInteger(R + 4, secureRandom);
            // Reducing modulo candidate-4 and adding 2 keeps each witness a in [2, candidate-3];
            // for 13 that is 2..10.
            a = a.mod(range);
            a = a.add(two);
            y = a.modPow(r, candidate);

            // y of 1 or candidate-1 passes this round; otherwise y is squared up to S-1 times and
            // must reach candidate-1 without first hitting 1.
            if (y.compareTo(one) != 0 && y.compareTo(candidateMinusOne) != 0)
            {
                int j = 1;
                while (j <= S - 1 && (j == 1 || y.compareTo(candidateMinusOne) != 0))
                {
                    y = y.modPow(two, candidate);
                    if (y.compareTo(one) == 0)
                        return false;
                    j = j + 1;
                }

                if (y.compareTo(candidateMinusOne) != 0)
                    return false;
            }

            t = t - 1;

            if (!(t != 0))
                return true;
        }
    }

    private static boolean isProbablePrime(BigInteger n) {
        if (n.compareTo(ONE) <= 0)
            return false;
        if (hasSmallFactor(n))
            return false;

        return passesMillerRabin(n);
    }

    /**
     * `keySize`, `random` and any exponent are stored before the OAEP check, so they remain set
     * even when the exception is thrown.
     */
    public void initialize(int keySize, Object params, SecureRandom random, Object oaepParams) throws CryptoException {
        initialize(keySize, params, random);
        if (oaepParams instanceof OAEPParams) {
            this.oaepParams = (OAEPParams) oaepParams;
            return;
        }
        throw new CryptoException("No OAEP parameter provided!");
    }

    /**
     * A null params leaves any previously set exponent in place.
     */
    public void initialize(int keySize, Object params, SecureRandom random) throws CryptoException {
        this.keySize = keySize;
        this.random = random;
        if (params != null) {
            if (params instanceof BigInteger)
                publicExponent = (BigInteger) params;
            else
                throw new CryptoException("Parameter must be BigInteger (public exponent)!");
        }
    }

    private static boolean hasSmallFactor(BigInteger b_candidate) {
        int candidate;
        long smallFactors;
        int smallFactor = 0;
        boolean hasSmallFactor = false;
        /* trial divisors (odd primes 3 to 43) */
        final long primeProductA =  3L * 5 * 7 * 11 * 13 * 17 * 19 * 23;
        final long primeProductB = 29L * 31 * 37 * 41 * 43;

        if (!b_candidate.testBit(0))    // even numbers cannot be prime
            hasSmallFactor = true;

        // Reducing to a long first lets every later trial division use int arithmetic on the
        // residue.
        smallFactors = b_candidate.mod(smallPrimeProduct).longValue();

        candidate = (int)(smallFactors % primeProductA);
        if (candidate % 3 == 0)  smallFactor = 3;
        if (candidate % 5 == 0)  smallFactor = 5;
        if (candidate % 7 == 0)  smallFactor = 7;
        if (candidate % 11 == 0) smallFactor = 11;
        if (candidate % 13 == 0) smallFactor = 13;
        if (candidate % 17 == 0) smallFactor = 17;
        if (candidate % 19 == 0) smallFactor = 19;
        if (candidate % 23 == 0) smallFactor = 23;
        if (smallFactor != 0) hasSmallFactor = true;
        else {
            candidate = (int)(smallFactors % primeProductB);
            if (candidate % 29 == 0) smallFactor = 29;
            if (candidate % 31 == 0) smallFactor = 31;
            if (candidate % 37 == 0) smallFactor = 37;
            if (candidate % 41 == 0) smallFactor = 41;
            if (candidate % 43 == 0) smallFactor = 43;
            if (smallFactor != 0)
                hasSmallFactor = true;
        }
        return hasSmallFactor;
    }

    private static BigInteger ratioNumerator = BigInteger.valueOf(142);
    private static BigInteger ratioDenominator = BigInteger.valueOf(100);
    private final static BigInteger smallPrimeProduct = BigInteger.valueOf(6541380665835015L);

    private static BigInteger generatePrime(int index, SecureRandom r) {
        /* determine search bound */
        BigInteger k = ZERO.setBit(511 + 128 * index);
        // The bound is 1.42·2^(511+128·index), so the loop below keeps only r1 in the top part of
        // the (512+128·index)-bit range.
        k = k.multiply(ratioNumerator).divide(ratioDenominator);

        /* choose a uniformly distributed r */
        BigInteger r1 = null;
        do {
            r1 = new BigInteger(512 + 128 * index, r);
        } while (r1.compareTo(k) == -1);

        BigInteger tmp_1, tmp_2, gap;
        BigInteger p = new BigInteger(101, r);
        p = nextPrime(p);
        BigInteger q = new BigInteger(101, r);
        q = nextPrime(q);

        // tmp_1 is 1 mod p and 0 mod q, tmp_2 the reverse, so their difference is ±1 modulo each
        // of p and q.
        tmp_1 = q.modInverse(p).multiply(q);
        tmp_2 = p.modInverse(q).multiply(p);

        if (tmp_1.compareTo(tmp_2) >= 0)
            gap = tmp_1.subtract(tmp_2);
        else
            gap = tmp_2.subtract(tmp_1);

        BigInteger product = p.multiply(q);
        // Adds to r1 the amount that makes v ≡ gap (mod p·q) with v ≥ r1; with product 15, gap 4
        // and r1 100 this adds 9, giving 109.
        BigInteger v = r1.add(gap.mod(product).add(product).subtract(r1.mod(product)).mod(product));

        // Adding p·q keeps that congruence, so the result has one of p, q dividing v-1 and the
        // other dividing v+1.
        while (!isProbablePrime(v)) {
            v = v.add(product);
        }
        return v;
    }

    public CryptoBag generateKeyPair() {
        if (random == null) random = SecureRandom.getDefault();

        PublicKey publicKey;
        PrivateKey privateKey;
        BigInteger p, q, e, n, d, dp, dq, iq;
        BigInteger p_minus_one, q_minus_one, lambda_n;
        int addstrength;

        e = this.publicExponent;

        // Enforce minimum key size
        if (keySize < 512) keySize = 512;

        // Prime size is 512+128·addstrength bits: 2048 gives 4 (1024-bit primes), 1024 gives 0
        // (512-bit), 768 gives -1 (384-bit), 512 gives -2 (256-bit).
        if (keySize >= 1024)
        {
            addstrength = (keySize - 769) / 256;
        } else {
            addstrength = (keySize - 1024) / 256;
        }

        // retry with fresh primes until they differ enough and the exponent fits
        for (;;)
        {
            p = generatePrime(addstrength, random);
            q = generatePrime(addstrength, random);

            // Keeping p ≥ q makes iq = q⁻¹ mod p the CRT coefficient paired with this order.
            if (p.compareTo(q) < 0)
            {
                BigInteger tmp = p; p = q; q = tmp;
            }

            int sizediff = p.subtract(q).abs().bitLength();
            // For 1024-bit keys the primes must differ in at least 412 bits, for 2048-bit keys in
            // 924.
            if (sizediff < 412 + 128 * addstrength) {
                continue;
            }

            p_minus_one = p.subtract(ONE);
            q_minus_one = q.subtract(ONE);
            // Used as the modulus for the private exponent, so d is the inverse of e modulo
            // (p-1)(q-1).
            lambda_n = p_minus_one.multiply(q_minus_one);

            // A chosen exponent always exists, while a supplied one that shares a factor forces
            // fresh primes; the field itself is never changed.
            if (e == null) {
                e = defaultPublicExponent;
                while (e.gcd(lambda_n).compareTo(ONE) != 0)
                {
                    e = e.add(TWO);
                }
            } else if (e.gcd(lambda_n).compareTo(ONE) != 0) {
                continue;
            }
            break;
        }

        n = p.multiply(q);
        d = e.modInverse(lambda_n);

        dp = d.mod(p_minus_one);
        dq = d.mod(q_minus_one);
        iq = q.modInverse(p);

        if( getAlgorithm().equals("RSA") ) {
			publicKey = PublicKey.makeRSAPublicKey(n, e);
        	privateKey = PrivateKey.makeRSAPrivateKey(n, e, d, p, q, dp, dq, iq);
        } else {
            // we have RSA-OAEP
            if (oaepParams == null)
                oaepParams = new OAEPParams();
            publicKey = PublicKey.makeRSAOAEPPublicKey(n, e, oaepParams);
            privateKey = PrivateKey.makeRSAOAEPPrivateKey(n, e, d, p, q, dp, dq, iq, oaepParams);
        }

        return CryptoBag.makeKeyPair(publicKey, privateKey);
    }
}
