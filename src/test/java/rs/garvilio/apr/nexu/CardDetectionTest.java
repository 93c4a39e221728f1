/*
 * Drives the running program through card detection with a shell script that inserts or removes a
 * virtual card, after a restart with a CA database in which one authority lists that card's ATR.
 * Two tests post a signature request and watch the wizard: with a card it moves straight to the
 * token step with that authority chosen, and without one an alert offers to try again, continue or
 * quit. The third test skips the HTTP entry and runs the detection operation directly, using the
 * program's own NexuAPI found by reflection. Tests share the reader state, so each one sets the
 * card itself before posting.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.PkcsConnectionTest.cancel;
import static rs.garvilio.apr.nexu.PkcsConnectionTest.post;
import static rs.garvilio.apr.nexu.PkcsConnectionTest.text;
import static rs.garvilio.apr.nexu.ProgramHarness.TIMEOUT;
import static rs.garvilio.apr.nexu.ProgramHarness.click;
import static rs.garvilio.apr.nexu.ProgramHarness.dialog;
import static rs.garvilio.apr.nexu.ProgramHarness.fx;
import static rs.garvilio.apr.nexu.ProgramHarness.window;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;
import javafx.stage.Window;

import lu.nowina.nexu.NexUApp;
import lu.nowina.nexu.api.DetectedCard;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.flow.OperationResult;
import lu.nowina.nexu.flow.operation.CoreOperationStatus;
import lu.nowina.nexu.flow.operation.OperationFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.ProgramHarness.Answer;
import rs.garvilio.apr.nexu.flow.operation.DetectCardOperation;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;

/**
 * Card detection with the card reader stand-in stubs/card/card.sh (started empty by the
 * harness) and its CA database, where the second authority lists the virtual card's ATR.
 */
class CardDetectionTest {

	/**
	 * The ATR the virtual card reports, compared with what detection returns.
	 */
	static final String ATR = "3B951381018073FF01000B";

	/**
	 * Runs the reader script with insert or remove through the harness.
	 */
	static void card(String action) throws Exception {
		ProgramHarness.run("bash", "stubs/card/card.sh", action);
	}

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramHarness.start();
		// Restarts the program so that it reads the stub CA database instead of its default one.
		ProgramHarness.restart(Map.of("apr.caDatabase", "stubs/card/ca-database.xml"));
	}

	@AfterAll
	static void emptyReader() throws Exception {
		card("remove");
		// Empties the reader and restarts without overrides, so tests run later get the default
		// database.
		ProgramHarness.restart(Map.of());
	}

	/** The authority the token step shows chosen, once the step is ready. */
	@SuppressWarnings("unchecked")
	static String chosenAuthority(Window wizard) throws Exception {
		// A null value means the step is not ready yet, so await keeps polling until the combo box
		// holds a choice.
		return ProgramHarness.await("a chosen authority", () -> {
			TokenTypeDescriptor chosen = ((ComboBox<TokenTypeDescriptor>) wizard.getScene()
					.lookup("#tokenTypeCombo")).getValue();
			return chosen == null ? null : chosen.getAlias();
		});
	}

	@Test
	void cardInTheReaderChoosesTheAuthorityOfItsAtr() throws Exception {
		card("insert");
		Future<Answer> answer = post();
		// No alert comes: the wizard goes on to the token step by itself.
		Window wizard = window("loadCertificatesButton");
		assertEquals("Test CA (SoftHSM)", chosenAuthority(wizard));
		cancel(wizard, answer);
	}

	@Test
	void withoutCardTheAlertDetectsAgainContinuesOrQuits() throws Exception {
		card("remove");
		Future<Answer> answer = post();
		Window alert = dialog(text("wizard.operation.alert.detection.header"));
		// Inserting the card before try again lets the second detection find it.
		card("insert");
		click(alert, text("wizard.operation.alert.tryagain"));
		Window wizard = window("loadCertificatesButton");
		assertEquals("Test CA (SoftHSM)", chosenAuthority(wizard));
		cancel(wizard, answer);

		card("remove");
		answer = post();
		// Continuing without a card chooses the authority the database gives for no card.
		click(dialog(text("wizard.operation.alert.detection.header")), text("wizard.operation.alert.continue"));
		wizard = window("loadCertificatesButton");
		assertEquals("Test CA (no card)", chosenAuthority(wizard));
		cancel(wizard, answer);

		answer = post();
		// Quit ends the request, and the HTTP answer reports a cancelled status.
		click(dialog(text("wizard.operation.alert.detection.header")), text("wizard.operation.alert.quit"));
		String body = answer.get(TIMEOUT, TimeUnit.SECONDS).text();
		assertTrue(body.contains("\"status\":\"cancelled\""), body);
	}

	/** The NexuAPI that NexUApp.start hands to its requests (an anonymous class of NexUApp). */
	static NexuAPI programApi() throws Exception {
		// Tries NexUApp$1, $2 and so on until one implements NexuAPI; if none does, Class.forName
		// ends the loop with ClassNotFoundException.
		for (int i = 1;; i++) {
			Class<?> type = Class.forName(NexUApp.class.getName() + "$" + i);
			if (NexuAPI.class.isAssignableFrom(type)) {
				Constructor<?> constructor = type.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				// Every constructor argument is null; for example, a two-parameter constructor
				// gets two nulls.
				return (NexuAPI) constructor.newInstance(new Object[constructor.getParameterCount()]);
			}
		}
	}

	@Test
	void flowOperationGivesTheCardOrNoProductFound() throws Exception {
		NexuAPI api = programApi();
		card("insert");
		OperationResult<DetectedCard> found = new OperationFactory(null).getOperation(DetectCardOperation.class, api)
				.perform();
		// With a card inserted, detection returns the card whose ATR matches the virtual one.
		assertEquals(ATR, found.getResult().getAtr());
		card("remove");
		// With the reader empty, the same operation ends with NO_PRODUCT_FOUND instead of a card.
		assertEquals(CoreOperationStatus.NO_PRODUCT_FOUND,
				new OperationFactory(null).getOperation(DetectCardOperation.class, api).perform().getStatus());
	}
}
