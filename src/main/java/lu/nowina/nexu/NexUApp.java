package lu.nowina.nexu;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.DetectedCard;
import lu.nowina.nexu.api.EnvironmentInfo;
import lu.nowina.nexu.api.Execution;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.plugin.HttpResponse;
import lu.nowina.nexu.api.plugin.HttpStatus;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.AprUserSettingsImpl;
import rs.garvilio.apr.nexu.ErrorMessageApplication;
import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.SignatureControllerImpl;
import rs.garvilio.apr.nexu.api.AprHttpResponse;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.api.KDPRestOperationException;
import rs.garvilio.apr.nexu.api.SignatureController;
import rs.garvilio.apr.nexu.flow.SignDocumentFlow;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.PlatformInfo;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;
import rs.garvilio.apr.nexu.smartcard.SmartcardDetector;

/**
 * Start of the signing program: reads the configuration, texts, CA database, validation data and
 * user settings, sets up the signature controller, serves signing requests over HTTP on 127.0.0.1
 * and keeps JavaFX running for the wizard without a window of its own. A failed start shows
 * ErrorMessageApplication's dialog with the reason instead. Not an Application itself, so a class
 * path launch works.
 */
public class NexUApp {

	private static final Logger logger = LoggerFactory.getLogger(NexUApp.class);

	/**
	 * Custom header of a signed document answer: the document's name, URL-encoded in UTF-8.
	 */
	public static final String DOCUMENT_NAME_HEADER = "X-Document-Name";

	private static final ObjectMapper mapper = new ObjectMapper();

	private static File userSettingsFile;

	public static void main(String[] args) {
		// The texts first, so the startup error dialog can show whatever fails after them.
		GlobalRBundle.setBundle(ResourceBundle.getBundle("texts"));
		HttpServer server;
		try {
			server = start();
		} catch (Exception e) {
			logger.error("The signing program could not start.", e);
			// The reason goes to the dialog as the last argument, after the program's own
			// arguments. A null message falls back to the root cause's message.
			String[] dialogArgs = Arrays.copyOf(args, args.length + 1);
			dialogArgs[args.length] = e.getMessage() != null ? e.getMessage() : ExceptionUtils.getRootCauseMessage(e);
			Application.launch(ErrorMessageApplication.class, dialogArgs);
			// Application.launch returns only when the dialog's application ends, so the exit
			// follows the user closing it.
			System.exit(1);
			return;
		}
		try {
			// Without this, closing the last wizard window would end the JavaFX runtime, and later
			// requests could not open another.
			Platform.setImplicitExit(false);
			// This starts the toolkit without an Application subclass or a window.
			Platform.startup(() -> logger.info("JavaFX started; waiting for signing requests."));
		} catch (RuntimeException e) {
			// Without a screen there is no wizard, and no dialog to show either.
			logger.error("JavaFX could not start.", e);
			server.stop(0);
			System.exit(1);
		}
	}

	/**
	 * Everything of the start except JavaFX: the configuration (apr-nexu.properties, each key
	 * overridable by a -D system property), the data files, the signature controller and the
	 * started HTTP server. Throws with a message that names what failed.
	 */
	public static HttpServer start() throws Exception {
		Properties config = new Properties();
		try (InputStream in = NexUApp.class.getResourceAsStream("/apr-nexu.properties")) {
			config.load(in);
		}
		// A -D property replaces only keys the file already has. Every value is trimmed, so stray
		// spaces in the file never reach the parsers.
		for (String key : config.stringPropertyNames()) {
			config.setProperty(key, System.getProperty(key, config.getProperty(key)).trim());
		}
		AppConfig appConfig = new AppConfig(config);

		CertificateAuthorityTokenDB caDatabase = readXml(CertificateAuthorityTokenDB.class,
				config.getProperty("apr.caDatabase"), "CA database");
		ValidationDatastore validationData = readXml(ValidationDatastore.class,
				config.getProperty("apr.validationData"), "validation data");
		String settingsPath = config.getProperty("apr.userSettings");
		// Only a leading "~" is expanded: "~/apr/settings.xml" becomes the user.home value
		// followed by "/apr/settings.xml".
		if (settingsPath.startsWith("~")) {
			settingsPath = System.getProperty("user.home") + settingsPath.substring(1);
		}
		userSettingsFile = new File(settingsPath);
		// An absent file gives empty settings; the first save creates it.
		AprUserSettings userSettings = userSettingsFile.exists()
				? new AprUserSettingsImpl(readXml(AprUserSettings.class, settingsPath, "user settings"))
				: new AprUserSettingsImpl();

		PlatformInfo platformInfo = PlatformInfo.generatePlatformInfo();
		logger.info(platformInfo.toString());
		SignatureControllerImpl signatureController = new SignatureControllerImpl(appConfig, userSettings);
		signatureController.setupDataLoaders();
		signatureController.initTokenConnections(caDatabase, new EnvironmentInfo(platformInfo));
		signatureController.initValidationContext(validationData);

		NexuAPI api = new NexuAPI() {
			@Override
			public SignatureController getSignatureController() {
				return signatureController;
			}

			@Override
			public List<DetectedCard> detectCards() {
				// A new detector on each call reads the readers as they are now, and the copy
				// gives the caller a list of its own.
				return new ArrayList<DetectedCard>(new SmartcardDetector().detectCards());
			}
		};

		// A missing or non-numeric port throws NumberFormatException, which main shows in the
		// startup dialog.
		int port = Integer.parseInt(config.getProperty("apr.http.port"));
		HttpServer server;
		try {
			// Bound to the loopback address, so only local connections reach it. A backlog of 0
			// takes the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IOException("Cannot listen on 127.0.0.1:" + port + ": " + e.getMessage(), e);
		}
		// One context for every path, because handle never looks at the path.
		server.createContext("/", exchange -> handle(exchange, api));
		// Each request on its own thread: the wizard blocks it while the user works.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		logger.info("Listening for signing requests on http://127.0.0.1:{}/", port);
		return server;
	}

	/**
	 * Reads a JAXB document from a file path, or from the class path with a "classpath:" prefix.
	 */
	private static <T> T readXml(Class<T> type, String location, String what) throws IOException {
		// "classpath:/x.xml" keeps its slash, so the resource is looked up from the class path
		// root. Without the slash it would be relative to this class's package.
		try (InputStream in = location.startsWith("classpath:")
				? NexUApp.class.getResourceAsStream(location.substring("classpath:".length()))
				: new FileInputStream(location)) {
			// getResourceAsStream gives null, not an exception, for a missing resource.
			if (in == null) {
				throw new FileNotFoundException(location + " is not on the class path");
			}
			// A document whose root is of another type throws ClassCastException, which this
			// method does not wrap.
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(in));
		} catch (IOException | JAXBException e) {
			// Both kinds of failure carry the location and the root cause, so the dialog names the
			// file that failed.
			throw new IOException("Cannot read the " + what + " from '" + location + "': "
					+ ExceptionUtils.getRootCauseMessage(e), e);
		}
	}

	/**
	 * Writes changed settings to the user settings file; a failure is logged, so signing goes on.
	 */
	public static void saveUserSettings(AprUserSettings settings) {
		// A settings object with no changes is never written.
		if (!settings.isDirty()) {
			return;
		}
		try {
			// The result of mkdirs is not checked. A folder that cannot be made shows up as the
			// marshal failure below.
			userSettingsFile.getAbsoluteFile().getParentFile().mkdirs();
			Marshaller marshaller = JAXBContext.newInstance(AprUserSettings.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(settings, userSettingsFile);
			// The flag is cleared only after a successful write, so a failed save is tried again
			// on the next call.
			settings.setDirty(false);
			logger.debug("User settings saved to {}", userSettingsFile);
		} catch (JAXBException | RuntimeException e) {
			// Nothing is thrown to the caller, because losing the settings must not stop a
			// signing.
			logger.error("Cannot save the user settings to " + userSettingsFile, e);
		}
	}

	/**
	 * One request: a POST of an AprSignatureRequest as JSON runs the signing flow and answers with
	 * its outcome; OPTIONS answers a browser's preflight.
	 */
	private static void handle(HttpExchange exchange, NexuAPI api) throws IOException {
		try {
			// This is set before any branch, so every answer, errors included, is readable by a
			// page from any origin.
			exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			if ("OPTIONS".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, OPTIONS");
				exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
				// -1 means no body at all, which a 204 must not have.
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				// Any method other than OPTIONS and POST gets a 400 with a JSON error.
				write(exchange, error(HttpStatus.BAD_REQUEST, "bad_request", "POST a signature request.", null), 0);
				return;
			}
			AprSignatureRequest request;
			try {
				// A body that is not JSON, or does not fit AprSignatureRequest, gets a 400 with
				// the parser's message.
				request = mapper.readValue(exchange.getRequestBody(), AprSignatureRequest.class);
			} catch (IOException e) {
				write(exchange, error(HttpStatus.BAD_REQUEST, "bad_request", e.getMessage(), null), 0);
				return;
			}
			logger.info("Signature request: {}", request);
			// The flow gets a null display. Flow.execute turns an exception from process into a
			// failed execution instead of throwing.
			Execution<AprSignatureResponse> execution = new SignDocumentFlow(null, api).execute(api, request);
			HttpResponse answer = answer(request, execution);
			// A failure with a non-empty error redirect URL is sent as 303 with a Location header,
			// and the body stays the JSON error.
			if (!execution.isSuccess() && request.getErrorRedirectURL() != null
					&& !request.getErrorRedirectURL().isEmpty()) {
				exchange.getResponseHeaders().set("Location", request.getErrorRedirectURL());
				write(exchange, answer, 303);
			} else {
				write(exchange, answer, 0);
			}
		} catch (IOException | RuntimeException e) {
			// The exception is only logged, and no answer is attempted here.
			logger.error("Cannot answer the request.", e);
		} finally {
			// The exchange is closed on every path, the early returns included.
			exchange.close();
		}
	}

	/**
	 * The answer to a finished flow: the signed document itself for destination "response", a short
	 * success otherwise (with the upload's response when attachResponse is true), or an error with
	 * the status code and message (and a failing server's response).
	 */
	private static HttpResponse answer(AprSignatureRequest request, Execution<AprSignatureResponse> execution)
			throws IOException {
		if (execution.isSuccess()) {
			AprSignatureResponse response = execution.getResponse();
			if (AprSignatureRequest.RESULT_IN_RESPONSE.equals(request.getDocumentDestination())) {
				DSSDocument signed = response.getSignedDocument();
				// A document without a MIME type goes out as application/octet-stream.
				AprHttpResponse documentAnswer = new AprHttpResponse(signed, signed.getMimeType() != null
						? signed.getMimeType().getMimeTypeString() : "application/octet-stream", HttpStatus.OK);
				if (signed.getName() != null) {
					// URLEncoder writes spaces as "+", and a literal "+" has already become %2B.
					// So the replace changes only spaces: "my file.pdf" becomes "my%20file.pdf".
					documentAnswer.addCustomHeader(DOCUMENT_NAME_HEADER,
							URLEncoder.encode(signed.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
				}
				return documentAnswer;
			}
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("success", true);
			// A null attachResponse counts as false.
			if (Boolean.TRUE.equals(request.getAttachResponse())) {
				body.put("serverResponse", response.getUploadResponse());
			}
			return new HttpResponse(mapper.writeValueAsString(body), "application/json", HttpStatus.OK);
		}
		// The message prefers the cause's own text and falls back to the status label.
		Exception cause = execution.getFeedback() != null ? execution.getFeedback().getException() : null;
		String message = cause != null && cause.getMessage() != null ? cause.getMessage()
				: execution.getError().getLabel();
		// Every flow failure is a 500, and the status code in the body tells the reasons apart.
		return error(HttpStatus.ERROR, execution.getError().getCode(), message,
				cause instanceof KDPRestOperationException ? ((KDPRestOperationException) cause).getRestResponse() : null);
	}

	/**
	 * status is the text code for the client and httpStatus the HTTP code. serverResponse is left
	 * out of the body when it is null.
	 */
	private static HttpResponse error(HttpStatus httpStatus, String status, String message, Object serverResponse)
			throws IOException {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("success", false);
		body.put("status", status);
		body.put("message", message);
		if (serverResponse != null) {
			body.put("serverResponse", serverResponse);
		}
		return new HttpResponse(mapper.writeValueAsString(body), "application/json", httpStatus);
	}

	/**
	 * Sends an answer with its own status, or with the given code when that is not 0; an
	 * AprHttpResponse sends the signed document's bytes and its custom headers.
	 */
	private static void write(HttpExchange exchange, HttpResponse answer, int code) throws IOException {
		byte[] body;
		if (answer instanceof AprHttpResponse) {
			AprHttpResponse documentAnswer = (AprHttpResponse) answer;
			// Each custom header replaces any value of the same name already set.
			documentAnswer.getCustomHeaders().forEach(exchange.getResponseHeaders()::set);
			// Browsers let a page read only the listed response headers, so the custom headers
			// must be named here.
			exchange.getResponseHeaders().set("Access-Control-Expose-Headers",
					String.join(", ", documentAnswer.getCustomHeaders().keySet()));
			try (InputStream in = documentAnswer.getSignedDocument().openStream()) {
				// The whole document is read into memory so that its length can be sent before the
				// body.
				body = in.readAllBytes();
			}
		} else {
			body = answer.getContent().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", answer.getContentType());
		// A nonzero code, such as the 303, replaces the answer's own status, and the exact body
		// length is always given.
		exchange.sendResponseHeaders(code != 0 ? code : answer.getHttpStatus().getHttpCode(), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
