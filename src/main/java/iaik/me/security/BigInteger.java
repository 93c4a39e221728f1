package iaik.me.security;

import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SysUtil;

import java.util.Hashtable;
import java.util.Vector;

public class BigInteger {

  private static final int BYTE_BITS = 8;
  private static final int PAIR_BITS = 2;
  private static final int NIBBLE_BITS = 4;
  private static final int UNIT_BITS = 1;

  /** Base name of the native library. */
  private static final String LIBRARY_NAME = "iaikjceme";

  /** Set to true if native library is loaded. */
  static boolean nativeLoaded = false;

  static final boolean enabled = true;

  /** commonly used constants */
  public static final BigInteger TWO, ONE, ZERO;

  private static final BigInteger[] SMALL_VALUES;

  /** table of integers which are powers of two */
  private static final int[] POWERS_OF_TWO;

  static {
    POWERS_OF_TWO = new int[32];
    SMALL_VALUES = new BigInteger[BigInteger.SMALL_CACHE_SIZE];
    // These constants are shared instances; operations return them directly, for example ZERO for
    // equal-magnitude subtraction.
    ZERO = new BigInteger(0, new int[0]);
    ONE = new BigInteger(1, new int[] {1});
    TWO = new BigInteger(1, new int[] {2});

    for (int pcnt = 0; pcnt < 32; pcnt++) {
      POWERS_OF_TWO[pcnt] = 1 << pcnt;
    }
  }

  /**
   *  Returns a BigInteger whose value is equivalent to that of the
   *  specified long value.
   *
   *  @param val  value of the BigInteger to return. 
   *  @return a BigInteger with the specified value. 
   */
  public static BigInteger valueOf(long val) {
    BigInteger result = null;
    /* Check if we can use SMALL_VALUES to store the value */
    if ((val >= 0) && (val < SMALL_VALUES.length) && ((result = SMALL_VALUES[(int) val]) != null)) {      
      if (val == 0) {
        result.signum = 0;
      } else if (val > 0) {
        result.signum = 1;
      } else {
        result.signum = -1;
      }
      return result;
    }
    /* The value is not cached -> allocate new words */
    int[] words;
    if (val == 0) {       
      words = new int[0];
    } else if (((val) >>> 31) == 0) {
      words = new int[1];
      words[0] = (int) (val);
    } else {
      // A negative long fills both words with its two's-complement bits; the int[] constructor
      // then sees a negative top word and stores the magnitude. For -1 that gives {1} with signum
      // -1.
      words = new int[2];
      words[0] = (int) (val);
      words[1] = (int) ((val) >>> 32);
    }
    result = new BigInteger(words);
    if (val == 0) {
      result.signum = 0;
    } else if (val > 0) {
      result.signum = 1;
    } else {
      result.signum = -1;
    }
    // Only 0..16 are cached, matching the 17-slot table.
    if ((val >= 0) && (val < SMALL_VALUES.length)) {
      SMALL_VALUES[(int) val] = result;
    }
    return result;
  }

  /** cached hash code, words, sign */
  int hashValue = -1;
  int[] words;
  int signum;

  static final int SMALL_CACHE_SIZE = 17;

  /** radix used for string conversions without explicit radix */
  static final int DEFAULT_RADIX = 10;

  static final int HEX_RADIX = 16;
  
  //------------------------------------------------------------------------

  /** Trace flag. */
  private static final boolean TRACE_ENABLED = false;

  private static final boolean VERBOSE_ENABLED = false;

  private static Hashtable montgomeryCache = new Hashtable(24);

  /** Mask for the unsigned value of a word. */
  private static final long UINT_MASK = 0xFFFFFFFFL;

  /**
   * Removes leading zero's from an array of words representing a number >= 0.
   *
   *@param  words  the array representing a number.
   *@return a new array representing the same number as <code>words</code> with the possible
   * exception of leading zero-elements being removed, or <code>words</code> if it doesn't contain
   * any leading zeros.
   */
  private static int[] trimZeroWords(int[] words) {
    int length = words.length;
    int zeroWordCount = 0;

    // Words are least significant first, so zeros are counted from the end. An all-zero array
    // trims to length 0.
    while ((zeroWordCount < length) && (words[length - 1 - zeroWordCount] == 0)) {
      zeroWordCount++;
    }

    if (zeroWordCount > 0) {
      int[] trimmedWords = new int[length - zeroWordCount];

      for (int i = 0; i < (length - zeroWordCount); i++) {
        trimmedWords[i] = words[i];
      }
      return trimmedWords;
    } else {
      return words;
    }
  }



  /**
   *  Returns the BigInteger as a radix-based string.
   *
   *  @param  radix  the base to be used for the  conversion.
   *  @return  the radix-based string representation  of this BigInteger.
   */
  public String toString(int radix) {
    if ((radix < Character.MIN_RADIX) || (radix > Character.MAX_RADIX)) {
      radix = DEFAULT_RADIX;
    }

    if (words.length == 0) {
      return "0";
    }
    final StringBuffer s = new StringBuffer();

    // We need the maximum power of radix that we can use to obtain
    // each digit chunk
    int digitXLen = 1;

    long majorRadix = radix;
    // The chunk size is the largest power of radix that still fits in a long. For radix 10 the
    // loop stops at 10^18, so each division yields 18 digits.
    long maxPowerOfRadix = Long.MAX_VALUE / radix;

    while (majorRadix < maxPowerOfRadix) {
      majorRadix *= radix;
      digitXLen++;
    }
    BigInteger baseRadix = valueOf(majorRadix);
    BigInteger currentInt = abs();

    while (currentInt.words.length != 0) {
      BigInteger[] quotRem = currentInt.divideAndRemainder(baseRadix);

      currentInt = quotRem[0];
      long lowPart = quotRem[1].longValue();

      // Always emit a full chunk of digits, including zeros
      for (int i = digitXLen; i > 0; i--) {
        long currDigit = lowPart / radix;

        s.append(digitChar((int) (lowPart - (currDigit * radix))));
        lowPart = currDigit;
      }
    }
    // Clean up the tail
    while (s.charAt(s.length() - 1) == '0') {
      s.setLength(s.length() - 1);
    }
    // Take care of the sign
    if (signum < 0) {
      s.append('-');
    }
    // Reversing puts the most significant digit, and any '-', first.
    return s.reverse().toString();
  }



  /**
   *  Returns the BigInteger as a decimal string.
   *
   *  @return  the decimal string representation  of this BigInteger.
   */
  public String toString() {
    return toString(DEFAULT_RADIX);
  }



  /**
   *  Returns the BigInteger as two's-complement byte array. Byte values are
   *  in big-endian (network byte) order, that is, the 8 highest order
   *  bits come first.
   *
   *  @param addSignByte  adds an additional leading byte if the bit length
   *  is a multiple of 8; always done for negative values.
   *  @return  a byte array containing the two's-complement representation  of this BigInteger.
   */
  public byte[] toByteArray(boolean addSignByte) {
    int bitlen = bitLength();
    // The byte count is ceil(bitLength / 8). For 255 that is 1 byte; with the sign byte it becomes
    // 0x00 0xFF.
    int bytelen = ((bitlen + 7) / BYTE_BITS);

    if ((signum < 0) || addSignByte) {
      addSignByte = true;
      // An extra byte is needed only when the top bit of the last byte is used. Otherwise that bit
      // already serves as the sign.
      if ((bitlen & 0x7) == 0) {
        bytelen++;
      }
    }
    // The byte array which will be returned
    byte[] retval = new byte[bytelen];

    // The current int word under conversion
    int digitQuad = 0;

    int digitsIndex = 0;
    // Shift position == byte pos % 4 -- When we reach 4, a new word
    int shiftdigits = 4;

    // Traverse the retval array backwards, starting at its end
    for (int i = bytelen; --i >= 0;) {
      if (shiftdigits > 3) {
        // Start new word
        shiftdigits = 0;
        // Words come from signedWordAt, so negative values are emitted in two's complement, with
        // 0xFF sign extension beyond the magnitude.
        digitQuad = signedWordAt(digitsIndex++);
      } else {
        // Go one to the next byte
        digitQuad >>>= BYTE_BITS;
      }
      shiftdigits++;
      retval[i] = (byte) digitQuad;
    }

    return retval;
  }



  /**
   *  Returns the BigInteger as two's-complement byte array. Byte values are
   *  in big-endian (network byte) order, that is, the highest order bytes
   *  come first.
   *
   *  @return  a byte array containing the two's-complement representation  of this BigInteger.
   */
  public byte[] toByteArray() {
    return toByteArray(true);
  }



  /**
   * Returns <code>true</code> if the specified bit is set, <code>false</code> otherwise.
   *
   * @param bitNo the bit that should be checked (bit 0 is the LSB).
   *
   * @return <code>true</code> if the specified bit is set, <code>false</code> otherwise.
   */
  public boolean testBit(int bitNo) {
    // An unsigned shift turns a negative bit number into a huge index, which reads as false.
    int intXentry = bitNo >>> 5;

    if (intXentry >= words.length) {
      return false;
    }
    // bitNo & 0x1F keeps the table index within 0..31.
    int digitMask = POWERS_OF_TWO[bitNo & 0x1F];

    if ((words[intXentry] & digitMask) != 0) {
      return true;
    }
    return false;
  }



  /**
   *  Subtracts two word arrays digit by digit,
   *  assuming that <code>a</code> is larger than <code>b</code>.
   *
   *@param  a            minuend word array.
   *@param  b            subtrahend word array.
   *@return  the result of subtracting <code>b</code> from <code>a</code>.
   *@exception  ArithmeticException  if <code>b</code> is larger than <code>a</code>.
   */
  private static int[] subtractWords(int[] a, int[] b) {
    int[] retval = new int[a.length];
    long carry = 0;
    int i = 0;

    for (; (i < b.length); i++) {
      // A negative intermediate means a borrow, which is passed on as carry 1 to the next word.
      final long currentDigit = (a[i] & UINT_MASK) - (b[i] & UINT_MASK) - carry;

      retval[i] = (int) currentDigit;
      carry = (currentDigit < 0) ? 1 : 0;
    }
    if (carry != 0) {
      // Once the borrow is cleared, the rest of the minuend is copied unchanged by the loop below.
      for (; i < a.length; i++) {
        // minuend digits left
        final long currentDigit = (a[i] & UINT_MASK) - carry;

        retval[i] = (int) currentDigit;
        carry = (currentDigit < 0) ? 1 : 0;
        if (carry == 0) {
          // It's 0 now
          i++;
          break;
        }
      }
      if (carry != 0) {
        throw new ArithmeticException("Subtract: subtrahend larger than minuend!");
      }
    }
    for (; i < a.length; i++) {
      // minuend digits left
      retval[i] = a[i];
    }
    return retval;
  }



  /**
   *  Subtraction, returns <code>this</code> - <code>val</code>.
   *
   *  @param  val         the operand.
   *  @return  <code>this</code>-val.
   */
  public BigInteger subtract(BigInteger val) {
    // For specials of signums
    if (signum == 0) {
      return val.negate();
    }
    if (val.signum == 0) {
      return this;
    } else if (val.signum != signum) {
      return new BigInteger(signum, addWords(words, val.words));
    } else {
      int compRes = compareMagnitudes(val);

      if (compRes == 0) {
        // both equal
        return ZERO;
      }
      if (compRes < 0) {
        return (new BigInteger(-val.signum, subtractWords(val.words, words))).normalize();
      } else {
        return (new BigInteger(signum, subtractWords(words, val.words))).normalize();
      }
    }
  }



  /**
   * Converts the input unsigned big-endian byte array to an array of integers in
   * little endian order, skipping leading zero bytes.
   *
   *@param  byteXform  the byte array to be converted.
   *@return  a new array containing the same value in digit representation.
   */
  private static int[] bytesToWords(byte[] byteXform) {
    int firstNzByteIdx = 0;
    int maxBytes = byteXform.length;
    int currentShift;

    while ((firstNzByteIdx < maxBytes) && (byteXform[firstNzByteIdx] == 0)) {
      ++firstNzByteIdx;
    }

    // Word count is ceil(significant bytes / 4). Five significant bytes give (5 + 3) / 4 = 2
    // words.
    int wordCount = ((maxBytes - firstNzByteIdx) +
        (BYTE_BITS / 2) - UNIT_BITS) / (BYTE_BITS / 2);
    int[] resWords = new int[wordCount];

    int byteXToUse = maxBytes - 1;

    for (int currentWord = 0; currentWord < wordCount; ++currentWord) {
      resWords[currentWord] = (byteXform[byteXToUse--] & 0xFF);
      // This limits the extra bytes packed into the final word to those left above the leading
      // zeros, so the top word may be partial.
      currentShift = Math.min((BYTE_BITS / 2) - 1, byteXToUse - firstNzByteIdx + 1);

      for (int bitShift = BYTE_BITS; bitShift <= (BYTE_BITS * currentShift); bitShift += BYTE_BITS) {
        resWords[currentWord] |= ((byteXform[byteXToUse--] & 0xFF) << bitShift);
      }
    }
    return resWords;
  }



  /**
   *  Returns -1, 0 or 1 as this BigInteger is negative, zero or positive.
   *  @return  the sign.
   */
  public int signum() {
    if (words.length == 0) {
      return 0;
    }
    return signum < 0 ? -1 : 1;
  }



  /*
   *  Shifts this BigInteger by <code>bitCount</code> bits to the right.
   *
   *  @param  bitCount  how far to shift
   *  @return  the shifted BigInteger (a new instance)
   */
  public BigInteger shiftRight(int bitCount) {
    final int wCnt = words.length;
    
    if ((bitCount == 0) || (wCnt == 0)) {
      // Zero shift has no effect;
      return this;
    } else if (bitCount < 0) {
      // Shift right -n bits == shift left n
      return shiftLeft(-bitCount);
    } else {
      final int wordsXtra = bitCount >>> 5;
      final int bitsXtra = bitCount & 0x1F;
      int[] resWords;
      if (bitsXtra != 0) {
        int invShift = 32 - bitsXtra;
        // The most significant word vanishes if all its bits are shifted out
        int missingLastWord = ((words[wCnt - 1] >>> bitsXtra) == 0) ? 1 : 0;
        int resLen = wCnt - wordsXtra - missingLastWord;

        if (resLen <= 0) {
          return ZERO;
        }
        resWords = new int[resLen];
        int wordSrcD = wCnt - 1 - missingLastWord;
        // Bits carried down from the word above
        int u = (missingLastWord != 0) ? (words[wCnt - 1] << invShift) : 0;

        for (int wordDestD = resWords.length - 1; wordDestD >= 0; --wordDestD) {
          resWords[wordDestD] = u | (words[wordSrcD] >>> bitsXtra);
          u = words[wordSrcD] << invShift;
          --wordSrcD;
        }
      } else {
        int resLen = wCnt - wordsXtra;

        if (resLen <= 0) {
          return ZERO;
        }
        resWords = new int[resLen];
        copyWords(words, wordsXtra, resWords, 0, resWords.length);
      }
      // Only the magnitude is shifted, so negative values lose low bits toward zero, not toward
      // minus infinity.
      return new BigInteger(signum, resWords);
    }
  }



  /*
   *  Shifts this BigInteger by <code>bitCount</code> bits to the left.
   *
   *  @param  bitCount  how far to shift
   *  @return  the shifted BigInteger (a new instance)
   */
  public BigInteger shiftLeft(int bitCount) {
    final int intsXtra = bitCount >>> 5;
    final int wCnt = words.length;

    if ((bitCount == 0) || (wCnt == 0)) {
      // Zero shift has no effect;
      return this;
    } else if (bitCount < 0) {
      // Shift left -n bits == shift right n
      return shiftRight(-bitCount);
    } else {
      final int bitsXtra = bitCount & 0x1F;
      
      int[] resWords;
      if (bitsXtra != 0) {
        int bitsRem = 32 - bitsXtra;
        // One more word is needed if bits are shifted out of the top word
        int bitReserve = (0 == (words[wCnt - 1] >>> bitsRem)) ? 0 : 1;

        resWords = new int[wCnt + intsXtra + bitReserve];
        long u = 0;
        // Shift each word and carry its upper bits into the next one
        for (int destIdx = intsXtra, srcIdx = 0; destIdx < wCnt + intsXtra; destIdx++, srcIdx++) {
          // The long holds the shifted word plus the upper bits carried from the previous word, so
          // no bits are lost between words.
          u |= (words[srcIdx] & UINT_MASK) << bitsXtra;
          resWords[destIdx] = (int) u;

          // Store the upper 32 bit of the long block
          u >>>= 32;
        }
        if (bitReserve != 0) {
          resWords[wCnt + intsXtra] = (int) u;
        }
      } else {
        resWords = new int[wCnt + intsXtra];
        copyWords(words, 0, resWords, intsXtra, wCnt);
      }
      return new BigInteger(signum, resWords);
    }
  }



  /**
   * Return a BigInteger whose value is equivalent to this BigInteger 
   * with bit n set. Bit 0 is the LSB.
   */
  public BigInteger setBit(int bitNo) throws ArithmeticException {
    if (bitNo < 0) {
      throw new ArithmeticException("Negative bit address");
    } else if (testBit(bitNo)) {
      return this;
    } else {
      int digitXToAlter = bitNo >>> 5;
      int bitsInDigit = bitNo & 0x1F;
      int[] alteredDigits;

      // The array grows to reach the addressed word; existing words are copied unchanged.
      alteredDigits = new int[BigIntegerArithmetic.max(digitXToAlter + 1, words.length)];
      for (int currentDigit = 0; currentDigit < words.length; currentDigit++) {
        alteredDigits[currentDigit] = words[currentDigit];
      }
      // Bits in an existing word are left as they were; only the addressed bit is ORed in.
      alteredDigits[digitXToAlter] |= POWERS_OF_TWO[bitsInDigit];
      return new BigInteger(signum < 0 ? -1 : 1, alteredDigits);
    }
  }



  /**
   *  Removes leading zero's of this BigInteger instance in place.
   *
   *  @return  this instance (without leading zeros).
   */
  private BigInteger normalize() {
    // This trims in place, changing words on this instance, so it is applied to freshly built
    // results.
    int i = words.length - 1;

    while ((i >= 0) && (words[i] == 0)) {
      i--;
    }
    if (i < 0) {
      words = new int[0];
    } else if (i < (words.length - 1)) {
      int[] trimmedWords = new int[i + 1];

      while (i >= 0) {
        trimmedWords[i] = words[i--];
      }
      words = trimmedWords;
      return this;
    }
    return this;
  }



  /**
   *  Negation, returns this * -1.
   *
   *  @return  this * -1.
   */
  public BigInteger negate() {
    return new BigInteger(-signum, words);
  }


  // Native arithmetic routines of the iaikjceme library.

  static native int nativeSquare(int[] factor, int f_sz, int[] product);

  static native int nativeSetParameters(int[] accumulator, int[] temp, int[] modulus);

  static native void nativeReleaseParameters(int handle, int[] accumulator, int[] temp, int[] modulus);

  static native int nativeMultiply(int[] factor1, int f1_sz, int[] factor2, int f2_sz, int[] product);

  static native int nativeMontReduce(int[] product, int prod_sz, int[] modulus, int mod_sz, int inverse, int[] targ);

  /**
   * Initializes the native library; the result holds test and capability flags.
   */
  static native int nativeInit(int[] testData);

  static native int nativeFastMontSquare(int handle, int[] factor,
      int f_sz, int mod_sz, int inverse);

  static native int nativeFastMontMultiply(int handle, int[] factor1,
      int f1_sz, int[] factor2,
      int f2_sz, int mod_sz, int inverse);

  //------------------------------------------------------------------------

  /**
   *  Multiplication, returns this * bInt. If the native library is loaded,
   *  the native routine is used. If one operand is zero, zero is returned.
   *
   *  @param  bInt         the operand.
   *  @return  this * bInt.
   */
  public BigInteger multiply(BigInteger bInt) {
    if ((words.length == 0) || (bInt.words.length == 0)) {
      return ZERO;
    } else if (nativeLoaded) {
      return (BigIntegerArithmetic.multiply(this, bInt)).normalize();
    } else {
      // Resulting digit array
      int[] res = new int[words.length + bInt.words.length];
      // The current index of bInt's digit under conversion
      int arrayDigit;
      // The current digit carry
      long carry = 0;
      // The current index to this number's words
      int ary1Digit;

      for (arrayDigit = 0; arrayDigit < bInt.words.length; arrayDigit++) {
        // Reset the carry every time we start again
        carry = 0;
        // Now multiply this digit by all of the numbers
        for (ary1Digit = 0; ary1Digit < words.length; ary1Digit++) {
          // Use 64bit arithmetic, truncate to 32
          carry += (res[arrayDigit + ary1Digit] & UINT_MASK)
              + ((words[ary1Digit] & UINT_MASK)
              * (bInt.words[arrayDigit] & UINT_MASK));
          res[arrayDigit + ary1Digit] = (int) carry;
          carry >>>= 32; // Shift to carry part.
        }
        res[arrayDigit + words.length] = (int) carry;
      }
      // The product is one word longer than needed whenever the top carry is zero, so it is
      // normalized.
      return (new BigInteger(signum * bInt.signum, res)).normalize();
    }
  }



  /**
   *  Multiplies a BigInteger with a long, word by word.
   *
   *  @param  longMul      the long value, the BigInteger is
   *  multiplied by.
   *  @return  longMul * this
   */
  BigInteger multiplyByWord(long longMul) {
    if (longMul == 0) {
      return ZERO;
    } else {
      final int curInt = words.length;
      int[] res = new int[curInt + 1];
      long carry = 0;

      for (int count = 0; count < curInt; count++) {
        // Use 64bit arithmetic, truncate to 32
        carry += (words[count] & UINT_MASK) * longMul;
        res[count] = (int) carry;
        carry >>>= 32; // Shift to carry part.
      }
      // The result is trimmed only by the spare top word; carry zero means that word is unused.
      if (carry != 0) {
        res[curInt] = (int) carry;
      } else {
        int[] resCorrect = new int[curInt];

        for (int count = 0; count < curInt; count++) {
          resCorrect[count] = res[count];
        }
        res = resCorrect;
      }
      return (new BigInteger(((longMul < 0) ? -1 : 1) * signum, res));
    }
  }



  /**
   *  BigInteger modular exponentation method.
   *
   *  @param  exponent the power to raise this BigInteger to. 
   *  @param  modulus the modulus. 
   *  @return  a BigInteger that equals this^exponent (MOD modulus). 
   */
  public BigInteger modPow(BigInteger exponent, BigInteger modulus) {
    if (words.length == 0) {
      // Base equals 0 ==> r = 0
      return ZERO;
    } else if (exponent.words.length == 0) {
      // Exp. equals 0 ==> r = 1
      return ONE;
    } else if (modulus.words.length == 0) {
      // Modulus equals 0 ==> Error
      throw new ArithmeticException("Modulus <= 0!");
    }
    // The returned vector always holds R, R^2 and the negated word inverse, in that order.
    Vector mpValues = montgomeryParams(modulus);

    BigInteger mpR = (BigInteger) mpValues.elementAt(0);
    BigInteger mpR2 = (BigInteger) mpValues.elementAt(1);
    long mpInv = ((Long) mpValues.elementAt(2)).longValue();
    BigInteger montBase = this;

    // Reduce the base first
    if (montBase.signum < 0 || montBase.compareTo(modulus) >= 0) {
      montBase = montBase.mod(modulus);
    }
    return BigIntegerArithmetic.modPow(montBase, exponent, modulus, mpR, mpR2, mpInv);
  }



  /**
   *  BigInteger modular multiplication inverse method.
   *
   *  @param  modulus the modulus. 
   *  @return  a BigInteger that is the multiplication inverse of itself MOD modulus. 
   */
  public BigInteger modInverse(BigInteger modulus) {
    // extendedGcd needs a positive value: a negative one is reduced first, and zero, whose gcd with
    // the modulus is the modulus, is passed as the modulus
    BigInteger value = (signum < 0) ? mod(modulus) : this;
    BigInteger[] xgcd = BigIntegerArithmetic.extendedGcd(modulus, (value.signum == 0) ? modulus : value);

    if (xgcd[0].compareTo(ONE) != 0) {
      throw new ArithmeticException("BigInteger not invertible");
    }
    // extendedGcd may answer the inverse plus the modulus: reduce it to 0 .. modulus - 1
    return xgcd[1].mod(modulus);
  }



  /**
   *  Modulus, returns the remainder from {@link #divideAndRemainder(BigInteger)}, made non-negative.
   *
   *  @param  bInt         the modulus.
   *  @return this BigInteger mod bInt, from 0 to |bInt| - 1.
   */
  public BigInteger mod(BigInteger bInt) {
    BigInteger rem = divideAndRemainder(bInt)[1];
    return rem.signum < 0 ? rem.add(bInt.abs()) : rem;
  }



  /**
   *  Returns the BigInt with the smaller value.
   *
   *  @param  bInt         a BigInteger to get the minimum with.
   *  @return  this<=bInt ? this : bInt.
   */
  public BigInteger min(BigInteger bInt) {
    return (compareTo(bInt) <= 0) ? this : bInt;
  }



  /**
   *  Returns the BigInt with the higher value.
   *
   *  @param  bInt         a BigInteger to get the maximum with.
   *  @return  this>=bInt ? this : bInt.
   */
  public BigInteger max(BigInteger bInt) {
    return (compareTo(bInt) >= 0) ? this : bInt;
  }



  /**
   *  Negates a two's-complement word array.
   *
   *  @param  a            the array to be negated.
   *  @return  the magnitude of the negative number in the input array.
   */
  private static int[] negateWords(int[] a) {
    final int len = a.length;
    int firstNot0s, lastZeros;

    // Count the all-ones words at the top
    for (firstNot0s = 0; firstNot0s < len; firstNot0s++) {
      // The leading all-ones words are sign extension; after inversion they would be zero, so they
      // are dropped.
      if (a[len - 1 - firstNot0s] != 0xFFFFFFFF) {
        break;
      }
    }
    // Count the zero words below them; if only zeros follow,
    // the addition of 1 needs one more word
    for (lastZeros = firstNot0s; lastZeros < len; lastZeros++) {
      if (a[len - 1 - lastZeros] != 0) {
        break;
      }
    }
    // If everything below the all-ones prefix is zero, adding one carries past the flipped bits,
    // so one extra word is reserved. For {0, 0xFFFFFFFF} the result is {0, 1}, the magnitude of
    // -2^32.
    int retval[] = new int[len - firstNot0s + (lastZeros == len ? 1 : 0)];

    // Flip the bits
    for (int intAt = 0; intAt < len - firstNot0s; intAt++) {
      retval[intAt] = ~a[intAt];
    }
    // Now add one to the flipped bits
    for (int intAt = 0; ; intAt++) {
      final long c = (retval[intAt] & UINT_MASK) + 1;

      // Store the lower 32 bit of the long block
      retval[intAt] = (int) c;

      if (retval[intAt] != 0) {
        // Exit loop immediately on no carry detected
        break;
      }
    }

    return retval;
  }



  /**
   *  Negates a big-endian two's-complement byte array.
   *
   *  @param  nbaVal       the array to be negated.
   *  @return  the magnitude of the negative number in the input array as words.
   */
  private static int[] negateBytes(byte[] nbaVal) {
    final int curInt = nbaVal.length;
    int firstNot0s, lastZeros;

    // Count the all-ones bytes at the top
    for (firstNot0s = 0; firstNot0s < curInt; firstNot0s++) {
      // A byte compared with the int 0xFFFFFFFF is widened first, so this matches bytes equal to
      // -1.
      if (nbaVal[firstNot0s] != 0xFFFFFFFF) {
        break;
      }
    }
    // Count the zero bytes below them; if only zeros follow,
    // the addition of 1 needs one more word
    for (lastZeros = firstNot0s; lastZeros < curInt; lastZeros++) {
      if (nbaVal[lastZeros] != 0) {
        break;
      }
    }
    // As in bytesToWords, the word count is ceil(kept bytes / 4), plus room for a byte when the +1
    // carries past the kept bytes.
    final int retLen = (curInt - firstNot0s + (lastZeros == curInt ? 1 : 0) + (BYTE_BITS / 2) - UNIT_BITS) / (BYTE_BITS / 2);

    int[] retval = new int[retLen];
    int startI = curInt - 1;

    for (int destInt = 0; destInt < retLen; destInt++) {
      retval[destInt] = nbaVal[startI--] & 0xFF;
      int byteCount = Math.min((BYTE_BITS / 2) - 1, startI - firstNot0s + 1);

      if (byteCount < 0) {
        byteCount = 0;
      }
      for (int bitShift = BYTE_BITS; bitShift <= (BYTE_BITS * byteCount); bitShift += BYTE_BITS) {
        retval[destInt] |= ((nbaVal[startI--] & 0xFF) << bitShift);
      }
      // Flip the bits of the bytes taken
      retval[destInt] = ~retval[destInt] & (-1 >>> (BYTE_BITS * (3 - byteCount)));
    }
    // Now add one to the flipped bits
    for (int intAt = 0; ; intAt++) {
      final long c = (retval[intAt] & UINT_MASK) + 1;

      retval[intAt] = (int) c;
      if (retval[intAt] != 0) {
        // Exit loop immediately on no carry detected
        break;
      }
    }
    return retval;
  }



  /**
   *  Returns the long value. If the BigInteger is too big to fit in a long,
   *  only the low-order 64 bits are returned. Note that this conversion can lose information about the overall magnitude
   *  of the BigInteger value as well as return a result with the opposite sign.
   *
   *  @return  the long value.
   */
  public long longValue() {
    if (words.length == 0) {
      return 0;
    } else if (words.length == 1) {
      // Words are read as unsigned, so a positive one-word value never becomes negative here.
      return signum * ((long) words[0] & UINT_MASK);
    } else {
      return signum * (((((long) words[1]) & UINT_MASK)
          << 32) | (((long) words[0]) & UINT_MASK));
    }
  }



  /**
   *  Returns the int value. If the BigInteger is too big to fit in an int,
   *  only the low-order 32 bits are returned. Note that this conversion can lose information about the overall magnitude
   *  of the BigInteger value as well as return a result with the opposite sign.
   *
   *  @return  the int value.
   */
  public int intValue() {
    if (words.length == 0) {
      return 0;
    } else {
      return signum * words[0];
    }
  }



  /**
   *  Tries to load the native library.
   *  If successful, a native self test is run to check the native BigInteger routines.
   *
   *@param verbose whether progress messages are printed.
   *@return <code>true</code> if loading library and tests were successful, <code>false</code> otherwise.
   */
  public static boolean initNative(boolean verbose) {
    // After one successful load, later calls return at once without reloading.
    if (nativeLoaded) {
      return true;
    }
    try {
      if (verbose) {
        System.out.println("Loading native library...");
      }
      if (!SysUtil.loadLibrary(LIBRARY_NAME)) {
        if (verbose) {
          System.out.println("Native libraries are not supported by this VM.");
        }
        return false;
      }
      if (verbose) {
        System.out.println("Invoking init...");
      }
      // Bit 0 of the result reports the native self test; only that bit decides nativeLoaded. The
      // other bits are informational.
      int testResult = nativeInit(new int[] {0x01020304, 0x05060708});

      // Show info / set preference and return
      if (verbose) {
        System.out.println("Test ok:  " + ((testResult & 0x01) != 0));
        System.out.println("JNI 1.2:  " + ((testResult & 0x02) != 0));
        System.out.println("Copy 1.1: " + ((testResult & 0x04) != 0));
        System.out.println("Copy 1.2: " + ((testResult & 0x08) != 0));
      }
      nativeLoaded = (testResult & 0x01) != 0;
    } catch (Throwable nje) {
      if (verbose) {
        System.out.println("Error loading library:");
        nje.printStackTrace();
      }
    }
    return nativeLoaded;
  }



  /**
   *  Returns the hash code of this BigInteger. 
   *
   *  @return integer used for hashing this datatype. 
   */
  public int hashCode() {
    // -1 marks "not computed". A value whose hash really is -1 is recomputed on every call, which
    // costs time only.
    if (hashValue == -1) {
      int localHashValue = words.length;

      for (int counter = 0; counter < words.length; counter++) {
        localHashValue ^= words[counter];
      }
      hashValue = localHashValue;
    }
    return hashValue;
  }



  /**
   * Get the montgomery parameters for the given modulus.
   */
  private static Vector montgomeryParams(BigInteger modulus) {
    Vector resultParams = (Vector) montgomeryCache.get(modulus);

    if (resultParams == null) {
      // Montgomery reduction needs an odd modulus; an even modulus is rejected before anything is
      // cached.
      if (!modulus.testBit(0)) {
        throw new ArithmeticException("Modulus must be odd");
      }
      // The montgomery parameters haven't been computed, so compute them now
      if (montgomeryCache.size() >= 16) {
        // Too much data let's purge it
        montgomeryCache.clear();
      }
      resultParams = new Vector(3);
      // R is 2^(32*n) mod modulus, where n is the modulus word count; for a one-word modulus that
      // is 2^32 mod modulus.
      BigInteger mpR = ZERO.setBit(modulus.words.length << 5).mod(modulus);
      // R^2 mod modulus is kept so values can be brought into Montgomery form with one Montgomery
      // multiplication.
      BigInteger mpR2 = mpR.multiply(mpR).mod(modulus);
      long modulusLong = modulus.words[0] & UINT_MASK;
      long mpInv = 1;

      // Each pass squares and multiplies by the low modulus word, so after 31 passes the exponent
      // is 2^31 - 1. For an odd word this gives its inverse mod 2^32.
      for (int count = 0; count < 31; count++) {
        mpInv = (mpInv * mpInv) & UINT_MASK;
        mpInv = (mpInv * modulusLong) & UINT_MASK;
      }
      // The stored value is the negated inverse, -m^-1 mod 2^32. It is never 2^32, since an odd
      // word's inverse is never zero.
      mpInv = 4294967296L - mpInv;

      resultParams.addElement(mpR);
      resultParams.addElement(mpR2);
      resultParams.addElement(new Long(mpInv));
      montgomeryCache.put(modulus, resultParams);
    }
    return resultParams;
  }



  /**
   *  Returns the index of the lowest set bit in the first words of an array.
   *
   *@param  wordCount  number of words to examine.
   *@param  digits  array of words.
   *@return  the index of the lowest set bit, or -1 if none is set.
   */
  static int lowestSetBitIndex(int wordCount, int[] digits) {
    if (wordCount == 0) {
      return -1;
    }
    for (int i = 0; i < wordCount; i++) {
      if (digits[i] != 0) {
        int b = 0;
        int j = digits[i];

        // This loop always ends, because the word being scanned is nonzero.
        while ((j & 1) == 0) {
          j >>>= 1;
          b++;
        }
        // The result is the word index times 32 plus the bit position; a set bit 3 in word 1 gives
        // 35.
        return (i << 5) + b;
      }
    }
    return -1;
  }



  /**
   * Returns the int index of the lowest order bit set.  The least
   * significant bit is in position zero.
   *
   * @return <tt>-1</tt> if none of the bits are set.
   */
  public int getLowestSetBit() {
    return lowestSetBitIndex(words.length, words);
  }



  /**
   *  Returns the 32 bits of the magnitude whose highest bit is bit <code>highBit</code>.
   *
   *  @param  highBit      index of the highest bit of the window.
   *  @return  the bits <code>highBit - 31</code> to <code>highBit</code>.
   */
  int bitWindow(int highBit) {
    int wordIndex = highBit >>> 5;

    // The two words at and below the window are joined into 64 bits and shifted down. For highBit
    // 40 that is words 1:0 shifted by 9, giving bits 9..40.
    return (int) ((((((long) wordAt(wordIndex)) & UINT_MASK) << 32) | (((long) wordAt(wordIndex - 1)) & UINT_MASK)) >>> ((highBit & 0x1F) + 1));
  }



  /**
   * Find a signed int representation of a particular
   * 32 bits in the BigInteger value.  Note that any int past the
   * highest word of the BigInteger will either be zero if
   * the BigInteger is nonnegative or 0xffffffff.
   *
   * @param requested The int requested.  Starts from 0 for the least significant
   *      and increases.
   */
  private int signedWordAt(int requested) {
    if (requested < 0) {
      return 0;
    } else if (requested >= this.words.length) {
      // Beyond the magnitude the value is sign-extended: all ones for negatives, zeros otherwise.
      return signum < 0 ? 0xFFFFFFFF : 0x00000000;
    } else {
      int word = this.words[requested];

      // This forms the two's complement of the magnitude. Words up to and including the lowest
      // nonzero word are arithmetically negated (zero words stay zero); all higher words are
      // bit-inverted.
      return signum < 0 ? (requested <= lowZeroWords() ? -word : ~word) : word;
    }
  }



  /**
   * Find an unsigned int representation of a particular
   * 32 bits in the BigInteger value.  Note that any int past the
   * highest word of the BigInteger will return zero.
   *
   * @param requested The int requested.  Starts from 0 for the least significant
   *      and increases.
   */
  private int wordAt(int requested) {
    if (requested < 0) {
      // Indices outside the array read as zero, which lets bitWindow address word -1.
      return 0;
    } else if (requested >= this.words.length) {
      return 0x00000000;
    } else {
      return words[requested];
    }
  }



  /**
   *  Returns the gcd (greatest common divisor) between this BigInteger and  bInt. 
   *
   *  @param  bInt the number which should be used to calculate the GCD.
   *  @return  gcd(this, bInt). 
   */
  public BigInteger gcd(BigInteger bInt) {
    // gcd(x, 0) is |x|: the binary algorithm below needs two nonzero values
    if (words.length == 0 || bInt.words.length == 0) return new BigInteger(1, words.length == 0 ? bInt.words : words);
    return BigIntegerArithmetic.extendedGcd(abs(), bInt.abs())[0];
  }



  /**
   *  Returns the digit-character representation of the given digit (0-35).
   *
   *  @param  value          digit to be converted.
   *  @return  character representing the given digit.
   */
  private static char digitChar(int value) {
    // Offsets follow ASCII: 0x30 is '0', and 0x57 + 10 is 'a', so 10..35 map to lower-case
    // letters.
    final int number = (value < 0xA) ? 0x30 + value : 0x57 + value;

    return (char) number;
  }



  /**
   * Get the number of zero words below the least significant nonzero word of this BigIntegers'
   * internal array representation.
   *
   *@return  the number of low-order zero words
   */
  private int lowZeroWords() {
    int zeroWordIdx = 0;

    while ((zeroWordIdx < words.length) && (words[zeroWordIdx] == 0)) {
      zeroWordIdx++;
    }
    return zeroWordIdx;
  }



  /**
   *  Compares this BigInteger with another object for equality.
   *
   *  @param  o            another BigInteger instance.
   *  @return  true if this BigInteger and o equal.
   */
  public boolean equals(Object o) {
    if ((o == null) || (!(o instanceof BigInteger))) {
      return false;
    } else if (this == o) {
      return true;
    }
    BigInteger bInt = (BigInteger) o;

    // Different lengths or different hashes rule out equality before the full compare.
    if (words.length != bInt.words.length) {
      // Lengths differ -- Can't be the same
      return false;
    }
    if (hashCode() != bInt.hashCode()) {
      return false;
    }
    return compareTo(bInt) == 0;
  }



  /**
   * Returns an array of two BigIntegers containing (this / bInt) followed by (this % bInt).
   *
   *  @param  bInt         the operand.
   *  @return  an array of two BigIntegers with this.divide(bInt) and the remainder, which has the sign of this
   */
  public BigInteger[] divideAndRemainder(BigInteger bInt) {
    if (words.length == 0) {
      return new BigInteger[] {
          ZERO, ZERO};
    } else {
      if (compareMagnitudes(bInt) < 0) {
        return new BigInteger[] {
            ZERO, this};
      } else if (bInt.words.length == 0) {
        throw new ArithmeticException("Divide: division by zero!");
      } else {
        // Divide with remainder
        return BigIntegerArithmetic.divideAndRemainder(this, bInt);
      }
    }
  }



  /**
   *  Divides two BigIntegers.
   *
   *  @param  bInt         the operand.
   *  @return  this/bInt.
   */
  public BigInteger divide(BigInteger bInt) {
    return divideAndRemainder(bInt)[0];
  }



  /**
   * Copies a range of words from one array to another.
   * @param srcWords source of numbers
   * @param srcStart offset in source
   * @param destWords destination of numbers
   * @param destStart offset in destination
   * @param copyLen number of words to copy
   */
  static void copyWords(int[] srcWords, int srcStart,
      int[] destWords, int destStart, int copyLen) {
    // Words are copied one at a time from lower to higher indices; copyLen 0 or less copies
    // nothing.
    while (copyLen-- > 0) {
      destWords[destStart++] = srcWords[srcStart++];
    }
  }



  /**
   * Copies a range of bytes from one array to another.
   * @param src source of numbers
   * @param srcStart offset in source
   * @param dest destination of numbers
   * @param destStart offset in destination
   * @param copyLen number of bytes to copy
   */
  static void copyBytes(byte[] src, int srcStart,
      byte[] dest, int destStart, int copyLen) {
    while (copyLen-- > 0) {
      dest[destStart++] = src[srcStart++];
    }
  }



  /**
   *  Comparison of BigIntegers.
   *
   *  @param  bInt         BigInteger to compare.
   *  @return  the result of comparing this to bInt.
   */
  public int compareTo(BigInteger bInt) {
    if (signum == bInt.signum) {
      // equal sign; for negative values the larger magnitude is the smaller value
      return signum * compareMagnitudes(bInt);
    } else if (signum < bInt.signum) {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * Compares the magnitude of two BigIntegers.
   *
   * @param  bInt the BigInteger to compare.
   * @return  the result of comparing this to bInt.
   */
  private int compareMagnitudes(BigInteger bInt) {
    final int len1 = words.length;
    final int len2 = bInt.words.length;

    // Length decides the result, which relies on both arrays being free of leading zero words.
    if (len1 > len2) {
      return 1;
    } else if (len1 < len2) {
      return -1;
    }
    int idx = len1;
    long currentDigit = 0;

    // Compare the unsigned words from the most significant one down
    while (idx > 0) {
      // Words are compared as unsigned values; a signed compare would misorder words with the top
      // bit set.
      currentDigit = words[--idx] & UINT_MASK;
      final long currentDiffer = (currentDigit) - (bInt.words[idx] & UINT_MASK);

      if (currentDiffer > 0) {
        return 1;
      } else if (currentDiffer < 0) {
        return -1;
      }
    }
    return 0;
  }



  /**
   * Returns the number of bits needed to represent the magnitude of this BigInteger (e.g. 0110 will
   * yield 3).

   *  @return  the number of bits without a sign bit.
   */
  public int bitLength() {
    if (words.length == 0) {
      return 0;
    }
    final int curInt = words.length;
    int topBit = words[curInt - 1];
    int bits = curInt << 5;

    // Shift until the highest set bit reaches the sign position
    while (topBit > 0) {
      // Shifting left until the highest set bit reaches the sign position counts the unused top
      // bits. For a top word 0x6 that is 29 shifts, leaving 3 bits in that word.
      topBit <<= 1;
      --bits;
    }
    return bits;
  }



  /**
   *  Returns the number of bits set in the magnitude of this BigInteger.
   *
   *  @return  the number of set bits.
   */
  public int bitCount() {
    int workOnMask;
    int bitCnt = 0;

    for (int i = 0; i < words.length; i++) {
      workOnMask = words[i];
      while (workOnMask != 0) {
        bitCnt += (workOnMask & 1) != 0 ? 1 : 0;
        workOnMask >>>= 1;
      }
    }
    return bitCnt;
  }



  /**
   * Adds two word arrays representing magnitudes digit by digit.
   *
   * @param  a the first summand.
   * @param  b the second summand.
   * @return  the result of the addition as word array.
   */
  private static int[] addWords(int[] a, int[] b) {
    // Swapping makes a the longer operand, so the result array starts at its length and b's words
    // run out first.
    if (b.length > a.length) {
      int[] c = a;

      a = b;
      b = c;
    }

    final int len1 = a.length;
    final int len2 = b.length;

    final int digits[] = new int[len1];
    long carry = 0;
    int i = 0;

    for (; i < len2; i++) {
      final long currDigit = carry + (a[i] & UINT_MASK) + (b[i] & UINT_MASK);

      digits[i] = (int) currDigit;
      carry = currDigit >>> 32;
    }
    if (carry > 0) {
      for (; i < digits.length; i++) {
        final long currDigit = carry + (a[i] & UINT_MASK);

        digits[i] = (int) currDigit;
        carry = currDigit >>> 32;
        if (carry == 0) {
          i++;
          break;
        }
      }
      // A carry out of the top word means the sum needs one more word, whose value is always 1.
      if (carry > 0) {
        // Add a leading one
        int res[] = new int[digits.length + 1];

        for (int j = 0; j < digits.length; j++) {
          res[j] = digits[j];
        }
        res[digits.length] = 1;
        return res;
      }
    }
    for (; i < len1; i++) {
      digits[i] = a[i];
    }
    return digits;
  }



  /**
   *  Addition, returns this + bInt.
   *
   *  @param  bInt         the operand.
   *  @return  this + bInt.
   */
  public BigInteger add(BigInteger bInt) {
    if (bInt.words.length == 0) {
      return this;
    } else if (words.length == 0) {
      // Handle special zero cases
      return bInt;
    } else if (signum == bInt.signum) {
      // Easy and fast to add
      return new BigInteger(signum, addWords(words, bInt.words));
    } else {
      int compVal = compareMagnitudes(bInt);

      if (compVal == 0) {
        // equivalent (and non-zero), result zero
        return ZERO;
      } else if (compVal < 0) {
        return (new BigInteger(bInt.signum, subtractWords(bInt.words, words))).normalize();
      } else {
        return (new BigInteger(signum, subtractWords(words, bInt.words))).normalize();
      }
    }
  }



  /**
   *  Returns the absolute value of this BigInteger.
   *
   *  @return  |this|.
   */
  public BigInteger abs() {
    return signum < 0 ? negate() : this;
  }



  /**
   *  Creates a BigInteger out of a two's-complement word array, sign is determined automatically.
   *
   *  @param  bts          array to be converted to a BigInteger.
   */
  BigInteger(int[] bts) {
    if (bts.length == 0) {
      signum = 0;
      words = bts;
    } else {
      // A set top bit marks the array as two's-complement negative; its magnitude is stored, not
      // the raw words.
      if (bts[bts.length - 1] < 0) {
        words = negateWords(bts);
        signum = -1;
      } else {
        words = trimZeroWords(bts);
        if (words.length == 0) {
          signum = 0;
        } else {
          signum = 1;
        }
      }
    }
  }



 /**
  * Creates a BigInteger out of a big-endian two's-complement byte array;
  * the number is negative if bts[0] < 0.
  */
  public BigInteger(byte[] bts) {
    if (bts.length == 0) {
      throw new NumberFormatException("Zero length bigInteger");
    } else if (bts[0] < 0) {
      signum = -1;
      words = negateBytes(bts);
    } else {
      words = bytesToWords(bts);
      if (words.length == 0) {
        signum = 0;
      } else {
        signum = 1;
      }
    }
  }



  /**
   *  Creates a BigInteger out of a radix-based string.
   *
   *  @param  stg          this BigInteger in base radix, optionally preceded by '-'.
   *  @param  radix        the base, 2 <= radix <= 36.
   *  @exception  NumberFormatException  if the radix or the string is invalid.
   */
  public BigInteger(String stg, int radix) throws NumberFormatException {
    if ((radix < Character.MIN_RADIX) || (radix > Character.MAX_RADIX)) {
      throw new NumberFormatException("Invalid radix");
    }
    final int maxChars = stg.length();

    if (maxChars == 0) {
      throw new NumberFormatException("Empty String");
    }

    BigInteger transIntStg = ZERO;
    int ncount = 0;
    // ncount is the index of the current char
    int sign = 1;

    // First set the sign.
    if (stg.charAt(ncount) == '-') {
      sign = -1;
      ncount++;
    }

    // Process the String from left to right
    for (; ncount < maxChars; ncount++) {
      int currentDigit = Character.digit(stg.charAt(ncount), radix);

      // Assert whether this char stands for a digit
      if (currentDigit == -1) {
        throw new NumberFormatException("Invalid number");
      }
      // Each digit is added as value * radix + digit, left to right; "123" gives ((1 * 10) + 2) *
      // 10 + 3.
      transIntStg = ((transIntStg.multiplyByWord(radix)).add(valueOf(currentDigit)));
    }
    words = transIntStg.words;
    // A parsed zero always gets signum 0, even after a leading '-'.
    signum = (words.length == 0) ? 0 : sign;
  }



  /**
   *  Creates a BigInteger out of the decimal-string. sign is determined automatically.
   *
   *  @param  stg          this BigInteger in base 10.
   */
  public BigInteger(String stg) throws NumberFormatException {
    this(stg, DEFAULT_RADIX);
  }



  /**
   * Creates a BigInteger out of a sign and a little-endian magnitude word array.
   *
   *@param  sign the signum of the BigInteger (-1,0,+1)
   *@param  words    the magnitude words, least significant first
   */
  public BigInteger(int sign, int[] words) throws NumberFormatException {
    // An empty word array forces signum 0 regardless of the sign passed. The array is stored as
    // given, not copied.
    if (words.length == 0) {
      signum = 0;
    } else {
      signum = sign;
    }
    this.words = words;
  }



  /**
   *  Creates a new BigInteger out of a big-endian magnitude byte array with the given signum.
   *
   *  @param  sign the signum of the BigInteger (-1,0,+1)
   *  @param  val the byte array in big-endian order
   *  @exception  NumberFormatException  if the signum is invalid or zero for a nonzero magnitude.
   */
  public BigInteger(int sign, byte[] val) throws NumberFormatException {
    // Leading zero bytes are skipped, so an all-zero or empty array gives magnitude zero.
    words = bytesToWords(val);
    // The signum range is checked before the zero-magnitude case, so an out-of-range sign fails
    // even for zero bytes.
    if ((sign < -1) || (sign > 1)) {
      throw new NumberFormatException("Invalid signum");
    } else if (words.length == 0) {
      signum = 0;
    } else if (sign == 0) {
      throw new NumberFormatException("Invalid signum");
    } else {
      signum = sign;
    }
  }



  /**
   *  Generates a random BigInteger of exactly the specified number of bits;
   *  the highest bit is always set.
   *
   *  @param  bitLen  with bitLen bits. 
   *  @param  random a source of randomness to be used in computing the new BigInteger.
   */
  public BigInteger(int bitLen, SecureRandom random) {
    if (bitLen <= 0) {
      words = new int[0];
      signum = 0;
    } else {
      // Words are ceil(bitLen / 32), so 40 bits need 2 words from 8 random bytes.
      int wordsNo = ((bitLen + 31) >> 5);
      words = new int[wordsNo];
      signum = 1;
      byte[] byteArr = new byte[wordsNo << 2];
      random.nextBytes(byteArr);
      CryptoUtils.squashBytesToInts(byteArr, 0, words, 0, words.length);
      // When bitLen is a multiple of 32, topBits is 0 and Java masks the shift counts to 5 bits:
      // the mask keeps all bits and 1 << -1 sets bit 31. For bitLen 40 the mask is 0xFF and bit 7
      // is forced on.
      int topBits = bitLen & 0x1F;
      words[words.length - 1] &= (0xFFFFFFFF >>> (32 - topBits));
      words[words.length - 1] |= (1 << (topBits - 1));
    }
  }


  /**
   *  Private constructor for this class. Generates a new BigInteger with signum = 0 and a word array of the given length.
   *
   *@param  words the new number of integer elements.
   */
  private BigInteger(int words) {
    this.words = new int[words];
    signum = 0;
  }

}
