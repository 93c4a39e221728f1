// Stand-in: replaces DSS's RemoteDocumentSignatureServiceImpl (dss-remote-services, not served at 4.7).
package eu.europa.esig.dss.signature;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.RemoteCertificate;
import eu.europa.esig.dss.RemoteDocument;
import eu.europa.esig.dss.RemoteSignatureParameters;
import eu.europa.esig.dss.SignatureForm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the class of the same name in DSS's remote services module, which is not served at
 * version 4.7. It keeps only what the program calls: it turns a {@link RemoteDocument} and
 * {@link RemoteSignatureParameters} into DSS's own document and XAdES or PAdES parameters, chosen
 * by the form of the signature level, and hands them on to the real {@link XAdESService} or
 * {@link PAdESService}.
 */
public class RemoteDocumentSignatureServiceImpl {

	private XAdESService xadesService;
	private PAdESService padesService;

	public void setXadesService(XAdESService xadesService) {
		this.xadesService = xadesService;
	}

	public void setPadesService(PAdESService padesService) {
		this.padesService = padesService;
	}

	public ToBeSigned getDataToSign(RemoteDocument remoteDocument, RemoteSignatureParameters remoteParameters) throws DSSException {
		DSSDocument document = toDSSDocument(remoteDocument);
		SignatureForm form = getSignatureForm(remoteParameters);
		if (form == SignatureForm.XAdES) {
			return xadesService.getDataToSign(document, toXAdESParameters(remoteParameters));
		}
		return padesService.getDataToSign(document, toPAdESParameters(remoteParameters));
	}

	public DSSDocument signDocument(RemoteDocument remoteDocument, RemoteSignatureParameters remoteParameters, SignatureValue signatureValue) throws DSSException {
		DSSDocument document = toDSSDocument(remoteDocument);
		SignatureForm form = getSignatureForm(remoteParameters);
		if (form == SignatureForm.XAdES) {
			return xadesService.signDocument(document, toXAdESParameters(remoteParameters), signatureValue);
		}
		return padesService.signDocument(document, toPAdESParameters(remoteParameters), signatureValue);
	}

	/**
	 * Only XAdES and PAdES have a service here; any other form or a missing level is refused.
	 */
	private SignatureForm getSignatureForm(RemoteSignatureParameters remoteParameters) {
		if (remoteParameters.getSignatureLevel() == null) {
			throw new DSSException("No signature level given");
		}
		SignatureForm form = remoteParameters.getSignatureLevel().getSignatureForm();
		if (form != SignatureForm.XAdES && form != SignatureForm.PAdES) {
			throw new DSSException("Unsupported signature form: " + form);
		}
		return form;
	}

	private DSSDocument toDSSDocument(RemoteDocument remoteDocument) {
		return new InMemoryDocument(remoteDocument.getBytes(), remoteDocument.getName(), remoteDocument.getMimeType());
	}

	private XAdESSignatureParameters toXAdESParameters(RemoteSignatureParameters remoteParameters) {
		XAdESSignatureParameters parameters = new XAdESSignatureParameters();
		fillParameters(parameters, remoteParameters);
		return parameters;
	}

	private PAdESSignatureParameters toPAdESParameters(RemoteSignatureParameters remoteParameters) {
		PAdESSignatureParameters parameters = new PAdESSignatureParameters();
		fillParameters(parameters, remoteParameters);
		return parameters;
	}

	/**
	 * Copies level, packaging, algorithms, B-level parameters (with the signing date), signing
	 * certificate and chain. The same signing date on both calls makes the signed data match the
	 * data that was signed. Algorithms and B-level parameters left null keep DSS's defaults.
	 */
	private void fillParameters(AbstractSignatureParameters parameters, RemoteSignatureParameters remoteParameters) {
		parameters.setSignatureLevel(remoteParameters.getSignatureLevel());
		parameters.setSignaturePackaging(remoteParameters.getSignaturePackaging());
		if (remoteParameters.getDigestAlgorithm() != null) {
			parameters.setDigestAlgorithm(remoteParameters.getDigestAlgorithm());
		}
		if (remoteParameters.getEncryptionAlgorithm() != null) {
			parameters.setEncryptionAlgorithm(remoteParameters.getEncryptionAlgorithm());
		}
		parameters.setSignWithExpiredCertificate(remoteParameters.isSignWithExpiredCertificate());
		if (remoteParameters.getBLevelParams() != null) {
			parameters.setBLevelParams(remoteParameters.getBLevelParams());
		}

		RemoteCertificate signingCertificate = remoteParameters.getSigningCertificate();
		if (signingCertificate != null) {
			parameters.setSigningCertificate(DSSUtils.loadCertificate(signingCertificate.getEncodedCertificate()));
		}
		List<RemoteCertificate> remoteChain = remoteParameters.getCertificateChain();
		if (remoteChain != null) {
			List<CertificateToken> chain = new ArrayList<CertificateToken>();
			for (RemoteCertificate certificate : remoteChain) {
				chain.add(DSSUtils.loadCertificate(certificate.getEncodedCertificate()));
			}
			parameters.setCertificateChain(chain.toArray(new CertificateToken[chain.size()]));
		}
	}
}
