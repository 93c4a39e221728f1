package rs.garvilio.apr.nexu.ui;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Callable for showing a PIN screen which returns PIN. <br>
 * Should be used to execute a callback in a JavaFX thread.
 */
public class PasswordInputTask implements Callable<String> {

	/**
	 * Shows a password dialog and waits for the result. <br>
	 * Wrap in a FutureTask and run in FX thread.
	 *
	 * @return The input password.
	 */
	@Override
	public String call() throws Exception {
		PasswordInputDialog inputDialog = new PasswordInputDialog();
		inputDialog.setContentText("PIN: ");

		// showAndWait blocks until the dialog closes and yields an empty Optional when it is
		// dismissed without a result, so get() below throws instead of returning.
		Optional<String> result = inputDialog.showAndWait();
		try {
			return result.get();
		} catch (NoSuchElementException e) { // if here, canceled
			return null;
		}
	}

}
