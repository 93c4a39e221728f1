/*
 * Keeps a single process-wide resource bundle in a static field; it is null until setBundle is
 * called.
 */
package rs.garvilio.apr.nexu;

import java.util.ResourceBundle;

public class GlobalRBundle {
	
	public static ResourceBundle bundle;

	public static ResourceBundle getBundle() {
		return bundle;
	}

	public static void setBundle(ResourceBundle b) {
		bundle = b;
	}

}
