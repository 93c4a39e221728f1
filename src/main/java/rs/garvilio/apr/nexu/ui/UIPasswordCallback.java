package rs.garvilio.apr.nexu.ui;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Implementation of {@link PasswordInputCallback} using a dialog <br>
 * The dialog is shown on the application thread. <br>
 * Implemented with a {@link FutureTask} and waiting on the calling thread.
 */
public final class UIPasswordCallback implements PasswordInputCallback {

	@Override
	public char[] getPassword() {

		FutureTask<String> future = new FutureTask<String>(new PasswordInputTask());

		// The dialog must be built and shown on the FX thread, so the task is queued there while
		// this thread blocks on the future.
		Platform.runLater(future);
		String result = null;
		try {
			result = future.get();
		} catch (Exception e1) {
			throw new RuntimeException("Error executing password callback.", e1);
		}

		// A null result means the dialog was cancelled; it is reported as an exception rather than
		// an empty password.
		if (result == null) {
			throw new RuntimeException("Password result null!");
		}
		return result.toCharArray();
	}

}
