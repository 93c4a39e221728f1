package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.ProgramHarness.TIMEOUT;
import static rs.garvilio.apr.nexu.ProgramHarness.click;
import static rs.garvilio.apr.nexu.ProgramHarness.dialog;
import static rs.garvilio.apr.nexu.ProgramHarness.fx;
import static rs.garvilio.apr.nexu.ProgramHarness.window;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.ProgramHarness.Answer;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

/**
 * PKCS#11 connections of the token step: made and edited in its dialog, used at once,
 * kept in the user settings file and offered again after a restart; the dialog's refusals.
 */
class PkcsConnectionTest {

	/** A second path to SoftHSM's library, so that a connection naming it is told apart. */
	static Path lib;

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramHarness.start();
		// The symbolic link reaches the same SoftHSM library and token, so PIN 1234 still loads
		// certificates through it, while its path differs from the CA database's entry; the
		// temporary directory is not removed afterwards.
		lib = Files.createSymbolicLink(Files.createTempDirectory("apr-lib").resolve("libsofthsm2-copy.so"),
				Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
	}

	@AfterAll
	static void defaultProgram() throws Exception {
		// This leaves the program, for test classes run later in this JVM, with the default
		// configuration and a new empty settings file.
		ProgramHarness.restart(Map.of());
	}

	static String text(String key) {
		return GlobalRBundle.getBundle().getString(key);
	}

	/** Posts an XML document to sign, answered in the response once the wizard ends. */
	static Future<Answer> post() throws Exception {
		return ProgramHarness.post(Map.of("documentOrigin", "request", "documentName", "ugovor.xml", "documentData",
				"<ugovor/>".getBytes(StandardCharsets.UTF_8), "documentDestination", "response"));
	}

	/** The wizard at the token step, after card detection (no card: continue). */
	static Window tokenStep() throws Exception {
		// No card reader holds a card, so detection always asks; continuing leads to the token
		// step.
		click(dialog(text("wizard.operation.alert.detection.header")), text("wizard.operation.alert.continue"));
		return window("loadCertificatesButton");
	}

	/** Closes the wizard, confirms, and checks the request ends as a user cancel. */
	static void cancel(Window wizard, Future<Answer> answer) throws Exception {
		ProgramHarness.requestClose(wizard);
		click(dialog(text("wizard.signature.close.confirmation.header")), text("button.yes.label"));
		String body = answer.get(TIMEOUT, TimeUnit.SECONDS).text();
		assertTrue(body.contains("\"status\":\"cancelled\""), body);
	}

	@SuppressWarnings("unchecked")
	static ComboBox<Pkcs11ConnectionInfo> connections(Window wizard) {
		return (ComboBox<Pkcs11ConnectionInfo>) wizard.getScene().lookup("#pkcsLibComboBox");
	}

	/** The combo's connections as "alias=library" in their order. */
	static String offered(Window wizard) throws Exception {
		return fx(() -> connections(wizard).getItems().stream().map(c -> c.getAlias() + "=" + c.getLibPath())
				.collect(Collectors.joining(", ")));
	}

	/**
	 * Fills the connection dialog (the name only when given) as its fields and its file chooser
	 * would, presses OK and returns the header it then shows (null once it has closed).
	 */
	static String submit(Window dialog, String name, String library, String slot) throws Exception {
		fx(() -> {
			// The name field is taken to be the first text field and the slot field the second. In
			// the edit dialog the disabled name field is left alone when name is null.
			List<Node> fields = List.copyOf(dialog.getScene().getRoot().lookupAll(".text-field"));
			if (name != null) {
				((TextField) fields.get(0)).setText(name);
			}
			((TextField) fields.get(1)).setText(slot);
			// The chosen library shows in the label right after the chooser button in its box.
			// Setting that label stands in for picking a file, which a test cannot drive.
			Node choose = dialog.getScene().getRoot().lookupAll(".button").stream().filter(b -> ((Labeled) b)
					.getText().equals(text("wizard.operation.tokentype.pkcsdialog.selectBtn"))).findFirst().get();
			((Label) ((HBox) choose.getParent()).getChildren().get(1)).setText(library);
			return null;
		});
		click(dialog, text("button.ok.label"));
		// A dialog still showing after OK has refused the input, and its header then holds the
		// refusal text.
		return fx(() -> dialog.isShowing()
				? ((DialogPane) dialog.getScene().getRoot().lookup(".dialog-pane")).getHeaderText() : null);
	}

	@Test
	void dialogRefusesEmptyNameNoLibraryBadSlotAndTakenName() throws Exception {
		// With a fresh, empty settings file, only the CA database's connection is offered,
		// whatever earlier tests stored.
		ProgramHarness.restart(Map.of());
		Future<Answer> answer = post();
		Window wizard = tokenStep();
		click(wizard, "createPkcsButton");
		Window dialog = dialog(text("wizard.operation.tokentype.pkcsdialog.title.create"));
		// Each row is name, library, slot, and the suffix of the expected error key. "SoftHSM" is
		// taken because the CA database offers that alias; an empty library means no file was
		// chosen.
		String[][] cases = {{"", lib.toString(), "0", "errorName"}, {"Moj token", "", "0", "errorFile"},
				{"Moj token", lib.toString(), "x", "errorSlot"}, {"SoftHSM", lib.toString(), "0", "errorDuplicate"}};
		// One dialog serves every case, since each refusal keeps it open.
		for (String[] c : cases) {
			assertEquals(text("wizard.operation.tokentype.pkcsdialog." + c[3]), submit(dialog, c[0], c[1], c[2]),
					String.join("|", c));
		}
		assertTrue(fx(dialog::isShowing));
		click(dialog, text("button.cancel.label"));
		// The refused attempts added nothing to the combo.
		assertEquals("SoftHSM=/usr/lib/softhsm/libsofthsm2.so", offered(wizard));
		cancel(wizard, answer);
	}

	@Test
	void connectionIsUsedAtOnceStoredAndOfferedAfterRestart() throws Exception {
		Path settings = Files.createTempDirectory("apr-settings").resolve("user-settings.xml");
		// The settings file lies in a new directory, so it does not exist until the program writes
		// it.
		ProgramHarness.restart(Map.of("apr.userSettings", settings.toString()));
		Future<Answer> answer = post();
		Window wizard = tokenStep();
		click(wizard, "createPkcsButton");
		submit(dialog(text("wizard.operation.tokentype.pkcsdialog.title.create")), "Moj token", lib.toString(), "0");
		assertEquals("Moj token", fx(() -> connections(wizard).getValue().getAlias()));
		assertEquals(lib.toString(), ProgramHarness.text(wizard, "pkcsLibPathLabel"));
		// Creating the connection does not write it yet. The file appears only once certificates
		// were loaded through it.
		assertFalse(Files.exists(settings));
		SignInRequestTest.loadCertificates(wizard, "1234");
		String saved = Files.readString(settings);
		assertTrue(saved.contains("<user-settings>") && saved.contains("<id>MUP</id>")
				&& saved.contains("<alias>Moj token</alias>") && saved.contains("<lib>" + lib + "</lib>"), saved);
		cancel(wizard, answer);

		// Restarted on the same file: offered after the CA database's; the database's is edited.
		ProgramHarness.restart(Map.of("apr.userSettings", settings.toString()));
		answer = post();
		Window again = tokenStep();
		// After a restart, the stored connection is listed after the CA database's.
		assertEquals("SoftHSM=/usr/lib/softhsm/libsofthsm2.so, Moj token=" + lib, offered(again));
		fx(() -> {
			connections(again).getSelectionModel().selectFirst();
			return null;
		});
		click(again, "editPkcsButton");
		Window edit = dialog(text("wizard.operation.tokentype.pkcsdialog.title.edit"));
		// The edit dialog keeps the name fixed, hence the null name passed below.
		assertTrue(fx(() -> edit.getScene().getRoot().lookup(".text-field").isDisabled()));
		submit(edit, null, lib.toString(), "0");
		// Editing repoints the database's connection to the link; the order and the selection
		// stay.
		assertEquals("SoftHSM=" + lib + ", Moj token=" + lib, offered(again));
		assertEquals("SoftHSM", fx(() -> connections(again).getValue().getAlias()));
		assertEquals(lib.toString(), ProgramHarness.text(again, "pkcsLibPathLabel"));
		SignInRequestTest.loadCertificates(again, "1234");
		cancel(again, answer);

		ProgramHarness.restart(Map.of("apr.userSettings", settings.toString()));
		answer = post();
		Window third = tokenStep();
		// The edited path was stored and survives another restart.
		assertEquals("SoftHSM=" + lib + ", Moj token=" + lib, offered(third));
		cancel(third, answer);
	}
}
