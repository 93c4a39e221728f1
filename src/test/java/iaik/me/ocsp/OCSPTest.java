/*
 * Checks the library's OCSP classes against the openssl command line. Requests built by
 * OCSPRequest must match openssl's own or be accepted by it, and answers from openssl's responder
 * must parse through OCSPResponse, BasicOCSPResponse and SingleResponse into the right statuses,
 * dates and serials. Each test reloads the three certificates, writes its files into a fresh
 * temporary folder and runs openssl there through run, so an openssl executable must be found on
 * the PATH.
 */
package iaik.me.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.PrivateKey;
import iaik.me.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCSP requests made here and answered by openssl's responder, and openssl's responses read
 * here. The CA, which also signs the responses, a good certificate (serial 1001, its
 * key signs requests) and a revoked one (serial 1002) were made once by
 * src/test/resources/ocsp/gen.sh; each test makes its requests and responses with openssl.
 */
class OCSPTest {

	private static final Path DATA = Paths.get("src/test/resources/ocsp");

	@TempDir
	Path tmp;

	private X509Certificate ca;
	private X509Certificate good;
	private X509Certificate revoked;

	@BeforeEach
	void load() throws Exception {
		ca = new X509Certificate(pem("ca.pem"));
		good = new X509Certificate(pem("good.pem"));
		revoked = new X509Certificate(pem("revoked.pem"));
	}

	@Test
	void requestForOneAndTwoCertificatesIsAnsweredForEach() throws Exception {
		OCSPRequest one = new OCSPRequest();
		one.addRequest(good, ca, null);
		byte[] der = one.getEncoded();
		// the same CertID as openssl's own request
		openssl("ocsp", "-issuer", data("ca.pem"), "-cert", data("good.pem"), "-no_nonce", "-reqout", "own.der");
		assertArrayEquals(Files.readAllBytes(tmp.resolve("own.der")), der);
		assertTrue(openssl("ocsp", "-reqin", write("one.der", der), "-req_text").contains("Serial Number: 1001"));
		// (?s) lets the dot cross line breaks, and \s+ ties each status to the serial printed just
		// before it.
		assertTrue(answer(der).matches("(?s).*Serial Number: 1001\\s+Cert Status: good.*"));

		OCSPRequest two = new OCSPRequest();
		two.addRequest(good, ca, null);
		two.addRequest(revoked, ca, null);
		// The pattern also demands the answers in request order: 1001 good before 1002 revoked.
		assertTrue(answer(two.getEncoded()).matches(
				"(?s).*Serial Number: 1001\\s+Cert Status: good.*Serial Number: 1002\\s+Cert Status: revoked.*"));
	}

	@Test
	void signedRequestParsesAndItsSignatureVerifies() throws Exception {
		// The public key of good.pem is extracted so openssl dgst can check the request signature
		// directly below.
		openssl("x509", "-in", data("good.pem"), "-pubkey", "-noout", "-out", "pub.pem");
		Vector certs = new Vector();
		certs.addElement(good);
		certs.addElement(ca);
		// Round 0 signs with the signer certificate alone and round 1 with the Vector of signer
		// and CA, so openssl must print one embedded certificate and then two.
		for (int i = 0; i < 2; i++) {
			OCSPRequest request = new OCSPRequest();
			request.addRequest(revoked, ca, null);
			if (i == 0) {
				request.sign(privateKey("good.key"), good);
			} else {
				request.sign(privateKey("good.key"), certs);
			}
			byte[] der = request.getEncoded();
			String text = openssl("ocsp", "-reqin", write("signed.der", der), "-req_text");
			assertTrue(text.contains("Signature Algorithm: sha1WithRSAEncryption"), text);
			// Splitting on the marker yields one more piece than it has occurrences, hence the
			// minus one.
			assertEquals(i + 1, text.split("BEGIN CERTIFICATE").length - 1, text);
			ASN1 asn = new ASN1(der);
			// The first element, the tbsRequest, is what was signed, and the signature bytes are
			// taken from the second element's inner structure; openssl dgst then recomputes SHA-1
			// over the first and checks it with good's public key.
			write("tbs.der", asn.getElementAt(0).getEncoded());
			write("sig.bin", asn.getElementAt(1).gvASN1().getElementAt(1).gvByteArray());
			assertTrue(openssl("dgst", "-sha1", "-verify", "pub.pem", "-signature", "sig.bin", "tbs.der")
					.contains("Verified OK"));
		}
	}

	@Test
	void responseGivesStatusDatesAndSerials() throws Exception {
		OCSPRequest request = new OCSPRequest();
		request.addRequest(good, ca, null);
		request.addRequest(revoked, ca, null);
		// the CA's own serial is not in the responder's index
		request.addRequest(ca, ca, null);
		// Truncated to whole seconds, for example 1234567 ms becomes 1234000, since producedAt
		// carries no milliseconds.
		long before = System.currentTimeMillis() / 1000 * 1000;
		OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(respond(request.getEncoded())));
		assertEquals(OCSPResponse.SUCCESSFULL, response.getResponseStatus());
		assertEquals(BasicOCSPResponse.OID, response.getResponseType());

		BasicOCSPResponse basic = new BasicOCSPResponse(response.getResponse());
		Date produced = basic.getCreationDate();
		// openssl reads its clock in whole seconds, maybe across a second's edge: two seconds' slack
		assertTrue(produced.getTime() >= before - 2000 && produced.getTime() <= System.currentTimeMillis() + 2000);
		assertEquals(3, basic.getNumResponses());
		SingleResponse first = basic.getSingleResponse(0);
		SingleResponse second = basic.getSingleResponse(1);
		SingleResponse third = basic.getSingleResponse(2);
		// openssl prints serials in hex, so 1001 in its text is 0x1001 here.
		assertEquals(0x1001, first.getCertID().getSerialNumber().longValue());
		assertEquals(first.GOOD, first.getStaus());
		assertTrue(Math.abs(first.getThisUpdate().getTime() - produced.getTime()) <= 1000);
		// -ndays 1 in respond puts nextUpdate one day, 86400000 ms, after thisUpdate; one second
		// of slack covers rounding.
		assertTrue(Math.abs(first.getNextUpdate().getTime() - first.getThisUpdate().getTime() - 86400000L) <= 1000);
		assertEquals(0x1002, second.getCertID().getSerialNumber().longValue());
		assertEquals(second.REVOKED, second.getStaus());
		// The revocation time and reason 1 are the values the responder takes from index.txt for
		// serial 1002, so this checks the date parsing and the reason code.
		assertEquals(1704067200000L, second.getRevocationTime().getTime());
		assertEquals(1, second.crlReason());
		assertEquals(ca.getSerialNumber(), third.getCertID().getSerialNumber());
		assertEquals(third.UNKNOWN, third.getStaus());
		// Only three answers exist, so asking for a fourth must fail with IOException.
		assertThrows(IOException.class, () -> basic.getSingleResponse(3));
		// the whole OCSPResponse is no BasicOCSPResponse: refused, not built half-empty
		assertThrows(IOException.class, () -> new BasicOCSPResponse(new ASN1(respond(request.getEncoded()))));
	}

	@Test
	void signatureVerifiesOnlyWithTheRespondersKeyOnTheUnchangedResponse() throws Exception {
		OCSPRequest request = new OCSPRequest();
		request.addRequest(revoked, ca, null);
		OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(respond(request.getEncoded())));
		BasicOCSPResponse basic = new BasicOCSPResponse(response.getResponse());
		assertTrue(basic.verify(ca.getPublicKey()));
		assertFalse(basic.verify(good.getPublicKey()));
		byte[] changed = response.getResponse().getEncoded();
		// the revoked certificate's serial, INTEGER 1002, becomes 1003
		for (int i = 0; i < changed.length - 3; i++) {
			// Every match is changed; the serial lies inside the signed response data, so the CA's
			// signature no longer matches it.
			if (changed[i] == 2 && changed[i + 1] == 2 && changed[i + 2] == 0x10 && changed[i + 3] == 2) {
				changed[i + 3] = 3;
			}
		}
		assertFalse(new BasicOCSPResponse(new ASN1(changed)).verify(ca.getPublicKey()));
		// signed with SHA256withRSA, openssl 3's default
		response = new OCSPResponse(new ByteArrayInputStream(respond(request.getEncoded(), "sha256")));
		// Both the SHA-1 and the SHA-256 responses must verify with the CA key.
		assertTrue(new BasicOCSPResponse(response.getResponse()).verify(ca.getPublicKey()));
	}

	@Test
	void failedResponseHasStatusOnly() throws Exception {
		// a request without a certificate is malformed for openssl's responder
		OCSPResponse malformed = new OCSPResponse(new ByteArrayInputStream(respond(new OCSPRequest().getEncoded())));
		// A failed status comes without response bytes, so getResponse gives null.
		assertEquals(OCSPResponse.MALFORMED_REQUEST, malformed.getResponseStatus());
		assertNull(malformed.getResponse());
		// A hand-written response holding nothing but a status checks another status value without
		// openssl.
		OCSPResponse unauthorized = new OCSPResponse(new ByteArrayInputStream(new byte[] { 0x30, 3, 0x0A, 1, 6 }));
		assertEquals(OCSPResponse.UNAUTHORIZED, unauthorized.getResponseStatus());
	}

	/** openssl's responder answers the request as signed with SHA1withRSA by the CA; it fails on errors */
	private byte[] respond(byte[] request) throws Exception {
		return respond(request, "sha1");
	}

	/** the same, signed with the digest given */
	private byte[] respond(byte[] request, String digest) throws Exception {
		// The CA signs its own responses through -rsigner and -rkey, and -ndays 1 sets nextUpdate;
		// the exit code is left unchecked so that an answer written for a bad request, as
		// failedResponseHasStatusOnly reads, still comes back.
		run(false, "ocsp", "-index", data("index.txt"), "-CA", data("ca.pem"), "-rsigner", data("ca.pem"),
				"-rkey", data("ca.key"), "-rmd", digest, "-ndays", "1", "-reqin", write("req.der", request),
				"-respout", "resp.der");
		return Files.readAllBytes(tmp.resolve("resp.der"));
	}

	/** @return openssl's text of its responder's answer to the request */
	private String answer(byte[] request) throws Exception {
		write("answer.der", respond(request));
		// -noverify skips openssl's check of the response signature, since only the printed
		// statuses matter here.
		return openssl("ocsp", "-respin", "answer.der", "-resp_text", "-noverify");
	}

	private String openssl(String... args) throws Exception {
		return run(true, args);
	}

	/** runs openssl in the temporary folder; when asked, its exit code must be 0 */
	private String run(boolean check, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "openssl";
		System.arraycopy(args, 0, command, 1, args.length);
		// stderr is merged into the output so a failed assertion shows openssl's messages, and the
		// output is read fully before waitFor so a full pipe cannot stall the process.
		Process p = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor() == 0 || !check, out);
		return out;
	}

	private String write(String name, byte[] bytes) throws IOException {
		Files.write(tmp.resolve(name), bytes);
		return name;
	}

	private static String data(String name) {
		// Absolute because the process runs inside tmp, where a relative path would point
		// elsewhere.
		return DATA.resolve(name).toAbsolutePath().toString();
	}

	private static byte[] pem(String name) throws IOException {
		String text = new String(Files.readAllBytes(DATA.resolve(name)));
		// The regex drops the BEGIN and END lines and the MIME decoder skips line breaks, leaving
		// the DER bytes.
		return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
	}

	private static PrivateKey privateKey(String name) throws Exception {
		// The file must hold an unencrypted PKCS#8 RSA key; its CRT values are passed one by one
		// to the library's own key type.
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(pem(name)));
		return PrivateKey.makeRSAPrivateKey(big(k.getModulus()), big(k.getPublicExponent()),
				big(k.getPrivateExponent()), big(k.getPrimeP()), big(k.getPrimeQ()), big(k.getPrimeExponentP()),
				big(k.getPrimeExponentQ()), big(k.getCrtCoefficient()));
	}

	private static BigInteger big(java.math.BigInteger value) {
		// toByteArray gives two's-complement bytes, the form the library's byte constructor reads,
		// as BigIntegerTest checks.
		return new BigInteger(value.toByteArray());
	}
}
