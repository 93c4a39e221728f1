package lu.nowina.nexu.view.core;

import javafx.scene.Parent;

/**
 * Where screen operations show their panel; both calls come on the JavaFX thread.
 */
public interface UIDisplay {

	/**
	 * Shows the panel in place of any panel shown before.
	 */
	void display(Parent panel);

	/**
	 * Hides what display showed.
	 */
	void close();

}
