package iaik.me.utils;

/**
 * Loads the implementation classes that the algorithm registries name.
 */
public class Util {

	/**
	 * @param className the full class name, may be null
	 * @return the class, or null if the name is null or no such class can be loaded
	 */
	public static Class loadClass(String className) {
		if (className == null) {
			return null;
		}
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException | LinkageError e) {
			// LinkageError covers a class that is found but fails to link or initialize.
			return null;
		}
	}
}
