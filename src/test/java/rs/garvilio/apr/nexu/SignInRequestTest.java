/*
 * Drives the running program end to end: each test posts a signing request that carries the
 * document in and gets the result back in the HTTP response, then steps the wizard windows through
 * the harness (card detection, token choice, PIN, certificate choice) and checks the answer. sign
 * chains post, loadCertificates, choose and the continue click, and only then waits on the Future,
 * because the answer arrives only after the wizard ends. Signed bodies are checked with DSS's
 * validator against the test PKI's signer certificate. Cancels and signing errors come back as
 * status 500 with a JSON body, which json reads.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.ProgramHarness.await;
import static rs.garvilio.apr.nexu.ProgramHarness.click;
import static rs.garvilio.apr.nexu.ProgramHarness.dialog;
import static rs.garvilio.apr.nexu.ProgramHarness.fx;
import static rs.garvilio.apr.nexu.ProgramHarness.pick;
import static rs.garvilio.apr.nexu.ProgramHarness.requestClose;
import static rs.garvilio.apr.nexu.ProgramHarness.type;
import static rs.garvilio.apr.nexu.ProgramHarness.window;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.ProgramHarness.Answer;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;

/**
 * A document sent in the request, signed through the whole wizard with the SoftHSM2 token: XAdES
 * and PAdES, the request's signature parameters, the certificate step's validity and cancel.
 */
class SignInRequestTest {

	/**
	 * Small UTF-8 XML document used by most requests; the first test expects its root element to
	 * survive in the signed output next to a ds:Signature.
	 */
	static final byte[] XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ugovor><stavka>1</stavka></ugovor>"
			.getBytes(StandardCharsets.UTF_8);

	/**
	 * Starts the program once for the whole class, so every test works against that one instance.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		ProgramHarness.start();
	}

	/**
	 * Assertions compare against the program's own bundle texts rather than fixed strings, so they
	 * hold whatever language the bundle yields.
	 */
	static String text(String key) {
		return GlobalRBundle.getBundle().getString(key);
	}

	/** Posts a document in the request, answered in the response, with the given parameters. */
	static Future<Answer> post(String name, byte[] data, Map<String, String> parameters) throws Exception {
		// Origin request and destination response keep the document inside the HTTP exchange; the
		// parameters may be null, which the tests use to get the program's defaults.
		Map<String, Object> request = new HashMap<>();
		request.put("documentOrigin", "request");
		request.put("documentName", name);
		request.put("documentData", data);
		request.put("documentDestination", "response");
		request.put("signatureParameters", parameters);
		// Returns at once; the Future completes only when the wizard ends, so callers must drive
		// the windows before calling get.
		return ProgramHarness.post(request);
	}

	/** Walks card detection (with no card: continue) up to the token step and returns the wizard. */
	static Window tokenStep() throws Exception {
		// The token step is recognised by its load-certificates button.
		return afterCardDetection("loadCertificatesButton");
	}

	/** Continues card detection when it asks and returns the wizard at the step that has the fx:id. */
	static Window afterCardDetection(String fxId) throws Exception {
		// With no card in a reader the detection alert asks first; with one the step comes.
		Window first = await("card detection or #" + fxId, () -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && (w.getScene().lookup("#" + fxId) != null
						|| w.getScene().getRoot().lookup(".dialog-pane") != null))
				.findFirst().orElse(null));
		// The window found lacks the step's fx:id, so it is the detection alert; continue lets the
		// wizard move on.
		if (first.getScene().lookup("#" + fxId) == null) {
			click(dialog(text("wizard.operation.alert.detection.header")), text("wizard.operation.alert.continue"));
		}
		// Waits again, since the step may show only after the alert has closed.
		return window(fxId);
	}

	/** From the token step: SoftHSM's authority, load certificates, PIN, until all are validated. */
	static Window loadCertificates() throws Exception {
		Window wizard = tokenStep();
		pick(wizard, "tokenTypeCombo", "Test CA (SoftHSM)");
		// The PIN the test token accepts; aWrongPinIsRefusedAlsoAfterASigning uses a different one
		// and expects the PIN error.
		loadCertificates(wizard, "1234");
		// Back is enabled once every key has been validated.
		return await("validated keys", () -> wizard.getScene().lookup("#backButton").isDisabled() ? null : wizard);
	}

	/** At the token step: loads the certificates with the PIN given, until the certificate step shows. */
	static void loadCertificates(Window wizard, String pin) throws Exception {
		click(wizard, "loadCertificatesButton");
		Window dialog = dialog("PIN");
		type(dialog, null, pin);
		click(dialog, "OK");
		// Seeing the list only proves the step is shown; keys may still be validating, which is
		// why the no-argument overload also waits for Back.
		window("certificateListView");
	}

	/** Closes the wizard window, answers the confirmation and returns the wizard's JSON answer. */
	static JsonNode cancel(Window wizard, Future<Answer> answer) throws Exception {
		requestClose(wizard);
		click(dialog(text("wizard.signature.close.confirmation.header")), text("button.yes.label"));
		// Bounded wait: a wizard that never answers fails the test after the harness timeout
		// instead of hanging it.
		return json(answer.get(ProgramHarness.TIMEOUT, TimeUnit.SECONDS));
	}

	static JsonNode json(Answer answer) throws Exception {
		// Cancels and signing errors are both expected as 500; if not, the assertion message shows
		// the body text.
		assertEquals(500, answer.status(), answer.text());
		return new ObjectMapper().readTree(answer.body());
	}

	/** Picks the certificate (returning its entry) once the list is shown. */
	static ValidatedKeyEntry choose(Window wizard, String subject) throws Exception {
		// The cast holds because the certificate list's items are ValidatedKeyEntry.
		return (ValidatedKeyEntry) pick(wizard, "certificateListView", subject);
	}

	/**
	 * The Future is taken before the wizard opens; a parameter the program refuses still comes
	 * back through this same Future, as an error answer.
	 */
	static Answer sign(String name, byte[] data, Map<String, String> parameters) throws Exception {
		Future<Answer> answer = post(name, data, parameters);
		Window wizard = loadCertificates();
		ValidatedKeyEntry signer = choose(wizard, "Test Signer");
		// If the signer is ever refused, the message shows the refusal result and reason.
		assertTrue(signer.isValid(), signer.getInvalidResult() + ": " + signer.getInvalidReason());
		assertEquals(text("wizard.operation.keyload.label.valid"), ProgramHarness.text(wizard, "validResultLabel"));
		click(wizard, "continueButton");
		return answer.get(ProgramHarness.TIMEOUT, TimeUnit.SECONDS);
	}

	static List<AdvancedSignature> verify(Answer answer) {
		// fromDocument picks a validator that fits the bytes, so the same check serves XAdES XML
		// and PAdES PDF answers.
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(answer.body()));
		validator.setCertificateVerifier(new CommonCertificateVerifier());
		List<AdvancedSignature> signatures = validator.getSignatures();
		// Exactly one signature, intact, and made with the test PKI's signer certificate; a
		// signature by any other key fails here.
		assertEquals(1, signatures.size());
		assertTrue(signatures.get(0).checkSignatureIntegrity().isSignatureValid());
		assertEquals(DSSUtils.loadCertificate(new File("stubs/token/pki/signer.pem")),
				signatures.get(0).getSigningCertificateToken());
		return signatures;
	}

	@Test
	void xmlAndPdfComeBackSignedAndNamed() throws Exception {
		// Null parameters leave level and packaging to the program, which gives XAdES baseline B
		// for XML.
		Answer xml = sign("ugovor.xml", XML, null);
		assertEquals(200, xml.status(), xml.text());
		// The answer's name inserts -potpisan before the extension: ugovor.xml becomes
		// ugovor-potpisan.xml, and izvod.pdf becomes izvod-potpisan.pdf.
		assertEquals("ugovor-potpisan.xml", xml.header("X-Document-Name"));
		assertTrue(xml.text().contains("<ds:Signature") && xml.text().contains("<ugovor>"), xml.text());
		assertEquals(SignatureLevel.XAdES_BASELINE_B, verify(xml).get(0).getDataFoundUpToLevel());

		// A one-page PDF built in memory, so the PAdES path gets a document it can parse.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		Answer signedPdf = sign("izvod.pdf", pdf.toByteArray(), null);
		assertEquals(200, signedPdf.status(), signedPdf.text());
		assertEquals("izvod-potpisan.pdf", signedPdf.header("X-Document-Name"));
		assertEquals("application/pdf", signedPdf.header("Content-Type"));
		assertEquals(SignatureLevel.PAdES_BASELINE_B, verify(signedPdf).get(0).getDataFoundUpToLevel());
	}

	@Test
	void signatureParametersChangeTheSignatureAndABadOneIsASignError() throws Exception {
		// ENVELOPING puts the document inside the signature, and SHA512 must show up as the digest
		// method URI.
		Answer enveloping = sign("ugovor.xml", XML, Map.of("packaging", "ENVELOPING", "digestAlgo", "SHA512"));
		assertEquals(200, enveloping.status(), enveloping.text());
		// The regex strips the XML declaration, if any, so the check sees the first element.
		assertTrue(enveloping.text().replaceFirst("<\\?xml[^>]*>", "").trim().startsWith("<ds:Signature"));
		assertTrue(enveloping.text().contains("Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha512\""));
		verify(enveloping);

		// The level decides the form: XAdES enveloping a PDF instead of PAdES.
		Answer xadesPdf = sign("izvod.pdf", "%PDF-1.4 not parsed".getBytes(StandardCharsets.US_ASCII),
				Map.of("level", "XAdES-BASELINE-B", "packaging", "ENVELOPING"));
		// These bytes are not a parseable PDF, yet signing succeeds, because the form follows the
		// requested level, not the file's type.
		assertEquals(200, xadesPdf.status(), xadesPdf.text());
		assertEquals(SignatureLevel.XAdES_BASELINE_B, verify(xadesPdf).get(0).getDataFoundUpToLevel());

		// The test expects WRAPPED to be refused: signing fails, and the JSON error message begins
		// with the localised signing-error text.
		JsonNode error = json(sign("ugovor.xml", XML, Map.of("packaging", "WRAPPED")));
		assertEquals("document_sign_exception", error.get("status").asText());
		assertTrue(error.get("message").asText().startsWith(text("wizard.operation.sign.error.signing")));
	}

	@Test
	void certificateStepShowsValidAndInvalidWithTheirPopups() throws Exception {
		// Not signed here; the pending request is ended by cancel at the end of the test.
		Future<Answer> answer = post("ugovor.xml", XML, null);
		Window wizard = loadCertificates();
		// A revoked pick shows the revoked result and keeps Continue disabled.
		assertFalse(choose(wizard, "Test Revoked").isValid());
		assertEquals(text("certificate.validation.result.revoked"), ProgramHarness.text(wizard, "validResultLabel"));
		assertTrue(fx(() -> wizard.getScene().lookup("#continueButton").isDisabled()));
		click(wizard, "invalidDetailsButton");
		Window reason = dialog(text("certificate.validation.revocation.reason.crlrevoked"));
		// The reason and the operation texts are both found as dialog contents, and assertSame
		// shows they sit in one popup.
		assertSame(reason, dialog(text("certificate.validation.revocation.operation")));
		click(reason, "OK");

		assertTrue(choose(wizard, "Test Signer").isValid());
		assertEquals(text("wizard.operation.keyload.label.valid"), ProgramHarness.text(wizard, "validResultLabel"));
		click(wizard, "detailsButton");
		click(dialog(text("wizard.operation.keyload.button.certificateDetails")), "OK");

		// Back and loading again clears the selection: no details for no certificate.
		click(wizard, "backButton");
		// Loading again after Back starts a fresh validation and drops the earlier pick, so the
		// details button is hidden.
		loadCertificates(wizard, "1234");
		await("validated keys", () -> !wizard.getScene().lookup("#backButton").isDisabled());
		assertFalse(fx(() -> wizard.getScene().lookup("#detailsButton").isVisible()));
		assertEquals("cancelled", cancel(wizard, answer).get("status").asText());
	}

	@Test
	void aWrongPinIsRefusedAlsoAfterASigning() throws Exception {
		// A full signing runs first, so the wrong PIN is tried on a token already logged into
		// once, and must still be refused.
		assertEquals(200, sign("ugovor.xml", XML, null).status());
		Future<Answer> answer = post("ugovor.xml", XML, null);
		Window wizard = tokenStep();
		pick(wizard, "tokenTypeCombo", "Test CA (SoftHSM)");
		loadCertificates(wizard, "0000");
		// The status is the loading-error text followed directly by the PIN-error text, with
		// nothing between them.
		await("the PIN error", () -> ProgramHarness.text(wizard, "statusLabel")
				.startsWith(text("wizard.operation.keyload.status.erroloading") + text("exception.keyload.pinerror")));
		assertEquals("cancelled", cancel(wizard, answer).get("status").asText());
	}

	@Test
	void closingTheWizardAndConfirmingIsAUserCancel() throws Exception {
		Future<Answer> answer = post("ugovor.xml", XML, null);
		Window wizard = tokenStep();
		requestClose(wizard);
		// Answering No keeps the wizard open and the request pending.
		click(dialog(text("wizard.signature.close.confirmation.header")), text("button.no.label"));
		assertTrue(fx(wizard::isShowing));
		// Closing again and answering Yes ends the request as cancelled and hides the window.
		JsonNode cancelled = cancel(wizard, answer);
		assertEquals("cancelled", cancelled.get("status").asText());
		assertFalse(fx(wizard::isShowing));
	}

}
