package iaik.me.utils;

import java.util.Random;

/**
 * Access to the system: native libraries and plain random bytes.
 */
public class SysUtil {

	/**
	 * Tries to load a native library by its base name.
	 *
	 * @return true if it loaded, false if the VM cannot find or load it
	 */
	public static boolean loadLibrary(String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (SecurityException | UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError is an Error, so it has to be caught by name for a missing
			// library to give false.
			return false;
		}
	}

	/**
	 * Fills bytes from the given generator.
	 */
	public static void nextBytes(Random random, byte[] bytes) {
		random.nextBytes(bytes);
	}
}
