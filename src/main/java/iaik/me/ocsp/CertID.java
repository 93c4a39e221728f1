/*
 * Holds the four fields that identify a certificate in OCSP: hash algorithm OID, issuer name hash,
 * issuer key hash and serial number. One constructor takes the values directly, the other reads
 * them from a four-element ASN1 sequence, and getASN1 writes them back in that same order after an
 * algorithm identifier.
 */
package iaik.me.ocsp;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;

import java.io.IOException;

public class CertID {
	private String hashAlgorithmId;
	private byte[] issuerKeyHash;
	private byte[] issuerDNHash;
	private BigInteger serialNumber;
	
	public BigInteger getSerialNumber() {
		return serialNumber;
	}
	
	public byte[] getIssuerKeyHash() {
		return issuerKeyHash;
	}
	
	public byte[] getIssuerDNHash() {
		return issuerDNHash;
	}
	
	public String getAlgID() {
		return hashAlgorithmId;
	}

	public ASN1 getASN1() {
		ASN1 me = ASN1.makeSequence(4);
		// SHA-1 algorithm id
		me.addElement(ASN1.makeAlgorithmId("1.3.14.3.2.26", null));

		me.addElement(new ASN1(ASN1.OCTET_STRING, issuerDNHash));
		me.addElement(new ASN1(ASN1.OCTET_STRING, issuerKeyHash));
		me.addElement(new ASN1(ASN1.INTEGER, serialNumber));
	
		return me;
	}
		
	/**
	 * With this constructor hashAlgorithmId stays null, and the arrays are stored as passed in.
	 */
	public CertID(BigInteger serNum, byte[] issuerDNHashData, byte[] issuerKeyHashData) {
		serialNumber = serNum;
		issuerDNHash = issuerDNHashData;
		issuerKeyHash = issuerKeyHashData;
	}
	
	public CertID(ASN1 id)
	throws IOException {
		// Element 0 is an AlgorithmIdentifier sequence, whose first element is the algorithm OID
		// read as a string.
		hashAlgorithmId = id.getElementAt(0).getElementAt(0).gvString();
		issuerDNHash = id.getElementAt(1).gvByteArray();
		issuerKeyHash = id.getElementAt(2).gvByteArray();
		serialNumber = id.getElementAt(3).gvBigInteger();
	}
}
