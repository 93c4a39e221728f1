/*
 * Runs CommonCertificateValidator and PostaCertificateValidator on the test PKI's certificates,
 * each wrapped in a one-certificate key entry, and checks the entry's validity flag and its
 * localised result, condition and reason. trustTheTestCa runs once: it starts the program, marks
 * the test CA as a trusted-list source in a shared validation context, and builds online OCSP and
 * CRL sources that every test reuses. The validators learn revocation status only through those
 * sources, so the revocation servers must be reachable while the tests run.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateSourceType;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.ProgramHarness;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

/**
 * The validators' rules on the test PKI's certificates (stubs/token/pki), with the revocation
 * servers answering on 127.0.0.1: each refused certificate gets its own result and reason.
 */
class CertificateValidatorTest {

	static ValidationContextModel context;
	static OnlineOCSPSource ocsp;
	static OnlineCRLSource crl;

	@BeforeAll
	static void trustTheTestCa() throws Exception {
		ProgramHarness.start();
		CertificateToken ca = DSSUtils.loadCertificate(new File("stubs/token/pki/ca.pem"));
		// The test CA is trusted through this tag and the context's list; untrusted.pem is
		// expected to be refused as untrusted.
		ca.addSourceType(CertificateSourceType.TRUSTED_LIST);
		context = new ValidationContextModel(new ArrayList<>(), List.of(ca), new HashMap<>());
		ocsp = new OnlineOCSPSource();
		ocsp.setDataLoader(new OCSPDataLoader());
		crl = new OnlineCRLSource(new CommonsDataLoader());
	}

	/**
	 * Wraps the certificate in an anonymous key entry whose chain is the certificate alone, with
	 * RSA as its algorithm; validateKey records the outcome on the entry, which is then returned.
	 */
	static ValidatedKeyEntry validate(QualifiedCertificateValidator validator, String pem) {
		CertificateToken certificate = DSSUtils.loadCertificate(new File("stubs/token/pki/" + pem));
		ValidatedKeyEntry entry = new ValidatedKeyEntry(new DSSPrivateKeyEntry() {
			public CertificateToken getCertificate() {
				return certificate;
			}

			public CertificateToken[] getCertificateChain() {
				return new CertificateToken[] {certificate};
			}

			public EncryptionAlgorithm getEncryptionAlgorithm() {
				return EncryptionAlgorithm.RSA;
			}
		});
		validator.validateKey(entry);
		return entry;
	}

	static String text(String key) {
		// CSV keys omit this shared prefix; for example, result.revoked is looked up as
		// certificate.validation.result.revoked.
		return GlobalRBundle.getBundle().getString("certificate.validation." + key);
	}

	/**
	 * Empty CSV columns arrive as null, so the rows for signer.pem and signer-ocsp.pem expect a
	 * valid entry. The -ocsp rows differ from their plain twins by the reason key, ocsprevoked
	 * instead of crlrevoked.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
		"signer.pem,,,",
		"signer-ocsp.pem,,,",
		"revoked.pem, result.revoked, revocation.operation, revocation.reason.crlrevoked",
		"revoked-ocsp.pem, result.revoked, revocation.operation, revocation.reason.ocsprevoked",
		"untrusted.pem, result.untrusted, untrusted.operation, untrusted.reason",
		"self-signed.pem, result.selfsigned, selfsigned.operation, selfsigned.reason",
		"expired.pem, result.invalid, timerange.operation, timerange.reason",
		"nonrep-only.pem, result.notqualified, qualified.operation, keyusage.reason",
		"no-qc.pem, result.notqualified, qualified.operation, qcstatement.reason"})
	void commonRules(String pem, String result, String condition, String reason) {
		ValidatedKeyEntry entry = validate(new CommonCertificateValidator(context, ocsp, crl), pem);
		if (result == null) {
			assertTrue(entry.isValid(), entry.getInvalidResult() + ": " + entry.getInvalidReason());
			// A valid entry carries no result text.
			assertNull(entry.getInvalidResult());
		} else {
			assertFalse(entry.isValid());
			assertEquals(text(result), entry.getInvalidResult());
			assertEquals(text(condition), entry.getInvalidCondition());
			assertEquals(text(reason), entry.getInvalidReason());
		}
	}

	@Test
	void withoutRevocationSourcesTheStatusIsUnknown() {
		// With both sources null, even the good signer is refused as revocation-unknown; its
		// reason is the generic error text followed by the no-source text.
		ValidatedKeyEntry entry = validate(new CommonCertificateValidator(context, null, null), "signer.pem");
		assertFalse(entry.isValid());
		assertEquals(text("result.revocationunknown"), entry.getInvalidResult());
		assertEquals(text("revocation.reason.error") + text("revocation.error.norevocationsource"),
				entry.getInvalidReason());
	}

	@Test
	void postaAcceptsNonRepudiationAloneButStillRequiresIt() {
		PostaCertificateValidator posta = new PostaCertificateValidator(context, ocsp, crl);
		// nonrep-only.pem, which the common rules refuse as not qualified for key usage, passes
		// the Posta rules.
		assertTrue(validate(posta, "nonrep-only.pem").isValid());
		assertTrue(validate(posta, "signer.pem").isValid());
		// Without non-repudiation, the Posta rules fail with the same key-usage reason.
		ValidatedKeyEntry noNonRepudiation = validate(posta, "no-nonrep.pem");
		assertFalse(noNonRepudiation.isValid());
		assertEquals(text("keyusage.reason"), noNonRepudiation.getInvalidReason());
	}

}
