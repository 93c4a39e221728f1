package iaik.me.ocsp;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.PrivateKey;
import iaik.me.security.Signature;
import iaik.me.x509.X509Certificate;

import java.util.Vector;

/**
 * Build a request with addRequest, optionally call setExtensions and sign, then call getEncoded.
 */
public class OCSPRequest {
	Vector certificates;
	private ASN1 signature;
	private Name requestorName;
	private ASN1 tbsRequest;
	private Vector requestList;
	private ASN1 extensions;
	private MessageDigest digest;
	private final String digestAlgorithm = "SHA";

	/**
	 * Sign the request with SHA1withRSA.
	 * @param key		PrivateKey of the signing party
	 * @param certs		Vector of certificates. If not available, pass null.
	 * @throws CryptoException if signing fails. Should normally not happen.
	 */
	public void sign(PrivateKey key, Vector certs) throws CryptoException {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key, null);
		// Only element 0 of the request, tbsRequest, is signed. Because getASN1 caches tbsRequest,
		// any request added after signing is not covered.
		sig.update(getASN1().getElementAt(0).getEncoded());
		signature = ASN1.makeSequence(3);
		signature.addElement(ASN1.makeAlgorithmId("1.2.840.113549.1.1.5", null));
		signature.addElement(new ASN1(ASN1.BIT_STRING, sig.sign()));
		if (certs != null) {
			// the certs.
			signature.addElement(new ASN1(0x80000000, new ASN1(ASN1.SEQUENCE, certs)));
		}
	}

	/**
	 * Sign the request with SHA1withRSA.
	 * @param key		PrivateKey of the signing party
	 * @param cert		Certificate of the entity signing the request 
	 * @throws CryptoException if signing fails. Should normally not happen.
	 */
	public void sign(PrivateKey key, X509Certificate cert) throws CryptoException {
		// certificates is also used as a scratch vector by getASN1 and addRequest. The other sign
		// overload keeps its own reference, so the signer's certificate still ends up in the
		// signature.
		certificates = new Vector(1);
		certificates.addElement(cert);
		sign(key, certificates);
	}

	/**
	 * set the name of this request.
	 * Currently does nothing.
	 */
	public void setReqName() {
	// not implemented, so just leave it empty.
	}
	
	/**
	 * Set the extensions for the request.
	 * @param extensions an appropriate ASN1 object with extensions.
	 */
	public void setExtensions(ASN1 extensions) {
		this.extensions = extensions;
	}
	
	/**
	 * Request uses SHA
	 * @param data the data to hash
	 * @return the SHA digest of the data
	 * @throws CryptoException if the digest is not available
	 */
	private byte[] hash(byte[] data) throws CryptoException {
		if (digest == null) {
			digest = MessageDigest.getInstance(digestAlgorithm);
		}
		return digest.digest(data);
	}

	/**
	 * encode the request as byte array, according to the spec.
	 * @return an encoded byte[] structure representing the request;
	 */
	public byte[] getEncoded() {
		return getASN1().getEncoded();
	}
	
	/**
	 * Get the request object as ASN1 object.
	 * @return the request as ASN1 sequence
	 */
	public ASN1 getASN1() {
		certificates = new Vector(2);
		// tbsRequest is built once and then reused. All addRequest and setExtensions calls must
		// come before the first getASN1, getEncoded or sign call.
		if (tbsRequest == null) {
			tbsRequest = ASN1.makeSequence(extensions == null ? 1 : 2);
			tbsRequest.addElement(new ASN1(ASN1.SEQUENCE, requestList));
			if (extensions != null) {
				tbsRequest.addElement(extensions);
			}
		}
		// The outer sequence always starts with tbsRequest. The signature follows it only after
		// sign has been called.
		certificates.addElement(tbsRequest);
		// if the signature was set, add it.
		if (signature != null) {
			certificates.addElement(new ASN1(0x80000000, signature));
		}
		return new ASN1(ASN1.SEQUENCE, certificates);
	}


	/**
	 * Add a complete request.
	 * @param cert the certificate to ask for
	 * @param caCert the CA's certificate
	 * @param singleRequestExtensions Extensions specific to this request
	 * @throws CryptoException if some of the cryptographic services fail.
	 */
	public void addRequest(X509Certificate cert, X509Certificate caCert,
	ASN1 singleRequestExtensions) 
	throws CryptoException {
		certificates = new Vector(2);
		// The CertID takes the serial of the checked certificate and the hashes of the issuer DN
		// encoding and of the CA public key encoding. Passing the wrong certificate as caCert
		// yields a CertID the responder will not match.
		certificates.addElement(
			new CertID(
				cert.getSerialNumber(),
				hash(cert.getIssuerDN().getEncoded()),
				hash(caCert.getPublicKey().getEncoded())
			).getASN1()
		);
		if (singleRequestExtensions != null) {
			certificates.addElement(singleRequestExtensions);
		}
		requestList.addElement(new ASN1(ASN1.SEQUENCE, certificates));
	}


	public OCSPRequest() {
		requestList = new Vector(1);
		digest = null;		// created on first use in hash
		extensions = null;
	}
	
}
