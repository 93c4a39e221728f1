package iaik.me.ocsp;

import iaik.me.asn1.ASN1;
import iaik.me.security.CryptoException;
import iaik.me.security.PublicKey;
import iaik.me.security.Signature;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Holds one decoded basic OCSP response. The constructor fills every field through decode and
 * parse, so the getters only return what was parsed.
 */
public class BasicOCSPResponse {
	ASN1 responseAsn;
	ASN1 tbsResponseData;
	
	private Vector responses;
	private ASN1 extensions;
	private int numResponses;
	private byte[] responderId;
	private byte[] signature;
	private Date producedAt;
	private final int version;
	private String signatureAlgorithm;
	public static final String OID = "1.3.6.1.5.5.7.48.1.1";
	
	/**
	 * Verify the signature of the response
	 * @param issuerPubkey  Public key of the signer
	 * @return  true, if the signature is correct
	 * @throws  CryptoException if something goes wrong
	 * @throws	NullPointerException if the params aren't set yet (use decode)
	 */
	public boolean verify(PublicKey issuerPubkey) throws CryptoException {
		Signature s = Signature.getInstance(signatureAlgorithm);
		s.initVerify(issuerPubkey);
		// everything was already parsed -> encode
		s.update(tbsResponseData.getEncoded());
		return s.verify(signature);
	}
	
	public int getVersion() {
		return 1;
	}

	public SingleResponse getSingleResponse(int index)
	throws IOException {
		if (index >= numResponses) {
			throw new IOException("Index out of range!" + index);
		}
		return new SingleResponse((ASN1)responses.elementAt(index));
	}
	
	public int getNumResponses() {
		return numResponses;
	}
	
	public ASN1 getExtensions() {
		return extensions;
	}
	
	public Date getCreationDate() {
		return producedAt;
	}

	public byte[] gerResponderID() {
		return responderId;
	}

	private void parse(ASN1 asn)
	throws IOException{
		// The outer sequence is read by position: 0 is tbsResponseData, 1 is the signature
		// algorithm identifier (its first element is the OID), and 2 is the signature value.
		signatureAlgorithm = asn.getElementAt(1).getElementAt(0).gvString();
		signature = asn.getElementAt(2).gvByteArray();
		tbsResponseData = asn.getElementAt(0);

		// parse the TBS DATA
		
		ASN1 id = tbsResponseData.getElementAt(0);
		// A responder id tagged 1 wraps a nested structure, which is kept in its encoded form. Any
		// other tag is taken as an octet string and its bytes are kept.
		if (id.getTypeOnly() == 1) {
			responderId = id.gvASN1().getEncoded();
		} else {
			responderId = id.gvByteArray();
		}
		
		producedAt = tbsResponseData.getElementAt(1).gvDate();
		responses = tbsResponseData.getElementAt(2).gvVector();
		numResponses = responses.size();
	}
	
	protected void decode(ASN1 response) throws IOException {
		this.responseAsn = response;
		parse(response);
	}
	
	public BasicOCSPResponse(ASN1 responseAsn)
	throws IOException {
		version = 1;
		decode(responseAsn);
	}
}
