package iaik.me.utils;

/**
 * Helpers on byte and int blocks used by the ciphers, signatures and big numbers.
 */
public class CryptoUtils {

	/**
	 * Compares len bytes of a from aOff with len bytes of b from bOff.
	 */
	public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
		// Looks at every byte, so the time taken does not show where the first difference is.
		int diff = 0;
		// A len of 0 compares nothing and gives true.
		for (int i = 0; i < len; i++) {
			// The bytes become ints before the XOR, but equal bytes still give 0, and any
			// differing bit stays set in diff.
			diff |= a[aOff + i] ^ b[bOff + i];
		}
		return diff == 0;
	}

	/**
	 * Sets len bytes of buf from off to zero.
	 */
	public static void zeroBlock(byte[] buf, int off, int len) {
		for (int i = 0; i < len; i++) {
			buf[off + i] = 0;
		}
	}

	/**
	 * Copies len bytes from src at srcOff to dst at dstOff.
	 */
	public static void copyBlock(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * Packs 4 * intLen bytes from bytes at bOff into intLen ints from ints at iOff, each int
	 * taking four bytes with the first as its highest.
	 */
	public static void squashBytesToInts(byte[] bytes, int bOff, int[] ints, int iOff, int intLen) {
		for (int i = 0; i < intLen; i++) {
			int b = bOff + 4 * i;
			// The & 0xFF stops sign extension, which would otherwise fill the upper bits with ones
			// for bytes of 0x80 and above. Example: 12 34 56 78 gives 0x12345678.
			ints[iOff + i] = ((bytes[b] & 0xFF) << 24) | ((bytes[b + 1] & 0xFF) << 16)
					| ((bytes[b + 2] & 0xFF) << 8) | (bytes[b + 3] & 0xFF);
		}
	}
}
