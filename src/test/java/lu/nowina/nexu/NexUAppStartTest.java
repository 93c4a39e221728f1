/*
 * Starts the program without a window through NexUApp.start, steering it with the system
 * properties apr.http.port, apr.userSettings and apr.caDatabase. Each test sets the properties it
 * needs, and clearOverrides removes them afterwards so later tests see the defaults. One test
 * binds a free port, checks the HTTP entry, and checks that saved user settings land in the chosen
 * file; the other points the CA database at an absent file and expects start to fail naming that
 * path.
 */
package lu.nowina.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.garvilio.apr.nexu.AprUserSettingsImpl;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

/**
 * The start without JavaFX: configuration overridden by system properties, the shipped data
 * files, the HTTP entry, the user settings file, and a start that fails on a missing file.
 */
class NexUAppStartTest {

	@TempDir
	Path home;

	@AfterEach
	void clearOverrides() {
		System.clearProperty("apr.http.port");
		System.clearProperty("apr.userSettings");
		System.clearProperty("apr.caDatabase");
	}

	@Test
	void startListensAndSavesUserSettings() throws Exception {
		int port;
		// Binding port 0 asks the OS for a free port, which is released again before the program
		// binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path settings = home.resolve("settings/user-settings.xml");
		System.setProperty("apr.http.port", Integer.toString(port));
		System.setProperty("apr.userSettings", settings.toString());

		HttpServer server = NexUApp.start();
		try {
			// A GET is not a signature request: the entry answers 400 with a JSON error.
			HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			assertEquals(400, get.getResponseCode());
			assertEquals("application/json", get.getContentType());

			AprUserSettingsImpl userSettings = new AprUserSettingsImpl();
			Pkcs11ConnectionInfo connection = new Pkcs11ConnectionInfo();
			connection.setAlias("SoftHSM");
			connection.setLibPath("/usr/lib/softhsm/libsofthsm2.so");
			userSettings.addTokenConnection(SerbianCertificationAuthority.MUP, connection);
			// save must write to the path given by apr.userSettings, which the read below checks.
			userSettings.save();
			String saved = Files.readString(settings);
			assertTrue(saved.contains("<user-settings>") && saved.contains("<alias>SoftHSM</alias>"), saved);
		} finally {
			// Stopping with no delay frees the port for later tests.
			server.stop(0);
		}
	}

	@Test
	void missingCaDatabaseFailsTheStartWithItsPath() {
		System.setProperty("apr.caDatabase", home.resolve("absent.xml").toString());
		// The message must begin with the absent path in quotes.
		IOException failure = assertThrows(IOException.class, NexUApp::start);
		assertTrue(failure.getMessage().startsWith("Cannot read the CA database from '" + home.resolve("absent.xml")),
				failure.getMessage());
	}

}
