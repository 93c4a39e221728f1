package rs.garvilio.apr.nexu;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import lu.nowina.nexu.NexUApp;

/**
 * Test harness that runs the signing program as its start does, once per JVM: the SoftHSM2 token
 * in target/token, the revocation servers of the test PKI, the stand-in CA database and validation
 * data, a temporary user settings file, a free port and JavaFX. Requests go over HTTP; the
 * wizard's windows are read and driven on the FX thread, each wait bounded by {@link #TIMEOUT}.
 */
public final class ProgramHarness {

	/** Seconds any wait of the harness polls before it fails. */
	public static final int TIMEOUT = 60;

	/** Milliseconds a button must stay enabled before {@link #click} fires it. */
	public static final int SETTLE = 300;

	private static final ObjectMapper mapper = new ObjectMapper();
	private static HttpServer server;
	private static int port;

	/** Status, headers (keys in lower case) and body of an answer from the program. */
	public record Answer(int status, Map<String, List<String>> headers, byte[] body) {
		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			// A missing header gives an empty string, and only its first value is returned.
			return headers.getOrDefault(name.toLowerCase(), List.of("")).get(0);
		}
	}

	private ProgramHarness() {
	}

	/**
	 * Starts the program once per JVM (later calls do nothing): makes the token with all its keys
	 * unless target/token/softhsm2.conf exists, starts the revocation servers unless they answer
	 * already and the empty card reader, both stopped when the JVM ends (revocation servers that
	 * answered already are left running), points the configuration at stubs/token and starts
	 * JavaFX without implicit exit.
	 */
	public static synchronized void start() throws Exception {
		// A non-null server marks the program as started; it is set only by restart.
		if (server != null) {
			return;
		}
		// The token is made once per working tree. Removing target/token makes it again with new
		// keys.
		if (!new File("target/token/softhsm2.conf").exists()) {
			run("bash", "stubs/token/make-token.sh", "target/token", "all");
		}
		// If either port is silent, both servers are started, and only then does the hook stop
		// them.
		boolean revocation = !answers(18088) || !answers(18089);
		if (revocation) {
			run("bash", "stubs/token/serve-revocation.sh", "start");
		}
		// The card reader stand-in, empty: javax.smartcardio keeps the PC/SC service it first finds.
		run("bash", "stubs/card/card.sh", "start");
		// The card reader and revocation servers stay up for every test class in this JVM. A
		// failure while stopping them is only printed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				run("bash", "stubs/card/card.sh", "stop");
				if (revocation) {
					run("bash", "stubs/token/serve-revocation.sh", "stop");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		GlobalRBundle.setBundle(ResourceBundle.getBundle("texts"));
		restart(Map.of());
		// With implicit exit on, closing the last wizard window would end JavaFX, and later tests
		// could show no windows.
		Platform.setImplicitExit(false);
		try {
			// Platform.startup throws IllegalStateException when JavaFX is already running.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// another test started JavaFX in this JVM
		}
	}

	/**
	 * After {@link #start}: stops the HTTP server and starts the program again on a new free port with the
	 * stand-in configuration, a new empty user settings file unless apr.userSettings is given,
	 * and the given extra configuration keys (e.g. apr.proxy.server); JavaFX keeps running.
	 */
	public static synchronized void restart(Map<String, String> config) throws Exception {
		if (server != null) {
			// stop(0) closes the old listener at once, without waiting for open exchanges.
			server.stop(0);
		}
		// The socket only finds a free port and is closed again so the program can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Clearing every apr.* key keeps keys of an earlier restart, such as proxy settings, from
		// carrying over.
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("apr."))
				.forEach(System::clearProperty);
		System.setProperty("apr.http.port", Integer.toString(port));
		System.setProperty("apr.caDatabase", "stubs/token/ca-database.xml");
		System.setProperty("apr.validationData", "stubs/token/validation-data.xml");
		System.setProperty("apr.userSettings",
				Files.createTempDirectory("apr-settings").resolve("user-settings.xml").toString());
		// These are applied last, so given keys override the defaults above, apr.userSettings
		// included.
		config.forEach(System::setProperty);
		server = NexUApp.start();
	}

	/** The port the program listens on. */
	public static int port() {
		return port;
	}

	/**
	 * POSTs a request to the program in the background: a String is sent as the JSON itself, any
	 * other object (a Map or an AprSignatureRequest) as its JSON form. The future completes when
	 * the wizard has ended.
	 */
	public static Future<Answer> post(Object jsonOrMap) throws Exception {
		// A String is sent unchanged, not quoted as a JSON string, so any body can be posted.
		String json = jsonOrMap instanceof String ? (String) jsonOrMap : mapper.writeValueAsString(jsonOrMap);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		// sendAsync returns at once. The wizard then runs while the test drives it, and the future
		// completes only when the program answers.
		return HttpClient.newHttpClient().sendAsync(request, BodyHandlers.ofByteArray())
				.thenApply(r -> new Answer(r.statusCode(), r.headers().map(), r.body()));
	}

	/** Runs the call on the FX thread (at once when already there) and returns its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// Running inline avoids waiting on the FX thread for a task queued to that same thread,
		// which could only time out.
		if (Platform.isFxApplicationThread()) {
			return call.call();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// An exception from the call fails this get, wrapped in an ExecutionException.
		return result.get(TIMEOUT, TimeUnit.SECONDS);
	}

	/** Polls the call on the FX thread until it gives neither null nor false, and returns that. */
	public static <T> T await(String what, Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT * 1000L;
		while (System.currentTimeMillis() < end) {
			T value = fx(call);
			// Boolean.FALSE counts as not yet, so a boolean condition is waited on until true; any
			// other non-null value ends the wait.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Waits for a showing window whose scene has a node with the given fx:id. */
	public static Window window(String fxId) throws Exception {
		return await("a window with #" + fxId, () -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene() != null && w.getScene().lookup("#" + fxId) != null)
				.findFirst().orElse(null));
	}

	/**
	 * Waits for a showing Dialog or Alert whose header, content or title contains the text (any
	 * dialog for null) and returns its window.
	 */
	public static Window dialog(String text) throws Exception {
		return await("a dialog with '" + text + "'", () -> Window.getWindows().stream().filter(w -> {
			DialogPane pane = w.isShowing() && w.getScene() != null
					? (DialogPane) w.getScene().getRoot().lookup(".dialog-pane") : null;
			// all is null only for windows without a dialog pane. A null header or content appears
			// as the text "null", and windows other than stages add no title.
			String all = pane == null ? null : pane.getHeaderText() + "\n" + pane.getContentText() + "\n"
					+ (w instanceof javafx.stage.Stage ? ((javafx.stage.Stage) w).getTitle() : "");
			return all != null && (text == null || all.contains(text));
		}).findFirst().orElse(null));
	}

	/**
	 * Waits until the window has an enabled, visible button with that fx:id or text and it has
	 * stayed so for {@link #SETTLE} ms (the wizard's worker waits for a click only after its step
	 * has enabled the pane), then fires it; the firing is not awaited, as its handler may open a
	 * dialog of its own.
	 */
	public static void click(Window window, String fxIdOrText) throws Exception {
		Callable<ButtonBase> find = () -> window.getScene().getRoot().lookupAll("*").stream()
				.filter(n -> n instanceof ButtonBase && !n.isDisabled() && n.isVisible()
						&& (fxIdOrText.equals(n.getId()) || fxIdOrText.equals(((Labeled) n).getText())))
				.map(n -> (ButtonBase) n).findFirst().orElse(null);
		long end = System.currentTimeMillis() + TIMEOUT * 1000L;
		while (System.currentTimeMillis() < end) {
			// The button is looked up again after the pause. If it was disabled or hidden
			// meanwhile, the loop waits again.
			await("button " + fxIdOrText, find);
			Thread.sleep(SETTLE);
			if (fx(() -> {
				ButtonBase button = find.call();
				if (button != null) {
					// Firing later lets fx return before the handler runs, so a handler that shows
					// a modal dialog cannot hold this thread.
					Platform.runLater(button::fire);
				}
				return button;
			}) != null) {
				return;
			}
		}
		throw new AssertionError("Timed out waiting for button " + fxIdOrText);
	}

	/** Sets the text of the text field with that fx:id, or of the first editable one for null. */
	public static void type(Window window, String fxId, String text) throws Exception {
		// With a null id, this takes the first enabled, editable text control in scene-graph
		// order.
		TextInputControl field = await("text field " + fxId, () -> window.getScene().getRoot().lookupAll("*")
				.stream().filter(n -> n instanceof TextInputControl && (fxId == null ? !n.isDisabled()
						&& ((TextInputControl) n).isEditable() : fxId.equals(n.getId())))
				.map(n -> (TextInputControl) n).findFirst().orElse(null));
		fx(() -> {
			field.setText(text);
			return null;
		});
	}

	/**
	 * Waits until the ListView or ComboBox with that fx:id has an item whose toString equals the
	 * text, selects it and returns it.
	 */
	public static Object pick(Window window, String fxId, String text) throws Exception {
		return await("item " + text + " in #" + fxId, () -> {
			Node node = window.getScene().lookup("#" + fxId);
			List<?> items = node instanceof ListView ? ((ListView<?>) node).getItems() : ((ComboBox<?>) node).getItems();
			for (Object item : items) {
				// String.valueOf lets a null item compare as "null" instead of throwing.
				if (text.equals(String.valueOf(item))) {
					if (node instanceof ListView) {
						((ListView<Object>) node).getSelectionModel().select(item);
					} else {
						((ComboBox<Object>) node).getSelectionModel().select(item);
					}
					return item;
				}
			}
			return null;
		});
	}

	/** The text of the Labeled or text field with that fx:id in the window. */
	public static String text(Window window, String fxId) throws Exception {
		return fx(() -> {
			Node node = window.getScene().lookup("#" + fxId);
			return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
		});
	}

	/** Asks the window to close as its title bar's close button does; not awaited. */
	public static void requestClose(Window window) {
		// A close request, unlike hide, goes through the wizard's close handler, which asks for
		// confirmation.
		Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
	}

	private static boolean answers(int localPort) {
		// Anything accepting a connection on the port counts as answering.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", localPort)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	static void run(String... command) throws Exception {
		// Discarding the output keeps a script that writes much from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// When the wait times out, exitValue is not called, since it would throw for a process
		// still running.
		if (!process.waitFor(TIMEOUT, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed");
		}
	}

}
