/*
 * XORs a mask region with successive digests of the seed followed by a 4-byte big-endian counter
 * starting at 0, resetting the caller's digest before each one.
 */
package iaik.me.security.rsa;

import iaik.me.security.MessageDigest;

public class MGF {

  private static byte[] intToBytes(int intVal, byte[] dst) {
     dst[0] = (byte) ((intVal >> 24) & 0xFF);
     dst[1] = (byte) ((intVal >> 16) & 0xFF);
     dst[2] = (byte) ((intVal >>  8) & 0xFF);
     dst[3] = (byte)  (intVal        & 0xFF);
     return dst;
   }

  protected static void mgf1(byte[] mask, int maskOff, int mLen,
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
      // The last digest can be cut short: an mLen of 45 with a 20-byte digest uses three digests,
      // and the third adds only 5 bytes.
      for (int i = 0; (i < hash.length) && (maskOff < maxOff); mask[maskOff++] ^= hash[i++]);
    }
    octet = null;
    hashFunc = null;
  }
  
}
