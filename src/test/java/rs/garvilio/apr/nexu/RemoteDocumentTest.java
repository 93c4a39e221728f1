/*
 * Tests remote documents end to end against a loopback document server whose handler records each
 * request and each upload, and can hold two paths until a test releases them. Helpers post
 * remote-to-remote requests through ProgramHarness, walk the wizard and parse the answer, which
 * must be 200 on success and 500 otherwise. The proxy test restarts the program with proxy keys
 * and checks a Basic-authenticating forward proxy saw the download, the upload and the revocation
 * look-ups. It then checks that without those keys the site is reached directly. The server lists
 * are static and shared across tests, so each test clears the lists it reads by index.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.ProgramHarness.TIMEOUT;
import static rs.garvilio.apr.nexu.ProgramHarness.await;
import static rs.garvilio.apr.nexu.ProgramHarness.click;
import static rs.garvilio.apr.nexu.ProgramHarness.dialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.ProgramHarness.Answer;

/**
 * Documents downloaded from and uploaded to a small HTTP server on 127.0.0.1, its failures, and the
 * configuration's proxy (a small counting proxy on 127.0.0.1) for downloads, uploads and revocation
 * look-ups.
 */
class RemoteDocumentTest {

	/**
	 * Parses each answer body in json(); its success field decides which HTTP status the answer
	 * must carry.
	 */
	static final ObjectMapper mapper = new ObjectMapper();

	/** The document server, and what it got: "METHOD path" of each request, and the uploads. */
	static HttpServer site;
	/**
	 * Kept in arrival order, so a test can compare the exact sequence, as the direct-connection
	 * check does with a download followed by an upload.
	 */
	static final List<String> siteSaw = Collections.synchronizedList(new ArrayList<>());
	static final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());
	static final List<String> uploadTypes = Collections.synchronizedList(new ArrayList<>());
	/** /held.xml and /held-upload wait for a permit (10 s at most) and note whether they got one. */
	static final Semaphore release = new Semaphore(0);
	/**
	 * One entry per held request: true when a permit came within 10 s, false on timeout or
	 * interrupt.
	 */
	static final List<Boolean> released = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception {
		ProgramHarness.start();
		byte[] pdf = pdf();
		// Port 0 lets the system pick a free loopback port; url() reads it back from the bound
		// address.
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			siteSaw.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			// The body is read before dispatch on every path, so uploads are captured whole and
			// every exchange has consumed its request before replying.
			byte[] body = exchange.getRequestBody().readAllBytes();
			switch (exchange.getRequestURI().getPath()) {
			case "/doc.xml" -> reply(exchange, 200, "text/xml; charset=UTF-8", SignInRequestTest.XML);
			case "/doc.pdf" -> reply(exchange, 200, "application/pdf", pdf);
			case "/doc.txt" -> reply(exchange, 200, "text/plain", "plain text".getBytes(StandardCharsets.UTF_8));
			case "/upload" -> {
				uploads.add(body);
				uploadTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
				reply(exchange, 200, "application/json", "{\"id\":7}".getBytes(StandardCharsets.UTF_8));
			}
			// Blocks the handler until whileShown releases a permit, so the wizard's status line
			// can be seen while the transfer is still open; after a timeout it still replies, so
			// the request does not hang.
			case "/held.xml", "/held-upload" -> {
				try {
					released.add(release.tryAcquire(10, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					released.add(false);
				}
				reply(exchange, 200, "text/xml", SignInRequestTest.XML);
			}
			// A server-side failure for the upload, with a body the answer must echo.
			case "/full" -> reply(exchange, 503, "text/plain", "storage full".getBytes(StandardCharsets.UTF_8));
			// Any other path, such as /missing.xml, gets 404 with a readable body.
			default -> reply(exchange, 404, "text/plain", "no such document".getBytes(StandardCharsets.UTF_8));
			}
		});
		site.start();
	}

	@AfterAll
	static void stop() {
		site.stop(0);
	}

	static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of -1 sends no body, which the empty 407 reply of the proxy relies on; any
		// other body is sent with its exact length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static byte[] pdf() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// A one blank page PDF is enough for the program to accept and sign it as a PDF.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		return pdf.toByteArray();
	}

	static String url(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	/** A URL on 127.0.0.1 where nothing listens. */
	static String nowhere() throws IOException {
		// The socket closes on return, leaving a port with no listener, so the upload to it fails
		// to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			return "http://127.0.0.1:" + free.getLocalPort() + "/doc.xml";
		}
	}

	/**
	 * Both ends are remote; with attach false a successful answer is only {"success":true}, as the
	 * PDF case checks.
	 */
	static Future<Answer> post(String from, String to, boolean attach) throws Exception {
		Map<String, Object> request = new HashMap<>();
		request.put("documentOrigin", "remote");
		request.put("documentOriginURL", from);
		request.put("documentDestination", "remote");
		request.put("documentDestinationURL", to);
		request.put("attachResponse", attach);
		return ProgramHarness.post(request);
	}

	/** Walks the wizard with the Test Signer key; the answer as JSON. */
	static JsonNode sign(String from, String to, boolean attach) throws Exception {
		Future<Answer> answer = post(from, to, attach);
		// Signs with the Test Signer key; continueButton ends the wizard, after which the future
		// completes.
		Window wizard = SignInRequestTest.loadCertificates();
		SignInRequestTest.choose(wizard, "Test Signer");
		click(wizard, "continueButton");
		return json(answer);
	}

	/** Continues card detection when it asks (no card); the download then fails by itself. */
	static JsonNode failDownload(String from) throws Exception {
		Future<Answer> answer = post(from, url("/upload"), false);
		// Returns the future itself once it is done, or else the first showing dialog; the
		// identity test below tells which came first, so card detection is continued only when it
		// was actually shown.
		Object first = await("card detection or the answer", () -> answer.isDone() ? answer : Window.getWindows()
				.stream().filter(w -> w.isShowing() && w.getScene().getRoot().lookup(".dialog-pane") != null)
				.findFirst().orElse(null));
		if (first != answer) {
			click(dialog(SignInRequestTest.text("wizard.operation.alert.detection.header")),
					SignInRequestTest.text("wizard.operation.alert.continue"));
		}
		return json(answer);
	}

	static JsonNode json(Future<Answer> future) throws Exception {
		Answer answer = future.get(TIMEOUT, TimeUnit.SECONDS);
		JsonNode json = mapper.readTree(answer.body());
		// Ties the HTTP status to the JSON: success true must come with 200, false with 500.
		assertEquals(json.path("success").asBoolean() ? 200 : 500, answer.status(), answer.text());
		return json;
	}

	@Test
	void remoteXmlAndPdfAreDownloadedSignedAndUploadedWhole() throws Exception {
		// Cleared so indexes 0 and 1 are this test's XML and PDF uploads.
		uploads.clear();
		uploadTypes.clear();
		JsonNode xml = sign(url("/doc.xml"), url("/upload"), true);
		assertTrue(xml.path("success").asBoolean(), xml.toString());
		assertEquals(200, xml.path("serverResponse").path("responseCode").asInt(), xml.toString());
		assertEquals("{\"id\":7}", xml.path("serverResponse").path("responseBody").asText());
		assertEquals("application/json", xml.path("serverResponse").path("responseContentType").asText());
		// The upload's Content-Type follows the document's kind: XML here, PDF below.
		assertTrue(uploadTypes.get(0).startsWith("text/xml"), uploadTypes.get(0));
		// The uploaded bytes are wrapped in an Answer so the same verification as for signed
		// responses applies.
		SignInRequestTest.verify(new Answer(200, Map.of(), uploads.get(0)));

		JsonNode pdf = sign(url("/doc.pdf"), url("/upload"), false);
		assertEquals("{\"success\":true}", pdf.toString());
		assertTrue(uploadTypes.get(1).startsWith("application/pdf"), uploadTypes.get(1));
		SignInRequestTest.verify(new Answer(200, Map.of(), uploads.get(1)));
	}

	/** Waits until the wizard's status line says the text, then lets the held request answer. */
	static void whileShown(String key) throws Exception {
		// Polls every showing window for a #statusLabel equal to the resource text; each release
		// lets exactly one held handler answer.
		await(key, () -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
				&& w.getScene().lookup("#statusLabel") instanceof Labeled status
				&& SignInRequestTest.text(key).equals(status.getText())));
		release.release();
	}

	@Test
	void theWizardShowsTheDownloadAndTheUploadWhileTheyLast() throws Exception {
		// Cleared so the final check sees only this test's two held requests.
		released.clear();
		Future<Answer> answer = post(url("/held.xml"), url("/held-upload"), false);
		click(dialog(SignInRequestTest.text("wizard.operation.alert.detection.header")),
				SignInRequestTest.text("wizard.operation.alert.continue"));
		whileShown("wizard.operation.getfile.status.downloading");
		Window wizard = SignInRequestTest.loadCertificates();
		SignInRequestTest.choose(wizard, "Test Signer");
		click(wizard, "continueButton");
		whileShown("wizard.operation.savefile.status.uploading");
		assertTrue(json(answer).path("success").asBoolean());
		// Both held requests got their permit in time, first the download, then the upload.
		assertEquals(List.of(true, true), released);
	}

	@Test
	void failingServersEndTheRequestWithTheirStatus() throws Exception {
		JsonNode missing = failDownload(url("/missing.xml"));
		assertEquals("document_download_fail", missing.path("status").asText(), missing.toString());
		assertEquals(404, missing.path("serverResponse").path("responseCode").asInt());
		assertEquals("no such document", missing.path("serverResponse").path("responseBody").asText());

		JsonNode text = failDownload(url("/doc.txt"));
		// A text/plain download is refused as a document, and the message names that type.
		assertEquals("document_download_exception", text.path("status").asText(), text.toString());
		assertTrue(text.path("message").asText().contains("text/plain"), text.toString());

		JsonNode full = sign(url("/doc.xml"), url("/full"), true);
		assertEquals("document_upload_fail", full.path("status").asText(), full.toString());
		assertEquals(503, full.path("serverResponse").path("responseCode").asInt());
		assertEquals("storage full", full.path("serverResponse").path("responseBody").asText());

		// With nothing listening there is no server reply, so the answer carries no
		// serverResponse.
		JsonNode lost = sign(url("/doc.xml"), nowhere(), true);
		assertEquals("document_upload_exception", lost.path("status").asText(), lost.toString());
		assertFalse(lost.has("serverResponse"), lost.toString());
	}

	@Test
	void proxyKeysSendDownloadUploadAndRevocationThroughTheProxy() throws Exception {
		List<String> proxied = Collections.synchronizedList(new ArrayList<>());
		HttpServer proxy = countingProxy("user:secret", proxied);
		try {
			// Restarting applies the proxy keys; the proxy demands the same username and password
			// given here.
			ProgramHarness.restart(Map.of("apr.proxy.server", "127.0.0.1",
					"apr.proxy.port", Integer.toString(proxy.getAddress().getPort()), "apr.proxy.useHttps", "true",
					"apr.proxy.authentication", "true", "apr.proxy.username", "user", "apr.proxy.password", "secret"));
			assertTrue(sign(url("/doc.xml"), url("/upload"), false).path("success").asBoolean());
			assertTrue(proxied.contains("GET " + url("/doc.xml")), proxied.toString());
			assertTrue(proxied.contains("POST " + url("/upload")), proxied.toString());
			// Revocation look-ups to the revocation servers also go through the proxy, not only
			// the document transfers.
			assertTrue(proxied.contains("GET http://127.0.0.1:18089/ca.crl"), proxied.toString());
			assertTrue(proxied.stream().anyMatch(r -> r.startsWith("POST http://127.0.0.1:18088")), proxied.toString());

			// Without proxy keys the site must see both requests directly and the proxy none.
			ProgramHarness.restart(Map.of());
			proxied.clear();
			siteSaw.clear();
			assertTrue(sign(url("/doc.xml"), url("/upload"), false).path("success").asBoolean());
			assertEquals(List.of("GET /doc.xml", "POST /upload"), siteSaw);
			assertEquals(List.of(), proxied);
		} finally {
			proxy.stop(0);
			// Restores the default configuration so later tests do not inherit the proxy keys,
			// even when an assertion failed.
			ProgramHarness.restart(Map.of());
		}
	}

	/**
	 * A plain HTTP forward proxy that asks for Basic credentials and notes "METHOD absolute-URI"
	 * of each request it forwards.
	 */
	static HttpServer countingProxy(String credentials, List<String> proxied) throws IOException {
		// The value a client must send in Proxy-Authorization: Basic with the Base64 of the given
		// credentials.
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// A missing or wrong header gets 407 with a Basic challenge, so the client retries
			// with credentials; only authorised requests are recorded.
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
				reply(exchange, 407, "text/plain", new byte[0]);
				return;
			}
			// A forward-proxy request line carries the absolute URI, so the record holds the full
			// target URL.
			proxied.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// NO_PROXY keeps the forwarded call from being sent through a proxy again.
			HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			target.setRequestMethod(exchange.getRequestMethod());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null) {
				target.setRequestProperty("Content-Type", type);
			}
			// Output is enabled only when there is a body, since HttpURLConnection turns a request
			// with output enabled into a POST.
			if (body.length > 0) {
				target.setDoOutput(true);
				target.getOutputStream().write(body);
			}
			int code = target.getResponseCode();
			// Codes of 400 and above come on the error stream, which may be null; an empty body is
			// then replied.
			try (InputStream in = code < 400 ? target.getInputStream() : target.getErrorStream()) {
				reply(exchange, code, String.valueOf(target.getContentType()), in == null ? new byte[0] : in.readAllBytes());
			}
		});
		proxy.start();
		return proxy;
	}
}
