package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.ProgramHarness.TIMEOUT;
import static rs.garvilio.apr.nexu.ProgramHarness.await;
import static rs.garvilio.apr.nexu.ProgramHarness.click;
import static rs.garvilio.apr.nexu.ProgramHarness.dialog;
import static rs.garvilio.apr.nexu.ProgramHarness.fx;
import static rs.garvilio.apr.nexu.ProgramHarness.window;
import static rs.garvilio.apr.nexu.SignInRequestTest.text;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.ProgramHarness.Answer;

/**
 * A document chosen in the file chooser and the signed one saved where the user chose, both in
 * the real GTK dialogs under Xvfb, driven with xdotool as a user types; and a cancelled save.
 */
class LocalFileTest {

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramHarness.start();
	}

	/**
	 * Focuses the GTK file dialog with that title, presses the key and, for a path, types it and
	 * Return (the open dialog takes ctrl+L for its location field, the save dialog's name field
	 * takes a whole path).
	 */
	static void fileDialog(String title, String key, String path) throws Exception {
		// --sync waits until the dialog is visible. If several windows match the title, the first
		// id is used.
		String id = xdotool("search", "--sync", "--onlyvisible", "--name", title).trim().split("\\s+")[0];
		xdotool("windowfocus", "--sync", id);
		// The pauses let focus and the location field settle before keys arrive; without them,
		// keystrokes can go to another window.
		Thread.sleep(500);
		// --clearmodifiers keeps modifiers still held from changing the key.
		xdotool("key", "--clearmodifiers", key);
		if (path != null) {
			Thread.sleep(500);
			xdotool("type", "--delay", "20", path);
			Thread.sleep(300);
			xdotool("key", "Return");
		}
	}

	static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// A hung xdotool is killed, and the test fails naming the command.
		if (!process.waitFor(TIMEOUT, TimeUnit.SECONDS)) {
			process.destroy();
			throw new AssertionError("timed out: " + command);
		}
		return new String(process.getInputStream().readAllBytes());
	}

	/** Continues card detection when it asks (no card) and returns the wizard at the document step. */
	static Window documentStep() throws Exception {
		return SignInRequestTest.afterCardDetection("fileBrowseButton");
	}

	/** Signs with Test Signer's key, from the token step on. */
	static Window sign() throws Exception {
		Window wizard = SignInRequestTest.loadCertificates();
		SignInRequestTest.choose(wizard, "Test Signer");
		click(wizard, "continueButton");
		return wizard;
	}

	@Test
	void chosenFileIsSignedAndSavedWhereTheUserChose() throws Exception {
		Path folder = Files.createTempDirectory("apr-local");
		Path document = Files.write(folder.resolve("ugovor.xml"), SignInRequestTest.XML);
		Path saved = folder.resolve("sacuvan.xml");
		Future<Answer> answer = ProgramHarness.post(Map.of("documentOrigin", "local", "documentDestination", "local"));
		Window wizard = documentStep();
		// Continue waits for a chosen file.
		assertTrue(fx(() -> wizard.getScene().lookup("#continueButton").isDisabled()));
		click(wizard, "fileBrowseButton");
		// ctrl+L opens the open dialog's location field, where the whole path is typed.
		fileDialog(text("wizard.operation.getfile.browse.title"), "ctrl+l", document.toString());
		await("the chosen file", () -> document.toString().equals(ProgramHarness.text(wizard, "selectedFileLabel")));
		click(wizard, "continueButton");
		sign();

		// ctrl+A selects the proposed name, so the typed path replaces it.
		fileDialog(text("wizard.operation.savefile.savedialog.title"), "ctrl+a", saved.toString());
		await("saved", () -> text("wizard.operation.savefile.status.saved")
				.equals(ProgramHarness.text(wizard, "statusLabel")));
		assertEquals(saved.toString(), ProgramHarness.text(wizard, "savedToPathLabel"));
		click(wizard, "continueButton");
		Answer done = answer.get(TIMEOUT, TimeUnit.SECONDS);
		assertEquals("{\"success\":true}", done.text());
		// The saved file must verify exactly like a signed document returned over HTTP.
		SignInRequestTest.verify(new Answer(200, Map.of(), Files.readAllBytes(saved)));
	}

	@Test
	void cancelledSaveConfirmedEndsWithoutAFileAndSaysSo() throws Exception {
		Path folder = Files.createTempDirectory("apr-local");
		Future<Answer> answer = ProgramHarness.post(Map.of("documentOrigin", "request", "documentName", "ugovor.xml",
				"documentData", SignInRequestTest.XML, "documentDestination", "local"));
		Window wizard = sign();
		// the dialog is given a file in the folder, then cancelled
		fileDialog(text("wizard.operation.savefile.savedialog.title"), "ctrl+a", null);
		xdotool("type", "--delay", "20", folder.resolve("ugovor-potpisan.xml").toString());
		xdotool("key", "Escape");
		// A cancelled save asks for confirmation, and OK accepts it.
		click(dialog(text("wizard.operation.savefile.confirmationpopup.header")), "OK");
		await("canceled", () -> text("wizard.operation.savefile.status.canceledsave")
				.equals(ProgramHarness.text(wizard, "statusLabel")));
		assertEquals("canceled", ProgramHarness.text(wizard, "savedToPathLabel"));
		// Nothing may be written to the folder.
		assertEquals(0, folder.toFile().list().length);
		click(wizard, "continueButton");
		// The request still succeeds after a confirmed cancelled save.
		assertEquals("{\"success\":true}", answer.get(TIMEOUT, TimeUnit.SECONDS).text());
	}
}
