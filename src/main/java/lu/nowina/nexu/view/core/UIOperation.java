/*
 * Runs one FXML screen as a blocking step of a flow. perform loads the screen on the JavaFX
 * thread, links its controller to this operation and shows the panel, while the calling thread
 * waits on a latch. The controller ends the wait through signalEnd or signalUserCancel, and a load
 * failure ends it with an error instead. The factory calls setDisplay and setParams before
 * perform; after the wait the display is closed and the result, a cancel status or an exception
 * comes back.
 */
package lu.nowina.nexu.view.core;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import lu.nowina.nexu.api.flow.BasicOperationStatus;
import lu.nowina.nexu.api.flow.Operation;
import lu.nowina.nexu.api.flow.OperationResult;

/**
 * Shows an FXML screen on the display and waits until its controller ends it. The parameter is the
 * FXML resource path; its controller must extend AbstractUIOperationController.
 */
public class UIOperation<R> implements Operation<R> {

	private UIDisplay display;

	private String fxml;

	/**
	 * A new latch of one is made on each perform; the first of signalEnd, signalUserCancel or a
	 * load failure to count it down releases the waiting thread.
	 */
	private CountDownLatch ended;

	private volatile R result;

	private volatile boolean cancelled;

	private volatile Exception error;

	public void setDisplay(UIDisplay display) {
		this.display = display;
	}

	@Override
	public void setParams(Object... params) {
		try {
			this.fxml = (String) params[0];
		} catch (final ArrayIndexOutOfBoundsException | ClassCastException e) {
			throw new IllegalArgumentException("Expected parameters: FXML resource path");
		}
		if (this.fxml == null) {
			throw new IllegalArgumentException("Expected parameters: FXML resource path");
		}
	}

	/**
	 * Blocks the calling thread, so it must not run on the JavaFX thread. A screen that cannot be
	 * loaded throws IllegalStateException; a cancel gives USER_CANCEL.
	 */
	@Override
	public OperationResult<R> perform() {
		if (display == null) {
			throw new IllegalStateException("No display to show " + fxml);
		}
		ended = new CountDownLatch(1);
		result = null;
		cancelled = false;
		error = null;
		Platform.runLater(() -> {
			try {
				final URL location = getClass().getResource(fxml);
				if (location == null) {
					throw new IOException("No such screen: " + fxml);
				}
				final FXMLLoader loader = new FXMLLoader(location);
				final Parent panel = loader.load();
				final Object controller = loader.getController();
				if (!(controller instanceof AbstractUIOperationController)) {
					throw new IOException("Screen " + fxml + " has no operation controller");
				}
				@SuppressWarnings("unchecked")
				final AbstractUIOperationController<R> operationController = (AbstractUIOperationController<R>) controller;
				operationController.setUIOperation(this);
				display.display(panel);
			} catch (final Exception e) {
				// Counting down here too keeps a failed load from leaving perform waiting forever.
				error = e;
				ended.countDown();
			}
		});
		try {
			ended.await();
		} catch (final InterruptedException e) {
			// The interrupt flag is set again for the caller, and an interrupted wait is reported
			// as a user cancel.
			Thread.currentThread().interrupt();
			cancelled = true;
		}
		Platform.runLater(display::close);
		// The error is checked before the cancel, so a failed load throws even if a cancel also
		// arrived.
		if (error != null) {
			throw new IllegalStateException("Cannot show " + fxml, error);
		}
		if (cancelled) {
			return new OperationResult<R>(BasicOperationStatus.USER_CANCEL);
		}
		return new OperationResult<R>(result);
	}

	void signalEnd(R result) {
		this.result = result;
		ended.countDown();
	}

	void signalUserCancel() {
		this.cancelled = true;
		ended.countDown();
	}

}
