/*
 * Mutable multi-word integer arithmetic behind BigInteger: each instance keeps a sign, a count of
 * words in use and a little-endian array of 32-bit words, and most operations work in place on
 * arrays the caller has already allocated, so the loops reuse storage. The instance methods add,
 * subtract, shift, multiply, square and Montgomery-reduce. Several of them call BigInteger's
 * native routines when BigInteger.nativeLoaded is set and the Java loops otherwise. The static
 * entry points modPow, divideAndRemainder, extendedGcd and multiply copy BigInteger values into
 * these buffers, do the work, and convert back with toBigInteger. Results are written into the
 * arrays already present, so callers size every buffer for its largest intermediate, and a temp
 * argument is overwritten.
 */
package iaik.me.security;

class BigIntegerArithmetic {

    /**
     * Sign of the value, +1 or -1 for nonzero values; zero is marked by length 0, with signum 1 or
     * 0 depending on which method produced it.
     */
    private int signum;
    /**
     * Number of words of digits in use; words at and above this index are ignored, and most
     * results are trimmed so the word at length - 1 is nonzero.
     */
    private int length;
    /**
     * Magnitude as unsigned 32-bit words, least significant first, so digits[0] holds bits 0 to
     * 31.
     */
    private int[] digits;
    /**
     * Wraps BigInteger.ZERO's word array; modPow locks on it while setting native parameters.
     */
    private static final BigIntegerArithmetic ZERO;
    /**
     * Wraps BigInteger.ONE; extendedGcd copies it into its starting coefficients.
     */
    private static final BigIntegerArithmetic ONE;
    /**
     * Masks a sign-extended word back to its unsigned value once it is widened to long.
     */
    private static final long INT_MASK = 0xFFFFFFFFL;

    /**
     * Hexadecimal text of the value, with '-' put in front when signum is negative.
     */
    public String toString() {
        String temp = toBigInteger().toString(BigInteger.HEX_RADIX);
        return signum < 0 ? '-' + temp : temp;
    }

    /**
     * Exchanges length, sign and array references, so a value computed into a scratch object
     * becomes this object's value without copying, and the old array becomes the new scratch
     * buffer.
     */
    void swap(BigIntegerArithmetic other) {
        int tmp = this.length;
        this.length = other.length;
        other.length = tmp;
        tmp = this.signum;
        this.signum = other.signum;
        other.signum = tmp;
        int[] tmpDigits = this.digits;
        this.digits = other.digits;
        other.digits = tmpDigits;
    }

    /**
     * Sets |this| to |this| - |other| in place and leaves the sign alone; callers first check with
     * compareMagnitude that |this| >= |other|.
     */
    void subtractMagnitude(BigIntegerArithmetic other) {
        long borrow = 0L;
        int i;
        for (i = 0; i < other.length; ++i) {
            // borrow is this word minus other word plus the previous borrow (0 or -1); its low 32
            // bits are the result word and its sign gives the next borrow, e.g. 0 - 1 stores
            // 0xFFFFFFFF and carries -1.
            borrow += (long) this.digits[i] & INT_MASK;
            borrow -= (long) other.digits[i] & INT_MASK;
            this.digits[i] = (int) borrow;
            borrow = borrow < 0L ? -1L : 0L;
        }

        if (borrow != 0L) {
            // propagate the borrow through the words that were zero
            while (this.digits[i++]-- == 0) {
            }
        }

        // Drops leading zero words, e.g. 0x1_00000000 - 1 leaves a zero top word and length falls
        // from 2 to 1.
        while (this.length > 0 && this.digits[this.length - 1] == 0) {
            --this.length;
        }

    }

    /**
     * Puts this squared into result with signum 1; result.digits needs room for 2 * length words.
     */
    void square(BigIntegerArithmetic result) {
        if (BigInteger.nativeLoaded) {
            result.length = BigInteger.nativeSquare(this.digits, this.length, result.digits);
            result.signum = 1;
        } else {
            this.squareSlow(result);
        }
    }

    /**
     * Signed this -= other, with temp as scratch for the case |other| > |this|. Example: this = 3
     * and other = 5, both positive: the magnitude of this is smaller, so temp = 5 - 3 = 2, the
     * swap moves 2 into this, and the sign becomes -1.
     */
    void subtract(BigIntegerArithmetic other, BigIntegerArithmetic temp) {
        // Subtracting zero leaves this unchanged.
        if (other.length == 0) {

        } else if (this.length == 0) {
            other.copyTo(this);
            // 0 - other: copy other, then flip the sign.
            this.signum = -other.signum;
        } else if (this.signum != other.signum) {
            // Opposite signs mean the magnitudes add and the sign of this is kept, e.g. -4 - 3 =
            // -(4 + 3).
            this.addMagnitude(other);
        } else {
            int cmp = this.compareMagnitude(other);
            if (cmp == 0) {
                // Equal values give zero, stored as length 0 with signum 1.
                this.length = 0;
                this.signum = 1;
            } else if (cmp > 0) {
                this.subtractMagnitude(other);
            } else {
                // The result has the opposite sign of this; it is saved in cmp because the swap
                // replaces this.signum.
                cmp = -this.signum;
                other.copyTo(temp);
                temp.subtractMagnitude(this);
                this.swap(temp);
                this.signum = cmp;
            }
        }
    }

    /**
     * Signed comparison returning -1, 0 or 1; for equal signs the magnitude order is used directly
     * when signum is 1 and reversed otherwise.
     */
    int compareTo(BigIntegerArithmetic other) {
        if (this.signum > other.signum) {
            return 1;
        } else if (this.signum < other.signum) {
            return -1;
        } else {
            return this.signum == 1 ? this.compareMagnitude(other) : -this.compareMagnitude(other);
        }
    }

    /**
     * Signed this += other, with temp as scratch for the case |other| > |this|. Example: this = -2
     * and other = +5: the signs differ and |this| is smaller, so temp = 5 - 2 = 3, the swap moves
     * 3 into this, and the sign becomes +1.
     */
    void add(BigIntegerArithmetic other, BigIntegerArithmetic temp) {
        if (other.length == 0) {

        } else if (this.length == 0) {
            // 0 + other is a copy of other, sign included.
            other.copyTo(this);
        } else if (this.signum == other.signum) {
            this.addMagnitude(other);
        } else {
            int cmp = this.compareMagnitude(other);
            if (cmp == 0) {
                this.length = 0;
                this.signum = 1;
            } else if (cmp > 0) {
                // Opposite signs with |this| larger keep the sign of this, e.g. -7 + 4 leaves
                // magnitude 3 and sign -.
                this.subtractMagnitude(other);
            } else {
                cmp = -this.signum;
                other.copyTo(temp);
                temp.subtractMagnitude(this);
                this.swap(temp);
                this.signum = cmp;
            }

        }
    }

    /**
     * Writes the magnitude shifted right by shift bits into result and copies the sign; a zero
     * shift or a zero value copies this unchanged. Whole words are dropped first, and the
     * remaining 0 to 31 bits are shifted within words.
     */
    void shiftRight(int shift, BigIntegerArithmetic result) {
        if (shift != 0 && this.length != 0) {
            if (shift < 0) {
                this.shiftLeft(-shift, result);
            }

            result.signum = this.signum;
            // Splits the shift into words and bits, e.g. 37 gives wordShift 1 and a bit shift of
            // 5.
            int wordShift = shift >>> 5;
            shift &= 31;
            int carry = 0;
            int invShift = 0;
            byte skip = 0;
            int[] out = result.digits;
            if (shift != 0) {
                invShift = 32 - shift;
                // If every bit of the top word shifts out, the result is one word shorter and that
                // word's low bits become the carry into the next word down. Example: top word 0x10
                // with shift 5 gives 0, so skip is 1 and the carry is 0x80000000.
                if (this.digits[this.length - 1] >>> shift == 0) {
                    skip = 1;
                    carry = this.digits[this.length - 1] << invShift;
                }

                int newLength = this.length - wordShift - skip;
                if (newLength <= 0) {
                    result.length = 0;
                    return;
                }

                result.length = newLength;
                // Works from the top down; each output word is the carry from the word above ORed
                // with this word shifted down. src ends at index wordShift, so the words below it
                // are dropped.
                int src = this.length - 1 - skip;

                for (int dst = result.length - 1; dst >= 0; --dst) {
                    out[dst] = carry | this.digits[src] >>> shift;
                    carry = this.digits[src] << invShift;
                    --src;
                }
            } else {
                int newLength = this.length - wordShift;
                if (newLength <= 0) {
                    result.length = 0;
                    return;
                }

                result.length = newLength;
                // Pure word shift: words wordShift through length - 1 move down to index 0.
                BigInteger.copyWords(this.digits, wordShift, out, 0, newLength);
            }

        } else {
            this.copyTo(result);
        }
    }

    /**
     * Writes the magnitude shifted left by shift bits into result and keeps the sign;
     * result.digits needs length + shift / 32 + 1 words.
     */
    void shiftLeft(int shift, BigIntegerArithmetic result) {
        if (shift != 0 && this.length != 0) {
            if (shift < 0) {
                this.shiftRight(-shift, result);
            }

            result.signum = this.signum;
            int wordShift = shift >>> 5;
            shift &= 31;
            byte extra = 0;
            int invShift = 0;
            int i = 0;

            int[] out;
            // The low wordShift words of the result are zero.
            for (out = result.digits; i < wordShift; ++i) {
                out[i] = 0;
            }

            if (shift != 0) {
                invShift = 32 - shift;
                // An extra top word is needed only when the top word has bits that cross the
                // 32-bit boundary, e.g. 0x80000000 shifted by 1 puts 1 into a new word.
                if (this.digits[this.length - 1] >>> invShift == 0) {
                    extra = 0;
                } else {
                    extra = 1;
                }

                int end = this.length + wordShift;
                result.length = end + extra;
                long carry = 0L;
                int src = 0;

                for (i = wordShift; i < end; ++i) {
                    // carry holds the bits left over from the word below, which are fewer than
                    // shift bits, so ORing in the next word shifted up by shift cannot overlap
                    // them.
                    carry |= ((long) this.digits[src] & INT_MASK) << shift;
                    out[i] = (int) carry;
                    carry >>>= 32;
                    ++src;
                }

                if (extra != 0) {
                    out[end] = (int) carry;
                }

            } else {
                result.length = this.length + wordShift;
                BigInteger.copyWords(this.digits, 0, out, wordShift, this.length);
            }
        } else {
            this.copyTo(result);
        }
    }

    /**
     * Schoolbook squaring: each cross product src[i] * src[j] with i < j is computed once, the sum
     * is doubled, then the squares of the single words are added. out is cleared first, so result
     * must not share this array. Example: n = 1 with src {0xFFFFFFFF} has no cross products, and
     * the second pass stores 0xFFFFFFFE00000001 as out {1, 0xFFFFFFFE}, length 2.
     */
    void squareSlow(BigIntegerArithmetic result) {
        int n = this.length;
        int[] src = this.digits;
        int[] out = result.digits;
        int i = 0;

        int pos;
        for (pos = n + n; i < pos; ++i) {
            out[i] = 0;
        }

        // cross products src[i] * src[j] for i < j
        for (i = 0; i < n; ++i) {
            long carry = 0L;

            for (int j = i + 1; j < n; ++j) {
                carry += ((long) out[i + j] & INT_MASK);
                carry += ((long) src[i] & INT_MASK) * ((long) src[j] & INT_MASK);
                out[i + j] = (int) carry;
                carry >>>= 32;
            }

            // out[i + n] is still zero here, because row i - 1 wrote no higher than index i - 1 +
            // n, so the final carry is stored instead of added.
            out[i + n] = (int) carry;
        }

        // double the cross products and add the squares of the single words
        long carry = 0L;
        // Each even position pos receives the low half of src[pos / 2] squared, and pos + 1
        // receives its high half.
        pos = 0;

        for (int limit = n + n; pos < limit; pos += 2) {
            // The shift doubles the word; the bit pushed past 32 stays in carry for the next word.
            carry += ((long) out[pos] & INT_MASK) << 1;
            long word = (long) src[pos >> 1] & INT_MASK;
            word *= word;
            // the square's halves go in apart: carry + 2 * out + square can pass 64 bits
            carry += word & INT_MASK;
            out[pos] = (int) carry;
            carry = (carry >>> 32) + (word >>> 32);
            carry += ((long) out[pos + 1] & INT_MASK) << 1;
            out[pos + 1] = (int) carry;
            carry >>>= 32;
        }

        // At most 2n words; trailing zero words are trimmed.
        result.length = 2 * n;
        result.signum = 1;

        while (result.length > 0 && out[result.length - 1] == 0) {
            --result.length;
        }

    }

    /**
     * Schoolbook product, one row for each word of other, with the sign the product of the operand
     * signs; if either operand has length 0 the result is zero with signum 0. out is cleared
     * first, so result must not share an array with either operand.
     */
    void multiplySlow(BigIntegerArithmetic other, BigIntegerArithmetic result) {
        int n = this.length;
        int m = other.length;
        if (n != 0 && m != 0) {
            int[] thisWords = this.digits;
            int[] otherWords = other.digits;
            int[] out = result.digits;
            int i = 0;

            int end;
            for (end = n + m; i < end; ++i) {
                out[i] = 0;
            }

            for (i = 0; i < m; ++i) {
                long carry = 0L;
                long multiplier = (long) otherWords[i] & INT_MASK;

                for (int j = 0; j < n; ++j) {
                    // carry cannot overflow: (2^32 - 1) + (2^32 - 1)^2 + (2^32 - 1) is exactly
                    // 2^64 - 1.
                    carry += ((long) out[i + j] & INT_MASK);
                    carry += ((long) thisWords[j] & INT_MASK) * multiplier;
                    out[i + j] = (int) carry;
                    carry >>>= 32;
                }

                // Earlier rows reached only index i - 1 + n, so this word is fresh and is stored,
                // not added.
                out[i + n] = (int) carry;
            }

            result.length = n + m;
            result.signum = this.signum * other.signum;

            while (result.length > 0 && out[result.length - 1] == 0) {
                --result.length;
            }

        } else {
            result.length = 0;
            result.signum = 0;
        }
    }

    /**
     * Montgomery reduction: computes this * R^-1 mod modulus with R = 2^(32n), where n is the
     * number of modulus words, and uses this.digits as the work area, overwriting it. For word i
     * to cancel, inverse must satisfy inverse * modulus.digits[0] = -1 mod 2^32. this.digits needs
     * 2n + 1 words, and the input must be below modulus * R for the one final subtraction to be
     * enough.
     */
    private void montgomeryReduceSlow(BigIntegerArithmetic modulus, long inverse, BigIntegerArithmetic result) {
        int n = modulus.length;
        int[] work = this.digits;
        int[] mod = modulus.digits;
        int[] out = result.digits;

        int i;
        // Clears the words above the value up to index 2n, so carries have zeroed room to land in.
        for (i = this.length; i <= n + n; ++i) {
            work[i] = 0;
        }

        for (i = 0; i < n; ++i) {
            long carry = 0L;
            // factor is chosen so that adding factor * modulus, shifted up i words, makes word i
            // zero.
            long factor = inverse * ((long) work[i] & INT_MASK) & INT_MASK;
            int j = 0;

            for (int limit = n; j < limit; ++j) {
                carry += ((long) work[i + j] & INT_MASK);
                carry += ((long) mod[j] & INT_MASK) * factor;
                work[i + j] = (int) carry;
                carry >>>= 32;
            }

            // The row's carry is added into word i + n and then ripples upward through words that
            // wrap to zero.
            j = i + n;
            carry += (long) work[j] & INT_MASK;
            work[j++] = (int) carry;
            carry >>>= 32;

            if (carry != 0L) {
                do {
                    ++work[j];
                } while (work[j++] == 0);
            }
        }

        // After n rounds the low n words are zero, so dividing by R is the same as taking words n
        // through 2n.
        for (i = 0; i <= n; ++i) {
            out[i] = work[i + n];
        }

        // Finds the highest nonzero word among the n + 1 words copied.
        for (i = n + 1; i > 0 && out[i - 1] == 0; --i) {
            ;
        }

        result.length = i;

        // For an input below modulus * R the reduced value is below twice the modulus, so one
        // subtraction brings it into range.
        if (result.compareMagnitude(modulus) >= 0) {
            result.subtractMagnitude(modulus);
        }

    }

    void trim() {
        while (this.length > 0 && this.digits[this.length - 1] == 0) {
            --this.length;
        }

    }

    /**
     * Copies the words in use into a new array, so later work on this buffer does not change the
     * returned BigInteger.
     */
    BigInteger toBigInteger() {
        int[] words = new int[this.length];
        BigInteger.copyWords(this.digits, 0, words, 0, this.length);
        return new BigInteger(this.signum, words);
    }

    /**
     * Product of two BigIntegers through BigInteger.nativeMultiply, called directly with no
     * fallback to multiplySlow; the product buffer has room for the sum of the operand lengths
     * plus one word.
     */
    static BigInteger multiply(BigInteger x, BigInteger y) {
        BigIntegerArithmetic left = new BigIntegerArithmetic(x);
        left.assign(x);
        BigIntegerArithmetic right = new BigIntegerArithmetic(y);
        right.assign(y);
        BigIntegerArithmetic product = new BigIntegerArithmetic(left.length + right.length + 1);
        product.length = BigInteger.nativeMultiply(left.digits, left.digits.length, right.digits, right.digits.length, product.digits);
        product.signum = x.signum * y.signum;
        return product.toBigInteger();
    }

    /**
     * Puts this times other into result, natively or with multiplySlow; result.digits needs length
     * + other.length words.
     */
    void multiply(BigIntegerArithmetic other, BigIntegerArithmetic result) {
        if (BigInteger.nativeLoaded) {
            result.length = BigInteger.nativeMultiply(this.digits, this.length, other.digits, other.length, result.digits);
            result.signum = this.signum * other.signum;
        } else {
            this.multiplySlow(other, result);
        }
    }

    /**
     * Multiplies the magnitude by the low 32 bits of factor, read as unsigned, and flips the sign
     * when factor is negative; a zero factor or zero value gives length 0 and signum 0. Example:
     * {0xFFFFFFFF} times 2 gives carry 0x1FFFFFFFE, storing 0xFFFFFFFE and then 1 in a new word,
     * length 2.
     */
    void multiplyByLong(long factor, BigIntegerArithmetic result) {
        if (factor != 0L && this.length != 0) {
            long multiplier = factor & INT_MASK;
            long carry = 0L;

            int i;
            for (i = 0; i < this.length; ++i) {
                // (2^32 - 1)^2 + (2^32 - 1) is below 2^64, so carry cannot overflow.
                carry += ((long) this.digits[i] & INT_MASK) * multiplier;
                result.digits[i] = (int) carry;
                carry >>>= 32;
            }

            result.length = i;
            if (carry != 0L) {
                result.digits[i] = (int) carry;
                ++result.length;
            }

            if (factor < 0L) {
                result.signum = -this.signum;
            } else {
                result.signum = this.signum;
            }

        } else {
            result.length = 0;
            result.signum = 0;
        }
    }

    /**
     * Montgomery reduction into result, natively or with montgomeryReduceSlow; the native branch
     * also ends with one conditional subtraction to bring the value below the modulus.
     */
    void montgomeryReduce(BigIntegerArithmetic modulus, long inverse, BigIntegerArithmetic result) {
        if (BigInteger.nativeLoaded) {
            result.length = BigInteger.nativeMontReduce(this.digits, this.length, modulus.digits, modulus.length, (int) inverse, result.digits);
            if (result.compareMagnitude(modulus) >= 0) {
                result.subtractMagnitude(modulus);
            }
        } else {
            this.montgomeryReduceSlow(modulus, inverse, result);
        }
    }

    /**
     * Sliding-window modular exponentiation in Montgomery form. The base becomes base * R through
     * rSquared, odd powers go into a table, and the accumulator starts at montOne, so montOne must
     * be R mod modulus and rSquared R^2 mod modulus. Reducing the accumulator once at the end
     * takes it back out of Montgomery form.
     */
    static BigInteger modPow(BigInteger base, BigInteger exponent, BigInteger modulus, BigInteger montOne, BigInteger rSquared, long inverse) {
        BigIntegerArithmetic mod = new BigIntegerArithmetic(modulus);
        // 2n + 1 words hold a full product of two n-word values plus the extra word Montgomery
        // reduction uses.
        int size = 2 * mod.length + 1;
        BigIntegerArithmetic acc = new BigIntegerArithmetic(size);
        BigIntegerArithmetic temp = new BigIntegerArithmetic(size);
        // handle stays -1 unless native parameters are set, and every later branch tests handle >=
        // 0 to pick the native path.
        int handle = -1;
        if (BigInteger.nativeLoaded) {
            // Setup of the shared native parameters is serialized on the static ZERO object.
            synchronized (ZERO) {
                handle = BigInteger.nativeSetParameters(acc.digits, temp.digits, mod.digits);
            }
        }

        // the base in Montgomery representation
        BigIntegerArithmetic baseMont = new BigIntegerArithmetic(size);
        if (handle >= 0) {
            acc.assign(base);
            baseMont.assign(rSquared);
            // base times R^2, reduced by R once, leaves base * R mod modulus.
            acc.montgomeryMultiply(handle, baseMont, temp, mod, inverse);
            acc.copyTo(baseMont);
        } else {
            // Java path: full product into temp, then reduction into baseMont, with the same
            // result.
            new BigIntegerArithmetic(base).multiply(new BigIntegerArithmetic(rSquared), temp);
            temp.montgomeryReduce(mod, inverse, baseMont);
        }

        int bits = exponent.bitLength();
        byte windowSize;
        // Larger exponents get wider windows, e.g. a 1024-bit exponent gets 6 and a 64-slot table.
        if (bits < 20) {
            windowSize = 1;
        } else if (bits < 150) {
            windowSize = 3;
        } else if (bits < 260) {
            windowSize = 4;
        } else if (bits < 520) {
            windowSize = 5;
        } else {
            windowSize = 6;
        }

        if (windowSize > 10) {
            windowSize = 10;
        }

        // table of the odd powers of the base
        int tableSize = 1 << windowSize;
        // Only odd slots are filled: table[1] is the base and table[2k + 1] is table[2k - 1] times
        // the base squared, all in Montgomery form.
        BigIntegerArithmetic[] table = new BigIntegerArithmetic[tableSize];
        table[1] = baseMont;
        int i;
        if (windowSize > 1) {
            if (handle >= 0) {
                // acc still holds baseMont, so squaring gives the base squared; acc is then reset
                // to the base and multiplied by that square again and again to get the 3rd, 5th,
                // ... powers.
                acc.montgomerySquare(handle, temp, mod, inverse);
                BigIntegerArithmetic baseSquared = new BigIntegerArithmetic(size);
                acc.copyTo(baseSquared);
                baseMont.copyTo(acc);

                for (i = 2; i < tableSize; i += 2) {
                    BigIntegerArithmetic entry = new BigIntegerArithmetic(size);
                    acc.montgomeryMultiply(handle, baseSquared, temp, mod, inverse);
                    acc.copyTo(entry);
                    table[i + 1] = entry;
                }
            } else {
                baseMont.square(temp);      // baseMont squared, is now in temp.
                temp.montgomeryReduce(mod, inverse, temp);      // Montgomery reduced.
                BigIntegerArithmetic previous = baseMont;
                i = 2;

                while (true) {
                    if (i >= tableSize) {
                        break;
                    }

                    BigIntegerArithmetic entry = new BigIntegerArithmetic(size);
                    // The previous odd power times the base squared is the next odd power.
                    previous.multiply(temp, entry);
                    entry.montgomeryReduce(mod, inverse, entry);
                    table[i + 1] = entry;
                    previous = entry;
                    i += 2;
                }
            }
        }

        acc.assign(montOne);
        int pos = bits - 1;

        while (pos >= 0) {
            // A nonnegative window means the bit at pos is clear, and one squaring uses it up.
            int window = exponent.bitWindow(pos);
            if (window >= 0) {
                if (handle >= 0) {
                    acc.montgomerySquare(handle, temp, mod, inverse);
                } else {
                    acc.square(temp);
                    temp.montgomeryReduce(mod, inverse, acc);
                }
                --pos;
                continue;
            }

            // Otherwise the set bit at pos sits in the sign bit with the following bits below it,
            // and this shift keeps windowSize bits. Trailing zeros are stripped so an odd table
            // entry applies. Example with windowSize 3: bits 110 give 6, stripped to 3 with steps
            // 2, so two squarings, a multiply by the base cubed, and the last 0 left for the next
            // pass.
            window >>>= 32 - windowSize;
            int steps = windowSize;

            while ((window & 1) == 0) {
                window >>= 1;
                --steps;
            }

            if (handle >= 0) {
                for (int k = 0; k < steps; ++k) {
                    acc.montgomerySquare(handle, temp, mod, inverse);
                }

                acc.montgomeryMultiply(handle, table[window], temp, mod, inverse);
            } else {
                for (int k = 0; k < steps; ++k) {
                    acc.square(temp);
                    temp.montgomeryReduce(mod, inverse, acc);
                }

                acc.multiply(table[window], temp);
                temp.montgomeryReduce(mod, inverse, acc);
            }
            pos -= steps;
        }

        // Reducing by R once more turns the Montgomery value back into base^exponent mod modulus.
        acc.montgomeryReduce(mod, inverse, temp);
        if (handle >= 0) {
            // Frees the native state set up for this call.
            BigInteger.nativeReleaseParameters(handle, acc.digits, temp.digits, mod.digits);
        }
        // For a negative exponent the power computed from the exponent's bits is inverted modulo
        // modulus.
        if (exponent.signum < 0) {
            return temp.toBigInteger().modInverse(modulus);
        } else {
            return temp.toBigInteger();
        }
    }

    static int min(int left, int right) {
        return left <= right ? left : right;
    }

    static int max(int left, int right) {
        return left >= right ? left : right;
    }

    // index of the lowest set bit, Integer.MAX_VALUE if there is none
    int lowestSetBitOrMax() {
        int bits = BigInteger.lowestSetBitIndex(this.length, this.digits);
        return bits >= 0 ? bits : Integer.MAX_VALUE;
    }

    // index of the lowest set bit
    int lowestSetBit() {
        return BigInteger.lowestSetBitIndex(this.length, this.digits);
    }

    /**
     * Native Montgomery squaring of this, in place, ending with one conditional subtraction so the
     * value stays below the modulus.
     */
    private void montgomerySquare(int handle, BigIntegerArithmetic temp, BigIntegerArithmetic modulus, long inverse) {
        this.length = BigInteger.nativeFastMontSquare(handle, this.digits, this.length, modulus.length, (int) inverse);
        if (this.compareMagnitude(modulus) >= 0) {
            this.subtractMagnitude(modulus);
        }

    }

    /**
     * Native Montgomery multiplication of this by factor, in place, ending with one conditional
     * subtraction so the value stays below the modulus.
     */
    private void montgomeryMultiply(int handle, BigIntegerArithmetic factor, BigIntegerArithmetic temp, BigIntegerArithmetic modulus, long inverse) {
        this.length = BigInteger.nativeFastMontMultiply(handle, this.digits, this.length, factor.digits, factor.length, modulus.length,
                (int) inverse);
        if (this.compareMagnitude(modulus) >= 0) {
            this.subtractMagnitude(modulus);
        }

    }

    /**
     * Long division of magnitudes, one quotient word at a time: normalize, estimate each word from
     * the top words, correct the estimate, then subtract. The quotient's sign is the product of
     * the signs, and the remainder takes the dividend's sign, e.g. -7 / 2 gives -3 remainder -1.
     */
    static BigInteger[] divideAndRemainder(BigInteger dividend, BigInteger divisor) {
        int size = dividend.words.length + 2;
        BigIntegerArithmetic rem = new BigIntegerArithmetic(size);
        rem.assign(dividend.abs());			// magnitude of the dividend.
        BigIntegerArithmetic div = new BigIntegerArithmetic(size);
        div.assign(divisor.abs());			// magnitude of the divisor.
        BigIntegerArithmetic tmp = new BigIntegerArithmetic(size);
        BigIntegerArithmetic product = new BigIntegerArithmetic(size);
        int shift = 0;

        // normalize so that the top word of the divisor has its high bit set
        int top;
        // A top word that is positive as an int has bit 31 clear; each doubling counts one bit,
        // e.g. 0x00010000 gives shift 15.
        for (top = div.digits[div.length - 1]; top > 0; top <<= 1) {
            ++shift;
        }

        // Another 32 bits give a one-word divisor a second word, because divHead reads
        // div.digits[divTop - 1], and give a one-word dividend a second word.
        if (div.length == 1 || rem.length == 1) {
            shift += 32;
        }

        // Three buffers rotate: the shifted dividend goes into tmp, the shifted divisor into the
        // old dividend buffer, and the old divisor buffer becomes tmp, so nothing new is
        // allocated.
        if (shift != 0) {
            rem.shiftLeft(shift, tmp);
            BigIntegerArithmetic oldRem = rem;       // buffer of the unshifted dividend is reused
            div.shiftLeft(shift, oldRem);
            BigIntegerArithmetic oldDiv = div;
            rem = tmp;
            div = oldRem;
            tmp = oldDiv;
        }

        int remTop = rem.length - 1;
        int divTop = div.length - 1;
        // One quotient word for each extra word of the dividend, e.g. a 5-word dividend and a
        // 2-word divisor give 4 words.
        int quotientTop = remTop - divTop;
        int[] quotient = new int[quotientTop + 1];
        // With the divisor normalized, the top quotient word can only be 0 or 1, so one compare
        // and subtract settles it.
        div.shiftLeft(quotientTop << 5, tmp);
        if (rem.compareMagnitude(tmp) >= 0) {
            ++quotient[quotientTop];
            rem.subtractMagnitude(tmp);
        }


        // The top two divisor words and, inside the loop, the top three remainder words let each
        // estimate be corrected cheaply before the full multiply.
        BigIntegerArithmetic divHead = new BigIntegerArithmetic(2);
        divHead.length = 2;
        divHead.digits[1] = div.digits[divTop];
        divHead.digits[0] = div.digits[divTop - 1];
        BigIntegerArithmetic remHead = new BigIntegerArithmetic(3);
        remHead.length = 3;
        int pos = remTop;

        while (true) {
            // Stops once every lower quotient word is done or the remainder is zero; shifting
            // right by shift undoes the normalization of the remainder.
            if (pos < divTop + 1 || rem.length == 0) {
                rem.shiftRight(shift, tmp);
                BigInteger remainder = tmp.toBigInteger();
                product.length = quotient.length;
                // The quotient array becomes product's array so trim and toBigInteger can run on
                // it.
                product.digits = quotient;
                product.trim();
                BigInteger quot = product.toBigInteger();
                quot.signum = dividend.signum * divisor.signum;
                remainder.signum = remainder.words.length == 0 ? 0 : dividend.signum;
                return new BigInteger[]{quot, remainder};
            }

            // index is the quotient word being produced, sitting divTop + 1 words below the top
            // remainder word pos.
            int index = pos - divTop - 1;
            long qhat;
            // When the top words are equal, the two-word estimate would reach 2^32 or more, so it
            // is capped at 2^32 - 1.
            if (rem.digits[pos] == div.digits[divTop]) {
                qhat = INT_MASK;
            } else {
                qhat = ((long) rem.digits[pos] & INT_MASK) << 32 | (long) rem.digits[pos - 1] & INT_MASK;

                long divWord = (long) div.digits[divTop] & INT_MASK;
                // A numerator with bit 63 set is negative as a long, so numerator and divisor word
                // are both halved to keep the signed division valid; the slightly rough estimate
                // is corrected below.
                if (qhat < 0L) {
                    qhat = qhat >>> 1;
                    divWord = divWord >>> 1;
                }

                qhat = qhat / divWord & INT_MASK;
            }

            remHead.digits[2] = rem.digits[pos];
            remHead.digits[1] = rem.digits[pos - 1];
            remHead.digits[0] = rem.digits[pos - 2];

            // correct the estimated quotient word
            while (true) {
                // Lowers qhat while qhat times the top two divisor words exceeds the top three
                // remainder words.
                divHead.multiplyByLong(qhat, tmp);
                if (tmp.compareMagnitude(remHead) <= 0) {
                    break;
                }

                --qhat;
            }

            div.multiplyByLong(qhat, tmp);
            tmp.shiftLeft(index << 5, product);
            // If qhat was still one too large, one shifted divisor is added before subtracting, so
            // subtractMagnitude never takes a larger value from a smaller one, and qhat is lowered
            // to match.
            if (rem.compareMagnitude(product) < 0) {
                div.shiftLeft(index << 5, tmp);
                rem.addMagnitude(tmp);
                rem.subtractMagnitude(product);
                --qhat;
            } else {
                rem.subtractMagnitude(product);
            }

            quotient[index] = (int) qhat;
            --pos;
        }
    }

    /**
     * Copies only the words in use; the target's higher words are left as they were, and
     * target.digits must have room for length words.
     */
    void copyTo(BigIntegerArithmetic target) {
        target.length = this.length;
        target.signum = this.signum;
        for (int i = 0; i < this.length; i++) {
            target.digits[i] = this.digits[i];
        }
    }

    /**
     * Copies every word of value, so this.digits must have room for value.words.length words.
     */
    void assign(BigInteger value) {
        this.length = value.words.length;
        this.signum = value.signum;
        for (int i = 0; i < this.length; ++i) {
            this.digits[i] = value.words[i];
        }
    }

    /**
     * Unsigned magnitude comparison that relies on trimmed lengths: a longer value counts as
     * larger, and equal lengths are compared from the top word down.
     */
    int compareMagnitude(BigIntegerArithmetic other) {
        int result = 0;
        int j = this.length;
        if (j > other.length) {
            return 1;
        } else if (j < other.length) {
            return -1;
        } else {
            while (j > 0) {
                j--;
                long thisWord = (long) this.digits[j] & INT_MASK;
                long otherWord = (long) other.digits[j] & INT_MASK;
                if (thisWord > otherWord) {
                    result = 1;
                    break;
                }
                if (thisWord < otherWord) {
                    result = -1;
                    break;
                }

            }
        }
        return result;
    }

    /**
     * Binary extended Euclidean method. It keeps A * xPart + B * yPart = u and C * xPart + D *
     * yPart = v, where xPart and yPart are x and y with their common factors of two removed. It
     * returns the gcd and D made nonnegative by adding the original x; when the gcd is 1, D * y =
     * 1 mod x.
     */
    static BigInteger[] extendedGcd(BigInteger x, BigInteger y) {
        if (x.compareTo(BigInteger.ONE) == 0) {
            // When x is 1 the result is a gcd of 1 with coefficient 1.
            return new BigInteger[]{BigInteger.ONE, BigInteger.ONE};
        } else {
            int size = BigIntegerArithmetic.max(x.words.length, y.words.length) + 2;
            BigIntegerArithmetic xPart = new BigIntegerArithmetic(size);
            xPart.assign(x);
            BigIntegerArithmetic modulus = new BigIntegerArithmetic(size);
            modulus.assign(x);
            BigIntegerArithmetic yPart = new BigIntegerArithmetic(size);
            yPart.assign(y);
            BigIntegerArithmetic tmp = new BigIntegerArithmetic(size);
            int commonShift = BigIntegerArithmetic.min(xPart.lowestSetBit(), yPart.lowestSetBit());
            int shift;
            // The common factor 2^commonShift is removed here and restored on v at the end.
            if (commonShift > 0) {
                xPart.shiftRight(commonShift, tmp);
                xPart.swap(tmp);
                yPart.shiftRight(commonShift, tmp);
                yPart.swap(tmp);
            }

            BigIntegerArithmetic u = new BigIntegerArithmetic(size);
            xPart.copyTo(u);
            BigIntegerArithmetic v = new BigIntegerArithmetic(size);
            yPart.copyTo(v);
            BigIntegerArithmetic coeffA = new BigIntegerArithmetic(size);
            // Starts with A = 1, B = 0, C = 0, D = 1; new buffers have length 0, which is zero.
            BigIntegerArithmetic.ONE.copyTo(coeffA);
            BigIntegerArithmetic coeffB = new BigIntegerArithmetic(size);
            BigIntegerArithmetic coeffC = new BigIntegerArithmetic(size);
            BigIntegerArithmetic coeffD = new BigIntegerArithmetic(size);
            BigIntegerArithmetic.ONE.copyTo(coeffD);

            while (true) {
                while ((shift = u.lowestSetBit()) <= 0) {
                    while ((shift = v.lowestSetBit()) > 0) {
                        // Strips every trailing zero of v at once, then halves C and D the same
                        // number of times to keep the v relation.
                        v.shiftRight(shift, tmp);
                        v.swap(tmp);

                        while (shift > 0) {
                            // lowestSetBitOrMax yields Integer.MAX_VALUE for zero, so a zero
                            // coefficient never limits how far the pair is halved.
                            int coeffShift = BigIntegerArithmetic.min(coeffC.lowestSetBitOrMax(), coeffD.lowestSetBitOrMax());
                            // If both coefficients are even they are halved together, as many
                            // times as their common factor of two and the remaining shift allow.
                            if (coeffShift > 0) {
                                if (coeffShift > shift) {
                                    coeffShift = shift;
                                }

                                shift -= coeffShift;
                                coeffC.shiftRight(coeffShift, tmp);
                                coeffC.swap(tmp);
                                coeffD.shiftRight(coeffShift, tmp);
                                coeffD.swap(tmp);
                            } else {
                                // Otherwise C moves by yPart and D by -xPart, which leaves C *
                                // xPart + D * yPart unchanged and makes both even, so the pair can
                                // be halved.
                                --shift;
                                coeffC.add(yPart, tmp);
                                coeffC.shiftRight(1, tmp);
                                coeffC.swap(tmp);
                                coeffD.subtract(xPart, tmp);
                                coeffD.shiftRight(1, tmp);
                                coeffD.swap(tmp);
                            }
                        }
                    }

                    // The smaller of u and v is subtracted from the larger, and its coefficient
                    // pair is subtracted from the larger one's pair, so both relations still hold.
                    if (u.compareTo(v) >= 0) {
                        u.subtract(v, tmp);
                        coeffA.subtract(coeffC, tmp);
                        coeffB.subtract(coeffD, tmp);
                    } else {
                        v.subtract(u, tmp);
                        coeffC.subtract(coeffA, tmp);
                        coeffD.subtract(coeffB, tmp);
                    }

                    // Once u reaches zero, v is the gcd of the reduced pair; shifting it back by
                    // commonShift restores the common factor of two.
                    if (u.length == 0) {
                        if (commonShift != 0) {
                            v.shiftLeft(commonShift, tmp);
                            v.swap(tmp);
                        }

                        while (coeffD.signum < 0) {
                            coeffD.add(modulus, tmp);
                        }

                        return new BigInteger[]{v.toBigInteger(), coeffD.toBigInteger()};
                    }
                } // end while

                // Even u: strip its trailing zeros and halve A and B the same way as C and D
                // above.
                u.shiftRight(shift, tmp);
                u.swap(tmp);

                while (shift > 0) {
                    int coeffShift = BigIntegerArithmetic.min(coeffA.lowestSetBitOrMax(), coeffB.lowestSetBitOrMax());
                    if (coeffShift > 0) {
                        if (coeffShift > shift) {
                            coeffShift = shift;
                        }

                        shift -= coeffShift;
                        coeffA.shiftRight(coeffShift, tmp);
                        coeffA.swap(tmp);
                        coeffB.shiftRight(coeffShift, tmp);
                        coeffB.swap(tmp);
                    } else {
                        --shift;
                        coeffA.add(yPart, tmp);
                        coeffA.shiftRight(1, tmp);
                        coeffA.swap(tmp);
                        coeffB.subtract(xPart, tmp);
                        coeffB.shiftRight(1, tmp);
                        coeffB.swap(tmp);
                    }
                }
            }
        }
    }

    /**
     * Sets |this| to |this| + |other| in place and leaves the sign alone. Words from length up to
     * index other.length are cleared first, so unused words read as zero and the carry has room,
     * which means this.digits needs at least max(length, other.length) + 1 words.
     */
    void addMagnitude(BigIntegerArithmetic other) {
        int i = this.length;
        int j = other.length;
        int[] otherDigits = other.digits;
        for (int k = i; k <= j; k++) {
            this.digits[k] = 0;
        }

        long carry = 0L;
        int k = 0;
        while (k < j) {
            carry += ((long) this.digits[k] & INT_MASK);
            carry += ((long) otherDigits[k] & INT_MASK);
            this.digits[k] = (int) carry;
            carry >>>= 32;
            k++;
        }

        // The carry ripples up through words that wrap to zero, e.g. {0xFFFFFFFF, 0xFFFFFFFF} +
        // {1} clears both words and sets word 2 to 1, length 3.
        if (carry != 0L) {
            do {
                this.digits[k]++;
            } while (this.digits[k++] == 0);
        }

        // length grows to cover the highest word touched by the sum or the carry.
        if (k > this.length) {
            this.length = k;
        }
    }

    /**
     * Shares value.words rather than copying it, so in-place operations on this object write into
     * value's words; length is the array's full length.
     */
    BigIntegerArithmetic(BigInteger value) {
        this.digits = value.words;
        this.length = this.digits.length;
        this.signum = value.signum;
    }

    /**
     * Allocates a buffer of size words holding zero (length 0, signum 1).
     */
    BigIntegerArithmetic(int size) {
        this.digits = new int[size];
        this.length = 0;
        this.signum = 1;
    }

    static {
        ZERO = new BigIntegerArithmetic(BigInteger.ZERO);
        ONE = new BigIntegerArithmetic(BigInteger.ONE);
    }
}
