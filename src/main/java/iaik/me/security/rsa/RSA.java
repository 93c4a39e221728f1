/*
 * Performs whole-block RSA encryption and decryption with a CryptoBag key and PKCS#1 v1.5, OAEP or
 * no padding. setPadding must run before init, because init reads the padding to check the modulus
 * size for PKCS#1 and loads OAEP parameters only for OAEP. After init, doFinal(byte[]) is the one
 * data path. It dispatches to the padding routines, and each of them passes the block through
 * rsaTransform and crtTransform.
 */
package iaik.me.security.rsa;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.SecureRandom;
import iaik.me.utils.CryptoUtils;

public class RSA extends Cipher {
  
  private int padding = PADDING_PKCS1; // only these paddings supported

  /**
   * pkcs1Pad writes this value as the second byte, and pkcs1Unpad requires the same value back.
   */
  private int paddingType; // only the type for PKCS_1

  private CryptoBag key;

  private SecureRandom random;

  private static final int PADDING_NONE = 1;

  private static final int PADDING_PKCS1 = 2;

  private static final int PADDING_OAEP = 3;

  private static final String PKCS1_NAME = "PKCS1Padding";

  private static final String OAEP_NAME = "OAEP";

  private static final String NO_PADDING_NAME = "NoPadding";

  private static final int[] keyLengths = new int[] { 64, 128, 512, 8 };
  
  private OAEPParams oaepParams;

  public RSA() {
    super(0); // no fixed block size: blocks follow the key's modulus
  }
  
  public int update(byte[] in, int in_off, int in_len, byte[] out,
      int out_off) throws CryptoException {
    throw new CryptoException("Method not supported!");
  }
  
  /**
   * Writes the counter big-endian; the byte casts drop the higher bits, so no masking is needed.
   */
  private byte[] intToBytes(int intVal, byte[] dst) {
     dst[0] = (byte) (intVal >> 24);
     dst[1] = (byte) (intVal >> 16);
     dst[2] = (byte) (intVal >>  8);
     dst[3] = (byte) (intVal       );
     return dst;
   }

  protected String setPadding(String padding) throws CryptoException {
    if (padding == null) {
      padding = PKCS1_NAME;
    }
    if (padding.equals(PKCS1_NAME)) {
      this.padding = PADDING_PKCS1;
    } else if (padding.equals(OAEP_NAME)){
      this.padding = PADDING_OAEP;
    } else if (padding.equals(NO_PADDING_NAME)) {
      this.padding = PADDING_NONE;
    } else {
      throw new CryptoException("Unsupported padding: " + padding);
    }
    return padding;
  }

  protected String setMode(String mode) throws CryptoException {
    if (mode == null) {
      mode = "ECB";
    }
    if (!mode.equals("ECB"))
      throw new CryptoException("Mode must be ECB!");
    return mode;
  }

  private byte[] rsaTransform(byte[] in) {
    BigInteger m = new BigInteger(1, in);
    byte[] result = crtTransform(m).toByteArray(false);
    // every result fills its block; a decoded OAEP block leaves out the leading zero byte
    int len = modulusLength() - (padding == PADDING_OAEP && mode == DECRYPT_MODE ? 1 : 0);
    
    // A shorter result is right-aligned into a zero-filled array: with len 128, a 126-byte result
    // lands at offsets 2 to 127.
    if (result.length < len) {
        byte[] tmp = new byte[len];
        System.arraycopy(result, 0, tmp, len - result.length, result.length);
        result = tmp;
    }     
    return result;
  }

  private byte[] pkcs1Pad(byte[] data) throws CryptoException {
    int len = data.length;
    int p = 0;
    int keyLen = modulusLength();
    // Three bytes go to the leading 0x00, the block type and the 0x00 separator; a 128-byte
    // modulus with 100 data bytes leaves padLen 25.
    int padLen = keyLen - 3 - len;

    // At least 8 padding bytes are required, so a 128-byte modulus accepts at most 117 data bytes.
    if (padLen < 0 || padLen < 8) {
      throw new CryptoException("PKCS#1 requires data at least 11 bytes "
          + "shorter than the modulus!");
    }
    int paddingType = this.paddingType;
    byte[] out = new byte[keyLen];

    out[p++] = 0;
    out[p++] = (byte) paddingType;

    // block type 1 pads with 0xFF, block type 2 with random non-zero bytes
    if (paddingType == 1) {
      for (int i = 0; i < padLen; i++) {
        out[p++] = (byte) 0xFF;
      }
    } else {
      if (random == null) {
        random = SecureRandom.getDefault();
      }
      for (int i = 0; i < padLen; i++) {
        int h;
        // Zero draws are repeated because pkcs1Unpad takes the first zero after the block type as
        // the end of the padding.
        do {
          h = random.nextInt() & 0xFF;
        } while (h == 0);
        out[p++] = (byte) h;
      }
    }
    out[p++] = 0;
    System.arraycopy(data, 0, out, p, len);
    data = rsaTransform(out);
    if (data.length < keyLen) {
      int diff = keyLen - data.length;
      out = new byte[keyLen];
      System.arraycopy(data, 0, out, diff, data.length);
      return out;
    }
    return data;
  }

  private byte[] pkcs1Unpad(byte[] data) throws CryptoException {
    int len = modulusLength();
    if (data.length != len) {
      throw new CryptoException("Invalid PKCS#1 padding: "
          + "length of encrypted message does not match modulus length!");
    }
    data = rsaTransform(data);
    len = data.length;
    int type = data[1];
    // Failures are collected in bad and reported by one exception, so the leading byte and the
    // type are checked without an early return.
    boolean bad = (data[0] != 0) | (paddingType != type);
    int p = 2;

    // Scans to the zero separator; block type 1 also requires every padding byte to be 0xFF.
    while (p < len && (data[p] & 0xFF) != 0) {
      if ((type == 1) && ((data[p] & 0xFF) != 0xFF)) {
        bad = true;
      }
      p++;
    }
    if (p >= len || (p - 2) < 8) {
      bad = true;
    }
    if (bad) {
      throw new CryptoException("Invalid PKCS#1 padding!");
    }

    // The message follows the separator: with len 128 and the separator at p 27, bytes 28 to 127
    // give a 100-byte result.
    byte[] out = new byte[len - p - 1];
    System.arraycopy(data, p + 1, out, 0, len - p - 1);
    return out;
  }
  
  private byte[] oaepEncode(byte[] mBytes, byte[] oaepParams, String jcaHashName)
  throws CryptoException {
    // length of the encoded message
    int mLen = modulusLength() - 1;

    MessageDigest hashFunc = MessageDigest.getInstance(jcaHashName);
    int hLen = hashFunc.getDigestLength();
    byte[] em = null;
    // The message may take at most mLen - 2*hLen - 1 bytes: 86 for a 128-byte modulus with a
    // 20-byte digest.
    if (oaepParams == null || oaepParams.length <= mLen - mBytes.length) {   
      if (mBytes.length <= mLen - 2*hLen - 1){ 
        // em is one byte shorter than the modulus, so read as a number it stays below the modulus.
        em = new byte[mLen];
        byte[] hParams = null;
        if (oaepParams != null) {
          hParams = hashFunc.digest(oaepParams);
        } else {
          hParams = hashFunc.digest();
        }
       // With mLen 127, hLen 20 and an 86-byte message, psLen is 1: there are no zero bytes, and
       // the 0x01 sits directly before the message.
       int psLen = mLen - mBytes.length - 2 * hLen;
      if (psLen >= 0) {
        byte[] seed = new byte[hLen];
        if (random == null) {
          random = SecureRandom.getDefault();
        }
        for (int j = 0; j < seed.length; j++) {
          seed[j] = (byte) random.nextInt();
        }
        System.arraycopy(seed, 0, em, 0, seed.length);
        System.arraycopy(hParams, 0, em, seed.length, hParams.length);
        CryptoUtils.zeroBlock(em, seed.length + hParams.length, psLen - 1);
        em[seed.length + hParams.length + psLen - 1] = 0x01;
        System.arraycopy(mBytes, 0, em, seed.length + hParams.length + psLen, mBytes.length);
        // The block after the seed is masked first with MGF1 of the seed; then the seed is masked
        // with MGF1 of that masked block. oaepDecode undoes the two steps in reverse order.
        this.applyMgf1(em, hLen, mLen - hLen, em, 0, hLen, hashFunc);
        this.applyMgf1(em, 0, seed.length, em, seed.length, mLen - seed.length, hashFunc);
        seed = null;
        hParams = null;
        } else {
            throw new CryptoException("Bad padding string length!" + psLen);  
        }
      } else {
        throw new CryptoException("Message too long!" + mBytes.length);
      }
    } else {
      throw new CryptoException("Bad parameter length!" + oaepParams.length);
    }
    em = this.rsaTransform(em);
    return em;
  }
  
  private byte[] oaepDecode(byte[] cBytes, byte[] oaepParams, String jcaHashName)
  throws CryptoException {
    byte[] em = rsaTransform(cBytes);
    MessageDigest hashFunc = MessageDigest.getInstance(jcaHashName);
    int hLen = hashFunc.getDigestLength();
    int mLen = modulusLength() - 1;
    
    // unmask the seed with MGF1 over the masked DB
    this.applyMgf1(em, 0, hLen, em, hLen, mLen - hLen, hashFunc);
    // unmask the DB with MGF1 over the seed
    this.applyMgf1(em, hLen, mLen - hLen, em, 0, hLen, hashFunc);
    
    // The zeros begin after the seed and the label hash; the loop stops on the first non-zero
    // byte, which must be 0x01.
    int i = 2 * hLen;
    boolean bad = false;
    while (i < em.length && em[i] == 0) {
      i++; // find first non zero byte
    }
    if (i >= em.length || em[i++] != 0x01) {
      bad = true;
    }
    // em[i++] has moved i past the separator, so i is the message start: 127 - 41 gives an 86-byte
    // message.
    int mLen2 = mLen - i;
    byte[] mBytes = null;
    byte[] expParams = null;
    if (oaepParams == null) {
      expParams = hashFunc.digest();
    } else {
      expParams = hashFunc.digest(oaepParams);
    }
    
    boolean hashMatch;
    try {
      // The label hash sits at offset hLen; an out-of-range read counts as a mismatch and does not
      // escape as an exception.
      hashMatch = CryptoUtils.equalsBlock(expParams, 0, em, hLen, hLen);
    } catch (IndexOutOfBoundsException iob) {
      hashMatch = false;
    }
    if (!hashMatch) {
      bad = true;
    }
    if (bad) {
      throw new CryptoException("OAEP decoding error!");
    }
    mBytes = new byte[mLen2];
    CryptoUtils.copyBlock(em, i, mBytes, 0, mLen2);
    expParams = null;
    return mBytes;
  }

  private void applyMgf1(byte[] mask, int maskOff, int mLen,
      byte[] seed, int seedOff, int seedLen,
      MessageDigest hashFunc) {
    byte[] octet = new byte[4];

    int count = 0;
    int maxOff = maskOff + mLen;
    while (maskOff < maxOff) {
      hashFunc.reset();
      intToBytes(count++, octet);
      hashFunc.update(seed, seedOff, seedLen);
      byte[] hash = hashFunc.digest(octet);
      for (int i = 0; (i < hash.length) && (maskOff < maxOff); mask[maskOff++] ^= hash[i++]);
    }
    octet = null;
    hashFunc = null;
  }

  
  public void init(int mode, CryptoBag key, Object params, SecureRandom random) throws CryptoException {
    this.mode = mode;
    this.random = random;
    int type = key.getType();
    // private keys: block type 1 when encrypting, public keys: block type 2
    if (type == 4 || type == 13) {
      paddingType = (mode == ENCRYPT_MODE) ? 1
          : 2;
    } else if (type == 3 || type == 12) {
      paddingType = (mode == ENCRYPT_MODE) ? 2
          : 1;
    } else {
      throw new CryptoException("Key must be an RSA key!");
    }
    this.key = key;
    if (padding == PADDING_PKCS1){
      // modulusLength counts bytes, so fewer than 41 bytes is the 328-bit limit in the message.
      if (modulusLength() < 41) {
        throw new CryptoException("PKCS#1 requires a modulus of at least 328 bits!");
      }
    } else if (padding == PADDING_OAEP) {
      if (params == null){
        // an OAEP key whose encoding left out its parameters takes the defaults
        if (type == 3 || type == 4 || key.getOAEP(23) == null) {
          params = new OAEPParams();
        } else {
        params = key.getOAEP(23);
        }
      }
    oaepParams = (OAEPParams) params;  
    } 
  } 

  private int modulusLength() {
    BigInteger mod = key.getBigInteger(2);
    // Rounds the bit length up to whole bytes: 1024 bits give 128 bytes and 1025 give 129.
    return (mod.bitLength() + 7) / 8;
  }

  public int[] getKeyLength() {
    return keyLengths;
  }

  public int doFinal(byte[] in, int in_off, int in_len, byte[] out, int out_off) throws CryptoException {
    throw new CryptoException("Method not supported!");
  }

  public byte[] doFinal(byte[] in) throws CryptoException {
    byte[] result = null;
    if (padding == PADDING_NONE) {
      result = rsaTransform(in);
    } else if (padding == PADDING_PKCS1){
      if (mode == ENCRYPT_MODE) {
        result = pkcs1Pad(in);
      } else {
        result = pkcs1Unpad(in);
      }
    } else {
    // The resolved hash name drives both the label hash and MGF1, which reuses the same digest
    // instance.
    String digestAlg = ASN1.getName(oaepParams.gethHashAlgorithm());
    if (mode == ENCRYPT_MODE) {
    result = oaepEncode(in, oaepParams.getPSourceParams(), digestAlg);
    } else {
    result = oaepDecode(in, oaepParams.getPSourceParams(), digestAlg);
    }
    }
    return result;
  }
  
  
  private BigInteger crtTransform(BigInteger m) {
    BigInteger c = null;
    int type = key.getType();
    if (type != 3 && type != 12) {
      // private key: use the CRT components
      BigInteger p, q, dP, dQ, qInv;
      p = key.getBigInteger(5);
      q = key.getBigInteger(6);
      dP = key.getBigInteger(7);
      dQ = key.getBigInteger(8);
      qInv = key.getBigInteger(9);
      BigInteger aux;
      // alpha and beta are m^dP mod p and m^dQ mod q. aux becomes (alpha - beta) * qInv mod p,
      // with p added first when alpha is smaller, and c = aux * q + beta.
      BigInteger alpha = m.mod(p).modPow(dP, p);
      BigInteger beta = m.mod(q).modPow(dQ, q);
      if (alpha.compareTo(beta) < 0)
        aux = alpha.add(p).subtract(beta);
      else
        aux = alpha.subtract(beta);
      aux = aux.multiply(qInv).mod(p);
      // With p 5, q 3, dP 3, dQ 1, qInv 2 and m 7: alpha 3, beta 1, aux 4 and c 13, which equals
      // 7^3 mod 15.
      c = aux.multiply(q).add(beta);
    } else {
      BigInteger ed = key.getBigInteger(3);
      BigInteger n = key.getBigInteger(2);
      // Keys of type 3 or 12 raise m to entry 3 modulo entry 2, the same modulus that
      // modulusLength reads.
      c = m.modPow(ed, n);
    }
    return c;
  }
}
